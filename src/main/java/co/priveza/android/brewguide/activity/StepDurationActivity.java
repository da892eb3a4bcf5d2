/*
 * Edits one duration-type brewing step and hands it back to the caller as a Serializable "step"
 * extra with RESULT_OK. onCreate loads the step being edited in EDIT mode, iniData builds the
 * display strings for auto-pause times and alert sounds, and iniView/setView bind, prefill and
 * wire the views. The auto-pause and alert-sound rows and their pickers are measured once after
 * layout, collapsed to zero height, then animated between zero and those stored heights, which are
 * shared fields read by the click and switch handlers. Duration is picked in a lazily built bottom
 * sheet whose minute and second pickers rewrite tv_duration as "m:ss", and saveStep parses that
 * text back.
 */
package co.priveza.android.brewguide.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.StepActivity;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.StringUtil;

public class StepDurationActivity extends StepActivity implements View.OnClickListener {
    private Context context;
    private Step editStep;
    private TextView tv_duration;
    private TextView tv_type_stir, tv_type_press, tv_type_wait, tv_type_pour;
    private TextView tv_auto_pause_time;
    private TextView tv_alert_sound;
    private ImageView imageView_expand_time, imageView_expand_sound;
    private EditText editText_title, editText_description;
    private Switch switch_auto_pause, switch_alert_sound;
    /**
     * Display strings for the auto-pause picker, each already suffixed with TIME_UNIT; saveStep
     * recovers the number by stripping that suffix again.
     */
    private String[] auto_pause_times;
    private String[] alert_sounds;
    /**
     * Resource ids parallel to alert_sounds by index; the chosen id, not the text, is what gets
     * saved, carried through tv_alert_sound's tag.
     */
    private int[] alert_sound_ids;
    private NumberPicker picker_auto_pause, picker_alert_sound;
    private LinearLayout layout_type;
    private LinearLayout layout_auto_pause, layout_alert_sound;
    /**
     * Built on the first tap of tv_duration and reused afterwards, so its pickers keep their
     * positions between openings.
     */
    private BottomSheetDialog dialog;

    /**
     * Current sub-type selection; POUR for a new step, overwritten from the edited step in setView
     * and by taps on the type labels.
     */
    private Step.SubType durationType = Step.SubType.POUR;

