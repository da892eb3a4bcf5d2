/*
 * Edits one brew step that pairs a poured amount with a duration. The form starts blank, or in
 * EDIT mode is prefilled from a Step passed in the launching Intent, and on save returns the built
 * Step as the "step" extra with RESULT_OK. onCreate loads the picker option arrays before building
 * views, because setView reads them to choose default indexes. Two collapsible rows, auto pause
 * and alert sound, each hold a NumberPicker. Their natural heights are measured in posted
 * runnables and then set to zero, and switch changes and row taps animate between zero and those
 * stored heights. A bottom-sheet dialog edits the duration text, and saveStep parses that text
 * together with the amount, switches and picker selections.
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
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

/**
 * Uses currentMode, hideKeyboard, setTextWatcher, setWeightTempTextWatcher, getDurationString,
 * getDuration and the TIME_UNIT constants through StepActivity, since none are declared in this
 * class.
 */
public class StepAmountDurationActivity extends StepActivity implements View.OnClickListener {

    private Context context;
    private EditText editText_title, editText_amount, editText_description;
    private Switch switch_by_weight, switch_by_time, switch_target_weight, switch_target_time;
    private LinearLayout layout_auto_pause, layout_alert_sound;
    private TextView tv_duration, tv_auto_pause_time, tv_alert_sound;
    private ImageView imageView_expand_time, imageView_expand_sound;

    private NumberPicker picker_auto_pause, picker_alert_sound;
    /**
     * Display strings for the auto pause picker, each ending in TIME_UNIT after iniData runs.
     */
    private String[] auto_pause_times;
    /**
     * alert_sounds[i] is the localized text of resource alert_sound_ids[i]. The two arrays share
     * indexes, so a picker value maps straight to a resource id.
     */
    private String[] alert_sounds;
    private int[] alert_sound_ids;