    /**
     * Full measured heights of the two option rows and the two pickers, recorded in post()
     * callbacks just before collapsing them; until those callbacks run they are 0, so any
     * animation started earlier targets height 0.
     */
    private int time_h;
    private int sound_h;
    private int picker_time_h;
    private int picker_sound_h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_duration);

        // Kept so the anonymous listeners and AnimationUtil calls below have a Context.
        context = this;
        // currentMode comes from StepActivity; in any other mode editStep stays null and the
        // EDIT-only branches below are skipped.
        if (currentMode == AddBrewActivity.Mode.EDIT && getIntent().getSerializableExtra("step") != null) {
            editStep = (Step) getIntent().getSerializableExtra("step");
        }
        // iniData must run before iniView because setView indexes into the arrays it fills.
        iniData();
        iniView();
    }

    private void iniData() {
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
        // Appends the unit in place so the same strings serve the picker display and the
        // comparison in getTimeDefaultIndex, which also appends TIME_UNIT.
        for (int i = 0; i < auto_pause_times.length; i++) {
            auto_pause_times[i] += TIME_UNIT;
        }

        // Resolves each id to its localized text once; index i in both arrays refers to the same
        // option.
        alert_sound_ids = Step.getOptionsResourceIdArr();
        alert_sounds = new String[alert_sound_ids.length];
        for (int i = 0; i < alert_sound_ids.length; i++) {
            alert_sounds[i] = getResources().getString(alert_sound_ids[i]);
        }
    }

    private void setTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is blanked because the custom tv_title inside the toolbar shows the
        // heading instead.
        getSupportActionBar().setTitle("");

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.duration));
        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        // Both title-bar buttons route to onClick: the left one finishes without a result, the
        // right one calls saveStep.
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    private void iniView() {
        setTitle();

        editText_title = (EditText) findViewById(R.id.editText_title);
        editText_description = (EditText) findViewById(R.id.editText_description);
        switch_auto_pause = (Switch) findViewById(R.id.switch_auto_pause);
        switch_alert_sound = (Switch) findViewById(R.id.switch_alert_sound);
        tv_type_stir = (TextView) findViewById(R.id.tv_type_stir);
        tv_type_press = (TextView) findViewById(R.id.tv_type_press);
        tv_type_wait = (TextView) findViewById(R.id.tv_type_wait);
        tv_type_pour = (TextView) findViewById(R.id.tv_type_pour);
        tv_duration = (TextView) findViewById(R.id.tv_duration);
        tv_auto_pause_time = (TextView) findViewById(R.id.tv_auto_pause_time);
        tv_alert_sound = (TextView) findViewById(R.id.tv_alert_sound);
        picker_auto_pause = (NumberPicker) findViewById(R.id.picker_auto_pause);
        picker_alert_sound = (NumberPicker) findViewById(R.id.picker_alert_sound);
        layout_type = (LinearLayout) findViewById(R.id.layout_type);
        layout_auto_pause = (LinearLayout) findViewById(R.id.layout_auto_pause);
        layout_alert_sound = (LinearLayout) findViewById(R.id.layout_alert_sound);
        imageView_expand_time = (ImageView) findViewById(R.id.imageView_expand_time);
        imageView_expand_sound = (ImageView) findViewById(R.id.imageView_expand_sound);

        setView();
    }

    /**
     * In edit mode, finds the option whose text equals the step's stored sound text; for a new
     * step, finds the high_voice option. Falls back to index 0 when nothing matches.
     */
    private int getAlertSoundDefaultIndex() {
        int defaultIdx = 0;
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < alert_sound_ids.length; i++) {
                if (alert_sounds[i].equals(editStep.getAlertSound0(this))) {
                    defaultIdx = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < alert_sound_ids.length; i++) {
                if (alert_sound_ids[i] == R.string.high_voice) {
                    defaultIdx = i;
                    break;
                }
            }
        }
        return defaultIdx;
    }

    /**
     * Returns index 2 unless, in edit mode, a display string equals the step's auto-pause value
     * plus TIME_UNIT; for example a stored value of 30 matches the entry "30" + TIME_UNIT.
     */
    private int getTimeDefaultIndex() {
        int defaultIdx = 2;
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < auto_pause_times.length; i++) {
                if (auto_pause_times[i].equals(editStep.getAutoPause0() + TIME_UNIT)) {
                    defaultIdx = i;
                    break;
                }
            }
        }
        return defaultIdx;
    }

    /**
     * Clears the highlight on every child of layout_type; each child is cast, so all of them must
     * be TextViews.
     */
    private void resetTypes() {
        for (int i = 0; i < layout_type.getChildCount(); i++) {
            TextView tv = (TextView) layout_type.getChildAt(i);
            tv.setBackground(null);
            tv.setTextColor(getResources().getColor(R.color.typeTextColor, null));
        }
    }

    /**
     * Shared by the four type labels: un-highlights all, highlights the tapped one, then maps its
     * id to durationType; an id outside the four cases leaves durationType unchanged.
     */
    private View.OnClickListener onTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            resetTypes();

            v.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
            ((TextView) v).setTextColor(getResources().getColor(R.color.colorWhite, null));

            switch (v.getId()) {
                case R.id.tv_type_stir:
                    durationType = Step.SubType.STIR;
                    break;
                case R.id.tv_type_pour:
                    durationType = Step.SubType.POUR;
                    break;
                case R.id.tv_type_press:
                    durationType = Step.SubType.PRESS;
                    break;
                case R.id.tv_type_wait:
                    durationType = Step.SubType.WAIT;
                    break;
            }
        }
    };

    private void setView() {
        // Computed first because these indices drive both the summary texts and the initial picker
        // positions below.
        int timeDefaultIndex = getTimeDefaultIndex();
        int alertSoundDefaultIndex = getAlertSoundDefaultIndex();

        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(this);
        tv_duration.setOnClickListener(this);
        tv_type_stir.setOnClickListener(onTypeClick);
        tv_type_press.setOnClickListener(onTypeClick);
        tv_type_wait.setOnClickListener(onTypeClick);
        tv_type_pour.setOnClickListener(onTypeClick);

        setTextWatcher(editText_description);

        tv_auto_pause_time.setText(auto_pause_times[timeDefaultIndex]);
        tv_alert_sound.setText(alert_sounds[alertSoundDefaultIndex]);
        // The tag holds the resource id that saveStep stores; the alert picker's value listener
        // keeps it in step with the displayed text.
        tv_alert_sound.setTag(alert_sound_ids[alertSoundDefaultIndex]);

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());
            editText_description.setText(editStep.getDescription());

            // duration type
            durationType = editStep.getStepSubType();
            // getDurationString comes from StepActivity; its result must contain ":" because the
            // duration dialog splits this text and reads both halves.
            tv_duration.setText(getDurationString(editStep.getDuration()));

            // Highlights the saved sub-type; any value other than STIR, PRESS or WAIT is shown as
            // POUR.
            resetTypes();
            if (durationType == Step.SubType.STIR) {
                tv_type_stir.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_stir.setTextColor(getResources().getColor(R.color.colorWhite, null));
            } else if (durationType == Step.SubType.PRESS) {
                tv_type_press.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_press.setTextColor(getResources().getColor(R.color.colorWhite, null));
            } else if (durationType == Step.SubType.WAIT) {
                tv_type_wait.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_wait.setTextColor(getResources().getColor(R.color.colorWhite, null));
            } else {
                tv_type_pour.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_pour.setTextColor(getResources().getColor(R.color.colorWhite, null));
            }

            // The auto-pause switch works inverted: checked means no auto pause. A nonzero stored
            // value leaves it unchecked, and saveStep writes a pause only when it is unchecked.
            if (editStep.getAutoPause0() != 0) {
                switch_auto_pause.setChecked(false);
            } else {
                switch_auto_pause.setChecked(true);
            }

            // The alert-sound switch works directly: checked when the step has a nonzero sound id.
            if (editStep.getAlertSound0() == 0) {
                switch_alert_sound.setChecked(false);
            } else {
                switch_alert_sound.setChecked(true);
            }

        }

        // Listeners are attached after the setChecked calls above, so prefilling the switches does
        // not fire the collapse and expand animations.
        setSwitch(switch_auto_pause);
        setSwitch(switch_alert_sound);
        setPicker(picker_auto_pause, auto_pause_times, timeDefaultIndex);
        setPicker(picker_alert_sound, alert_sounds, alertSoundDefaultIndex);

        // post() runs after layout, when getHeight gives the row's natural height; it is stored in
        // time_h and the row collapsed to 0, then reopened in edit mode when a pause is set,
        // matching the unchecked switch.
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                time_h = layout_auto_pause.getHeight();

                ViewGroup.LayoutParams params = layout_auto_pause.getLayoutParams();
                params.height = 0;
                layout_auto_pause.setLayoutParams(params);
                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAutoPause0() != 0) {
                        params.height = time_h;
                        layout_auto_pause.setLayoutParams(params);
                    }
                }
            }
        });

        // Same scheme for the alert row: natural height into sound_h, collapse, then reopen in
        // edit mode when the step has an alert sound, matching the checked switch.
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();

                ViewGroup.LayoutParams params = layout_alert_sound.getLayoutParams();
                params.height = 0;
                layout_alert_sound.setLayoutParams(params);
                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAlertSound0() != 0) {
                        params.height = sound_h;
                        layout_alert_sound.setLayoutParams(params);
                    }
                }
            }
        });
    }

    /**
     * One listener serves both switches, dispatching on id. For auto-pause, checking collapses the
     * row (and its picker, rotating the arrow back, if the picker is fully open) and unchecking
     * expands it; the alert-sound switch works the opposite way. A picker counts as open when its
     * height equals its stored full height.
     */
    private void setSwitch(Switch s) {
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                hideKeyboard();

                switch (compoundButton.getId()) {
                    case R.id.switch_auto_pause:
                        if (checked) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);
                            if (picker_auto_pause.getHeight() == picker_time_h) {
                                AnimationUtil.doValueRotate(context, imageView_expand_time, 90f, 0f);
                                AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                            }
                        } else {
                            AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
                        }
                        break;
                    case R.id.switch_alert_sound:
                        if (checked) {
                            AnimationUtil.doValueScale(context, layout_alert_sound, 0, sound_h);
                        } else {
                            AnimationUtil.doValueScale(context, layout_alert_sound, sound_h, 0);
                            if (picker_alert_sound.getHeight() == picker_sound_h) {
                                AnimationUtil.doValueRotate(context, imageView_expand_sound, 90f, 0f);
                                AnimationUtil.doValueScale(context, picker_alert_sound, picker_sound_h, 0);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Shows data over indices 0..data.length-1 without wrapping, and blocks descendant focus so
     * the picker's inner text field cannot take keyboard input.
     */
    private void setPicker(final NumberPicker numberPicker, final String[] data, int defaultIdx) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(defaultIdx);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                // i1 is the new index; for the sound picker the tag is updated with the id at the
                // same index so text and saved id never diverge.
                switch (numberPicker.getId()) {
                    case R.id.picker_auto_pause:
                        tv_auto_pause_time.setText(data[i1]);
                        break;
                    case R.id.picker_alert_sound:
                        tv_alert_sound.setText(data[i1]);
                        tv_alert_sound.setTag(alert_sound_ids[i1]);
                        break;
                }
            }
        });

        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int i) {
                // While a picker is scrolling, its switch and header row are not clickable, so the
                // picker cannot be collapsed or hidden mid-fling.
                if (i == SCROLL_STATE_IDLE) {
                    switch (numberPicker.getId()) {
                        case R.id.picker_auto_pause:
                            switch_auto_pause.setClickable(true);
                            layout_auto_pause.setClickable(true);
                            break;
                        case R.id.picker_alert_sound:
                            switch_alert_sound.setClickable(true);
                            layout_alert_sound.setClickable(true);
                            break;
                    }
                } else {
                    switch (numberPicker.getId()) {
                        case R.id.picker_auto_pause:
                            switch_auto_pause.setClickable(false);
                            layout_auto_pause.setClickable(false);
                            break;
                        case R.id.picker_alert_sound:
                            switch_alert_sound.setClickable(false);
                            layout_alert_sound.setClickable(false);
                            break;
                    }
                }
            }
        });

        // Records the picker's natural height after layout, then collapses it; onClick compares
        // the live height to this value to choose expand or collapse.
        numberPicker.post(new Runnable() {
            @Override
            public void run() {
                switch (numberPicker.getId()) {
                    case R.id.picker_auto_pause:
                        picker_time_h = numberPicker.getHeight();
                        break;
                    case R.id.picker_alert_sound:
                        picker_sound_h = numberPicker.getHeight();
                        break;
                }

                ViewGroup.LayoutParams params = numberPicker.getLayoutParams();
                params.height = 0;
                numberPicker.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onClick(View view) {
        hideKeyboard();

        switch (view.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_right:
                saveStep();
                break;
            case R.id.tv_duration:
                // Content is built once; the two pickers live inside the dialog and their
                // listeners write straight into tv_duration.
                if (dialog == null) {
                    View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_select_duration, null);
                    NumberPicker picker_min = (NumberPicker) contentView.findViewById(R.id.picker_min);
                    NumberPicker picker_sec = (NumberPicker) contentView.findViewById(R.id.picker_sec);

                    // Minute options are only 0 and 1 and seconds run 0 to 59, so the dialog can
                    // reach at most 1:59.
                    setDialogPicker(picker_min, new String[] {"0" + TIME_UNIT_MIN, "1" + TIME_UNIT_MIN});
                    String[] secs = new String[60];
                    for (int i = 0; i < 60; i++) {
                        secs[i] = i + TIME_UNIT;
                    }
                    setDialogPicker(picker_sec, secs);

                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(contentView);

                    // After setContentView the inflated view sits inside the sheet's container;
                    // making that container transparent leaves only the inflated layout's own
                    // background drawn.
                    View parent = (View) contentView.getParent();
                    parent.setBackgroundResource(android.R.color.transparent);
                }
                dialog.show();
                break;
            case R.id.layout_auto_pause:
                // Any height below the stored full height, including mid-animation, counts as
                // collapsed, so the tap expands the picker and turns the arrow to 90 degrees;
                // otherwise it collapses and turns back.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    AnimationUtil.doValueRotate(context, imageView_expand_time, 0f, 90f);
                    AnimationUtil.doValueScale(context, picker_auto_pause, 0, picker_time_h);
                } else {
                    AnimationUtil.doValueRotate(context, imageView_expand_time, 90f, 0f);
                    AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                }
                break;
            case R.id.layout_alert_sound:
                if (picker_alert_sound.getHeight() < picker_sound_h) {
                    AnimationUtil.doValueRotate(context, imageView_expand_sound, 0f, 90f);
                    AnimationUtil.doValueScale(context, picker_alert_sound, 0, picker_sound_h);
                } else {
                    AnimationUtil.doValueRotate(context, imageView_expand_sound, 90f, 0f);
                    AnimationUtil.doValueScale(context, picker_alert_sound, picker_sound_h, 0);
                }
                break;
        }
    }

    /**
     * Dialog pickers start at index 0 regardless of what tv_duration currently shows.
     */
    private void setDialogPicker(final NumberPicker picker, final String[] data) {
        picker.setMinValue(0);
        picker.setMaxValue(data.length - 1);
        picker.setDisplayedValues(data);
        picker.setValue(0);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // Keeps the half not owned by this picker from the current text. Example: with
                // "1:05", moving seconds to index 7 gives "7", padded to "07", so "1:07"; moving
                // minutes to index 0 then gives "0:07".
                String minStr = tv_duration.getText().toString().split(":")[0];
                String secStr = tv_duration.getText().toString().split(":")[1];

                switch (picker.getId()) {
                    case R.id.picker_min:
                        minStr = data[i1].replace(TIME_UNIT_MIN, "");
                        break;

                    case R.id.picker_sec:
                        secStr = data[i1].replace(TIME_UNIT, "");

                        // Single-digit seconds are padded to two digits; the minute half is never
                        // padded.
                        if (Integer.parseInt(secStr) < 10) {
                            secStr = "0" + secStr;
                        }
                        break;
                }
                tv_duration.setText(minStr + ":" + secStr);
            }
        });
    }


    /**
     * Only the title is required; an empty description is accepted.
     */
    private boolean checkData() {
        if (editText_title.getText() == null || StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
            Toast.makeText(context, getResources().getString(R.string.step_title_necessary_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void saveStep() {
        if (!checkData()) {
            return;
        }

        // A fresh Step is built on each save; in edit mode only the index is carried over from the
        // edited step, and every other field comes from the form.
        Step step = new Step();

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            step.setIndex(editStep.getIndex());
        }

        step.setStepType(Step.Type.DURATION);
        step.setStepTitle(editText_title.getText().toString());
        // getDuration comes from StepActivity and parses the "m:ss" text built by the dialog or by
        // getDurationString.
        step.setDuration(getDuration(tv_duration.getText().toString()));
        step.setDescription(editText_description.getText().toString());

        step.setStepSubType(durationType);

        // Stripping the unit leaves a plain number; it is stored only when the inverted switch is
        // unchecked, otherwise the Step keeps its default.
        String autoPauseTime = tv_auto_pause_time.getText().toString().replace(TIME_UNIT, "");
        if (!switch_auto_pause.isChecked()) {
            step.setAutoPause0(Integer.parseInt(autoPauseTime));
        }
        if (switch_alert_sound.isChecked()) {
            // The tag is the resource id of the selected sound, set in setView and kept current by
            // the picker listener.
            step.setAlertSound0((Integer) tv_alert_sound.getTag());
        }

        // The result carries the new step under "step", the same key onCreate reads the edited
        // step from.
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("step", step);
        i.putExtras(bundle);
        setResult(RESULT_OK, i);
        finish();
    }
}