    /**
     * Full pixel heights of the two collapsible rows and the two pickers, captured once in posted
     * runnables after first layout. They stay 0 until then, and every expand or collapse animation
     * targets them.
     */
    private int time_h, sound_h, picker_time_h, picker_sound_h;
    /**
     * The step being edited. It is set only in EDIT mode when the launching Intent carries it, and
     * it is read by setView, the default-index helpers and saveStep in that mode.
     */
    private Step editStep;
    /**
     * Duration bottom sheet, built on the first tap of the duration text and reused afterwards, so
     * its picker positions persist between openings.
     */
    private BottomSheetDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_amount_duration);
        context = this;

        // Outside EDIT mode editStep stays null, and only the EDIT branches below read it.
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            if (getIntent().getSerializableExtra("step") != null) {
                editStep = (Step) getIntent().getSerializableExtra("step");
            }
        }

        // iniData must run first, because iniView ends in setView, which indexes auto_pause_times
        // and alert_sounds.
        iniData();
        iniView();
    }

    private void iniData() {
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
        for (int i = 0; i < auto_pause_times.length; i++) {
            // The unit suffix is added once here, so the picker and tv_auto_pause_time show it.
            // getTimeDefaultIndex appends the same TIME_UNIT to compare, and saveStep strips it to
            // parse.
            auto_pause_times[i] += TIME_UNIT;
        }

        alert_sound_ids = Step.getOptionsResourceIdArr();
        alert_sounds = new String[alert_sound_ids.length];
        for (int i = 0; i < alert_sound_ids.length; i++) {
            // Resolves each id to display text. The id itself is kept separately and ends up in
            // the tag that saveStep stores.
            alert_sounds[i] = getResources().getString(alert_sound_ids[i]);
        }
    }

    private void setTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is blanked so that only tv_title shows a heading.
        getSupportActionBar().setTitle("");

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.weight_and_time));

        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);

        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));

        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);

        // Both header texts route to onClick, where tv_left finishes with no result and tv_right
        // runs saveStep.
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    private void iniView() {
        setTitle();

        editText_title = (EditText) findViewById(R.id.editText_title);
        editText_amount = (EditText) findViewById(R.id.editText_amount);
        editText_description = (EditText) findViewById(R.id.editText_description);

        switch_by_weight = (Switch) findViewById(R.id.switch_by_weight);
        switch_by_time = (Switch) findViewById(R.id.switch_by_time);
        switch_target_weight = (Switch) findViewById(R.id.switch_target_weight);
        switch_target_time = (Switch) findViewById(R.id.switch_target_time);

        tv_duration = (TextView) findViewById(R.id.tv_duration);
        tv_auto_pause_time = (TextView) findViewById(R.id.tv_auto_pause_time);
        tv_alert_sound = (TextView) findViewById(R.id.tv_alert_sound);

        picker_auto_pause = (NumberPicker) findViewById(R.id.picker_auto_pause);
        picker_alert_sound = (NumberPicker) findViewById(R.id.picker_alert_sound);
        layout_auto_pause = (LinearLayout) findViewById(R.id.layout_auto_pause);
        layout_alert_sound = (LinearLayout) findViewById(R.id.layout_alert_sound);

        imageView_expand_time = (ImageView) findViewById(R.id.imageView_expand_time);
        imageView_expand_sound = (ImageView) findViewById(R.id.imageView_expand_sound);

        setView();
    }

    /**
     * Returns the picker index to preselect. In EDIT mode it compares by localized display text
     * the target-weight sound, or the target-time sound when only that one is set, so a stored
     * sound with no matching entry falls back to index 0. For a new step it picks high_voice if
     * that option exists.
     */
    private int getAlertSoundDefaultIndex() {
        int index;
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            String sound = editStep.getAlertSound0() != 0 ? editStep.getAlertSound0(this) : editStep.getAlertSound1(this);
            for (int i = 0; i < alert_sound_ids.length; i++) {
                if (alert_sounds[i].equals(sound)) {
                    return i;
                }
            }
            index = 0;
        } else {
            for (int i = 0; i < alert_sound_ids.length; i++) {
                if (alert_sound_ids[i] == R.string.high_voice) {
                    return i;
                }
            }
            index = 0;
        }
        return index;
    }

    /**
     * Falls back to the third entry (index 2) when nothing matches or the step is new. The match
     * takes the weight pause, or the time pause when only that one is set, and appends TIME_UNIT
     * because iniData did the same to every entry.
     */
    private int getTimeDefaultIndex() {
        int index;
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            int pause = editStep.getAutoPause0() != 0 ? editStep.getAutoPause0() : editStep.getAutoPause1();
            for (int i = 0; i < auto_pause_times.length; i++) {
                if (auto_pause_times[i].equals(pause + TIME_UNIT)) {
                    return i;
                }
            }
            index = 2;
        } else {
            index = 2;
        }
        return index;
    }

    private void setView() {
        // The indexes are computed once and shared by the summary texts and the pickers, so both
        // start on the same option.
        final int auto_default_index = getTimeDefaultIndex();
        final int sound_default_index = getAlertSoundDefaultIndex();

        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(this);

        tv_duration.setOnClickListener(this);
        setTextWatcher(editText_description);
        setWeightTempTextWatcher("w", editText_amount);

        tv_auto_pause_time.setText(auto_pause_times[auto_default_index]);
        tv_alert_sound.setText(alert_sounds[sound_default_index]);
        // The tag holds the resource id of the chosen sound. The picker listener updates it, and
        // saveStep casts it back to Integer.
        tv_alert_sound.setTag(alert_sound_ids[sound_default_index]);

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());

            tv_duration.setText(getDurationString(editStep.getDuration()));

            // In ounce mode the stored gram amount is converted for display. Decimals are kept, so
            // 14.9 is saved back as 14.9.
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                editText_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(editStep.getAmount())));
            } else {
                editText_amount.setText(String.valueOf(editStep.getAmount()));
            }
            editText_description.setText(editStep.getDescription());

            // The by-weight and by-time switches are inverted: checked means no pause of that
            // kind. A stored nonzero pause therefore leaves its switch unchecked, which matches
            // saveStep writing a pause only for unchecked switches.
            if (editStep.getAutoPause0() != 0) {
                switch_by_weight.setChecked(false);
            } else {
                switch_by_weight.setChecked(true);
            }

            if (editStep.getAutoPause1() != 0) {
                switch_by_time.setChecked(false);
            } else {
                switch_by_time.setChecked(true);
            }

            // The target switches are direct: checked means an alert sound is stored for that
            // target.
            if (editStep.getAlertSound0() == 0) {
                switch_target_weight.setChecked(false);
            } else {
                switch_target_weight.setChecked(true);
            }

            if (editStep.getAlertSound1() == 0) {
                switch_target_time.setChecked(false);
            } else {
                switch_target_time.setChecked(true);
            }
        }

        // Listeners are attached after the EDIT prefill, so the setChecked calls above trigger no
        // animations.
        setSwitch(switch_by_weight);
        setSwitch(switch_by_time);
        setSwitch(switch_target_weight);
        setSwitch(switch_target_time);

        setPicker(picker_auto_pause, auto_pause_times, auto_default_index);
        setPicker(picker_alert_sound, alert_sounds, sound_default_index);

        // Runs after layout so that getHeight returns the measured height. The row is then
        // collapsed to 0, and in EDIT mode it is reopened at once when either auto pause is set,
        // which is exactly when a pause switch was left unchecked.
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                time_h = layout_auto_pause.getHeight();

                ViewGroup.LayoutParams layoutParams = layout_auto_pause.getLayoutParams();
                layoutParams.height = 0;
                layout_auto_pause.setLayoutParams(layoutParams);

                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAutoPause0() != 0 || editStep.getAutoPause1() != 0) {
                        layoutParams.height = time_h;
                        layout_auto_pause.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        // Same measure-then-collapse pattern for the alert sound row, reopened in EDIT mode when
        // either target sound is set.
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();

                ViewGroup.LayoutParams layoutParams = layout_alert_sound.getLayoutParams();
                layoutParams.height = 0;
                layout_alert_sound.setLayoutParams(layoutParams);

                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAlertSound0() != 0 || editStep.getAlertSound1() != 0) {
                        layoutParams.height = sound_h;
                        layout_alert_sound.setLayoutParams(layoutParams);
                    }
                }
            }
        });
    }

    private void setSwitch(Switch s) {
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                hideKeyboard();

                if (compoundButton.getId() == R.id.switch_by_weight ||
                        compoundButton.getId() == R.id.switch_by_time) {
                    // Checking a pause switch collapses the row only when both switches are now
                    // checked, meaning no pause at all. If the picker is fully open, its arrow
                    // turns back and it shrinks too. Example: by_weight is already checked and the
                    // user checks by_time, so both are checked and the row animates from time_h to
                    // 0.
                    if (isChecked) {
                        if (switch_by_weight.isChecked() && switch_by_time.isChecked()) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);

                            if (picker_auto_pause.getHeight() == picker_time_h) {
                                AnimationUtil.doValueRotate(context, imageView_expand_time, 90f, 0f);
                                AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                            }
                        }
                    } else {
                        // Unchecking either switch means a pause is wanted, so the row grows back
                        // unless it already stands at time_h.
                        if (layout_auto_pause.getHeight() != time_h) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
                        }
                    }
                }

                if (compoundButton.getId() == R.id.switch_target_weight ||
                        compoundButton.getId() == R.id.switch_target_time) {
                    // For sounds the logic is mirrored: checking either target opens the row, and
                    // the row closes only when both targets are off.
                    if (isChecked) {
                        if (layout_alert_sound.getHeight() != sound_h) {
                            AnimationUtil.doValueScale(context, layout_alert_sound, 0, sound_h);
                        }
                    } else {
                        if (!switch_target_weight.isChecked() && !switch_target_time.isChecked()) {
                            AnimationUtil.doValueScale(context, layout_alert_sound, sound_h, 0);

                            if (picker_alert_sound.getHeight() == picker_sound_h) {
                                AnimationUtil.doValueRotate(context, imageView_expand_sound, 90f, 0f);
                                AnimationUtil.doValueScale(context, picker_alert_sound, picker_sound_h, 0);
                            }
                        }
                    }
                }
            }
        });
    }

    private void setPicker(final NumberPicker numberPicker, final String[] data, int index) {
        numberPicker.setMinValue(0);
        // Values 0 to length-1 map one to one onto data, so newVal indexes data and
        // alert_sound_ids directly.
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        // index must lie in that range, so getTimeDefaultIndex's fallback of 2 needs at least
        // three entries in the auto_pause_time array.
        numberPicker.setValue(index);
        numberPicker.setWrapSelectorWheel(false);  // 設定滾輪不能循環
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);  // 設定不能響應長按事件
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // One listener body serves both pickers, which are told apart by view id.
                switch (picker.getId()) {
                    case R.id.picker_auto_pause:
                        tv_auto_pause_time.setText(data[newVal]);
                        break;

                    case R.id.picker_alert_sound:
                        tv_alert_sound.setText(data[newVal]);
                        tv_alert_sound.setTag(alert_sound_ids[newVal]);
                        break;
                }
            }
        });

        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
                // While the wheel is moving, its row and switch_by_time or switch_target_time are
                // made unclickable. They are re-enabled when scrolling goes idle.
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    switch (numberPicker.getId()) {
                        case R.id.picker_auto_pause:
                            switch_by_time.setClickable(true);
                            layout_auto_pause.setClickable(true);
                            break;

                        case R.id.picker_alert_sound:
                            switch_target_time.setClickable(true);
                            layout_alert_sound.setClickable(true);
                            break;
                    }
                } else {
                    switch (numberPicker.getId()) {
                        case R.id.picker_auto_pause:
                            switch_by_time.setClickable(false);
                            layout_auto_pause.setClickable(false);
                            break;

                        case R.id.picker_alert_sound:
                            switch_target_time.setClickable(false);
                            layout_alert_sound.setClickable(false);
                            break;
                    }
                }
            }
        });

        // Measures the picker's natural height after layout into picker_time_h or picker_sound_h,
        // then collapses the picker to 0. onClick compares the current height against that value
        // to decide between expanding and collapsing.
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

                ViewGroup.LayoutParams layoutParams = numberPicker.getLayoutParams();
                layoutParams.height = 0;
                numberPicker.setLayoutParams(layoutParams);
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

            case R.id.layout_auto_pause:
                // Any height below the full height, including mid-animation, counts as closed and
                // expands from 0.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    // 展開Auto Pause
                    AnimationUtil.doValueRotate(this, imageView_expand_time, 0f, 90f);
                    AnimationUtil.doValueScale(this, picker_auto_pause, 0, picker_time_h);
                } else {
                    // 收起Auto Pause
                    AnimationUtil.doValueRotate(this, imageView_expand_time, 90f, 0f);
                    AnimationUtil.doValueScale(this, picker_auto_pause, picker_time_h, 0);
                }
                break;

            case R.id.layout_alert_sound:
                if (picker_alert_sound.getHeight() < picker_sound_h) {
                    // 展開Alert Sound
                    AnimationUtil.doValueRotate(this, imageView_expand_sound, 0f, 90f);
                    AnimationUtil.doValueScale(this, picker_alert_sound, 0, picker_sound_h);
                } else {
                    // 收起Alert Sound
                    AnimationUtil.doValueRotate(this, imageView_expand_sound, 90f, 0f);
                    AnimationUtil.doValueScale(this, picker_alert_sound, picker_sound_h, 0);
                }
                break;

            case R.id.tv_duration:
                if (dialog == null) {
                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_select_duration, null);
                    NumberPicker picker_min = (NumberPicker) dialogView.findViewById(R.id.picker_min);
                    NumberPicker picker_sec = (NumberPicker) dialogView.findViewById(R.id.picker_sec);

                    // Min Picker
                    final String[] minsMinUnit = {"0" + TIME_UNIT_MIN, "1" + TIME_UNIT_MIN};
                    // The minute picker offers only 0 and 1, so together with the 60 second
                    // options the dialog covers 0:00 to 1:59.
                    setDialogPicker(picker_min, minsMinUnit);

                    // Sec Picker
                    final String[] secsSecUnit = new String[60];
                    for (int i = 0; i < 60; i++) {
                        secsSecUnit[i] = i + TIME_UNIT;
                    }
                    setDialogPicker(picker_sec, secsSecUnit);

                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(dialogView);

                    ViewGroup parent = (ViewGroup) dialogView.getParent();
                    // Clears the bottom sheet container's background so that only the inflated
                    // layout's own background shows.
                    parent.setBackgroundResource(android.R.color.transparent);
                }
                dialog.show();
                break;
        }
    }

    private void setDialogPicker(final NumberPicker numberPicker, final String[] data) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        // Both pickers start at index 0 when built, whatever tv_duration currently shows.
        numberPicker.setValue(0);
        numberPicker.setWrapSelectorWheel(false);  // 設定滾輪不能循環
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);  // 設定不能響應長按事件
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Rebuilds the text from its current "min:sec" form, replacing only the part whose
                // picker moved. The text must contain a colon, or reading index 1 throws. Example:
                // starting from "0:05", moving seconds to 7 pads it to "07" and gives "0:07". Then
                // moving minutes to 1 gives "1:07".
                String[] duration_time = tv_duration.getText().toString().split(":");
                String min = duration_time[0];
                String sec = duration_time[1];

                switch (picker.getId()) {
                    case R.id.picker_min:
                        min = data[newVal].replace(TIME_UNIT_MIN, "");
                        break;

                    case R.id.picker_sec:
                        sec = data[newVal].replace(TIME_UNIT, "");
                        // Seconds below 10 are padded to two digits. Minutes are never padded.
                        if (Integer.parseInt(sec) < 10) {
                            sec = "0" + sec;
                        }
                        break;
                }

                tv_duration.setText(min + ":" + sec);
            }
        });
    }

    private boolean checkData() {
        // Only the title is required. Amount, description and duration may be left as they are.
        if (editText_title.getText() == null ||
                StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
            Toast.makeText(context, getResources().getString(R.string.step_title_necessary_err), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void saveStep() {
        if (!checkData()) {
            return;
        }

        Step step = new Step();
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            // Carries the edited step's index into the result. A new step keeps whatever index
            // Step starts with.
            step.setIndex(editStep.getIndex());
        }

        step.setStepType(Step.Type.AMOUNT_DURATION);
        step.setStepTitle(editText_title.getText().toString());
        step.setDescription(editText_description.getText().toString());

        // An empty amount leaves Step's default amount. In ounce mode the typed number is
        // converted back to grams, so the Step receives the gram value while the field shows
        // ounces.
        if (!StringUtil.isNullOrEmpty(editText_amount.getText().toString())) {
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                step.setAmount((float) UnitTranslateUtil.ounceToGram(StringUtil.getNumberString(editText_amount.getText().toString())));
            } else {
                step.setAmount(StringUtil.getNumberString(editText_amount.getText().toString()));
            }
        }
        // getDuration parses the "min:sec" text, whether it was built by the dialog or by
        // getDurationString.
        step.setDuration(getDuration(tv_duration.getText().toString()));

        // One picker value feeds both pause kinds. Stripping TIME_UNIT leaves a plain integer
        // string for parseInt; for example, "5" plus TIME_UNIT becomes 5.
        String pause = tv_auto_pause_time.getText().toString().replace(TIME_UNIT, "");
        // Pause by Weight
        if (!switch_by_weight.isChecked()) {
            step.setAutoPause0(Integer.parseInt(pause));
        }
        // Pause by Time
        if (!switch_by_time.isChecked()) {
            step.setAutoPause1(Integer.parseInt(pause));
        }

        // Alert Sound
        if (switch_target_weight.isChecked()) {
            // Both targets share the single sound id from the tag, and an unchecked target leaves
            // its sound unset.
            step.setAlertSound0((Integer) tv_alert_sound.getTag());
        }
        if (switch_target_time.isChecked()) {
            step.setAlertSound1((Integer) tv_alert_sound.getTag());
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("step", step);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The Step travels back serialized under "step". Cancelling through tv_left finishes
        // without calling setResult.
        setResult(RESULT_OK, intent);
        finish();
    }
}
