/*
 * Lets the user create or edit a flow-rate indicator step with a title, an amount, a description,
 * a duration chosen in a bottom-sheet dialog, and optional auto-pause and alert-sound settings.
 * Each of the last two has its own collapsible number picker. onCreate picks up the step being
 * edited, iniData builds the picker label arrays, and iniView binds the views and hands off to
 * setView. setView fills the fields, then measures and collapses the expandable sections once
 * layout has run. Whether a section is open is judged by comparing its live height with the height
 * captured at that first layout. Saving checks the title, builds a fresh Step and returns it to
 * the caller as the "step" extra with RESULT_OK.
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
 * Also serves as the click listener for the toolbar buttons, the two section headers and the
 * duration label, all dispatched by view id in onClick.
 */
public class StepFlowrateActivity extends StepActivity implements View.OnClickListener {

    private Context context;
    private BottomSheetDialog dialog;
    private EditText editText_title, editText_amount, editText_description;
    private Switch switch_auto_pause, switch_alert_sound;
    private TextView tv_duration, tv_auto_pause_time, tv_alert_sound;
    private NumberPicker picker_auto_pause, picker_alert_sound;
    /**
     * Each label array is indexed exactly like the picker value it feeds, and alert_sounds runs
     * parallel to alert_sound_ids.
     */
    private String[] auto_pause_times, alert_sounds;
    private int[] alert_sound_ids;
    private LinearLayout layout_auto_pause, layout_alert_sound;
    private ImageView imageView_expand_time, imageView_expand_sound;

    /**
     * Full heights of the two expandable sections, captured in setView's post runnables before
     * they are forced to 0; the switch listener uses them as animation end points.
     */
    private int time_h, sound_h;
    /**
     * Full picker heights captured in setPicker's post runnable; onClick and the switch listener
     * treat a picker as open only when its current height equals these.
     */
    private int picker_time_h, picker_sound_h;

    /**
     * Only assigned in EDIT mode with a "step" extra present, yet every EDIT branch below
     * dereferences it, so EDIT mode is expected to always carry the extra.
     */
    private Step editStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_flowrate);
        context = this;

        // The step is read only for editing; in other modes every field starts from its defaults.
        if (currentMode == AddBrewActivity.Mode.EDIT && getIntent().getSerializableExtra("step") != null)
            editStep = (Step) getIntent().getSerializableExtra("step");

        iniData();
        iniView();
    }

    private void iniData() {

        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
        // The unit suffix is added once here, so both the picker and the label show it, and
        // saveStep must strip it again before parsing.
        for (int i = 0; i < auto_pause_times.length; i++)
            auto_pause_times[i] += TIME_UNIT;

        // Resource ids are kept alongside their resolved strings, so the chosen sound can be saved
        // as an id while only the text is shown.
        alert_sound_ids = Step.getOptionsResourceIdArr();
        alert_sounds = new String[alert_sound_ids.length];
        for (int i = 0; i < alert_sound_ids.length; i++) {
            alert_sounds[i] = getResources().getString(alert_sound_ids[i]);
        }
    }

    private void setTitle() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.weight_and_time));

        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);

        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    private void iniView() {

        setTitle();

        //Views
        editText_title = (EditText) findViewById(R.id.editText_title);
        editText_amount = (EditText) findViewById(R.id.editText_amount);
        editText_description = (EditText) findViewById(R.id.editText_description);

        switch_auto_pause = (Switch) findViewById(R.id.switch_auto_pause);
        switch_alert_sound = (Switch) findViewById(R.id.switch_alert_sound);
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
     * Returns the picker index for the alert sound. In EDIT mode it matches the step's sound text
     * against the resolved labels; otherwise it looks for the high_voice entry. It falls back to 0
     * when nothing matches.
     */
    private int getAlertSoundDefaultIndex() {
        int i_sound = 0;
        if (currentMode == AddBrewActivity.Mode.EDIT) {

            for (int i = 0; i < alert_sound_ids.length; i++)
                if (alert_sounds[i].equals(editStep.getAlertSound0(this))) {
                    i_sound = i;
                    break;
                }
        } else {
            for (int i = 0; i < alert_sound_ids.length; i++)//Default sound is high
                if (alert_sound_ids[i] == R.string.high_voice) {
                    i_sound = i;
                    break;
                }
        }
        return i_sound;
    }

    /**
     * Returns the picker index for auto-pause. The stored number gets the same unit suffix as the
     * labels before comparing, so a label read from resources as "5" matches a step whose
     * autoPause0 is 5. Without a match, the third entry is used.
     */
    private int getTimeDefaultIndex() {

        int i_time = 2;
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < auto_pause_times.length; i++)
                if (auto_pause_times[i].equals(editStep.getAutoPause0() + TIME_UNIT)) {
                    i_time = i;
                    break;
                }
        }
        return i_time;
    }

    private void setView() {

        // Both indexes are worked out before any view is filled, because the labels, the sound tag
        // and the pickers below all start from them.
        int i_time = getTimeDefaultIndex(), i_sound = getAlertSoundDefaultIndex();//for init picker value

        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(this);
        tv_duration.setOnClickListener(this);

        setTextWatcher(editText_description);
        // The "w" mode watcher is attached before the amount text is set in EDIT mode, so it also
        // sees that initial value.
        setWeightTempTextWatcher("w", editText_amount);

        tv_auto_pause_time.setText(auto_pause_times[i_time]);
        tv_alert_sound.setText(alert_sounds[i_sound]);
        // The tag carries the resource id that saveStep reads back as the alert sound to store, so
        // it must change whenever the label does.
        tv_alert_sound.setTag(alert_sound_ids[i_sound]);

        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());

            // Amounts are stored in grams and converted for display when the unit is ounces.
            // Decimals are kept, so 3.9 shows as 3.9.
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {//STEP_UNIT: g
                double amount_oz = UnitTranslateUtil.gramToOunce(editStep.getAmount());
                editText_amount.setText(String.valueOf(amount_oz));

            } else {
                editText_amount.setText(String.valueOf(editStep.getAmount()));
            }
            editText_description.setText(editStep.getDescription());
            tv_duration.setText(getDurationString(editStep.getDuration()));

            // The auto-pause switch works inverted: checked means auto-pause is off and its
            // section is collapsed, which is why a stored non-zero pause leaves it unchecked and
            // saveStep stores the pause only when unchecked.
            if (editStep.getAutoPause0() != 0)
                switch_auto_pause.setChecked(false);
            else
                switch_auto_pause.setChecked(true);//reverse the isChecked state for the Listener

            // The alert switch is not inverted: checked means a sound is set and its section is
            // shown.
            if (editStep.getAlertSound0() == 0)
                switch_alert_sound.setChecked(false);
            else
                switch_alert_sound.setChecked(true);
        }

        // Listeners are attached only after the initial checked states, so restoring an edited
        // step fires no collapse animation. The post runnables below set the starting heights
        // instead.
        setSwitch(switch_auto_pause);
        setSwitch(switch_alert_sound);

        //Number Picker
        setPicker(picker_auto_pause, auto_pause_times, i_time);
        setPicker(picker_alert_sound, alert_sounds, i_sound);

        // Posting runs this after the first layout pass, when getHeight returns the real measured
        // height; measuring earlier would record 0 and leave nothing to expand to.
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                // The height is recorded first, then the section is collapsed. Edit mode reopens
                // it immediately if the step already has an auto-pause, matching the unchecked
                // switch.
                time_h = layout_auto_pause.getHeight();
                ViewGroup.LayoutParams params = layout_auto_pause.getLayoutParams();
                params.height = 0;
                layout_auto_pause.setLayoutParams(params);
                if (currentMode == AddBrewActivity.Mode.EDIT) {//When Editing, if not AutoPause default status, layout_auto_pause must shows directly
                    if (editStep.getAutoPause0() != 0) {
                        params.height = time_h;
                        layout_auto_pause.setLayoutParams(params);
                    }
                }
            }
        });

        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                // Same measure-then-collapse step as for auto-pause; here a stored non-zero sound
                // reopens the section, matching the checked switch.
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
     * Both switches share one listener that tells them apart by id. Closing a section also closes
     * its picker when that picker is fully open, turning its arrow back from 90 to 0 degrees.
     */
    private void setSwitch(Switch s) {
        s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard();
                switch (buttonView.getId()) {
                    case R.id.switch_auto_pause:
                        if (isChecked) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);
                            // An exact height match means the picker is fully open; a collapsed or
                            // mid-animation picker is left alone.
                            if (picker_auto_pause.getHeight() == picker_time_h) {// picker_time is expanded
                                AnimationUtil.doValueRotate(context, imageView_expand_time, 90, 0);
                                AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                            }
                        } else {
                            AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
                        }
                        break;
                    case R.id.switch_alert_sound:
                        if (isChecked) {
                            AnimationUtil.doValueScale(context, layout_alert_sound, 0, sound_h);
                        } else {
                            AnimationUtil.doValueScale(context, layout_alert_sound, sound_h, 0);
                            if (picker_alert_sound.getHeight() == picker_sound_h) {
                                AnimationUtil.doValueRotate(context, imageView_expand_sound, 90, 0);
                                AnimationUtil.doValueScale(context, picker_alert_sound, picker_sound_h, 0);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Configures one section picker to show the given labels, start at index and keep its label in
     * sync. The same listener code serves both pickers, switching on the picker's id.
     */
    private void setPicker(final NumberPicker numberPicker, final String[] data, final int index) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        // Displayed values map each integer value 0..length-1 to the label at that index, which is
        // why both listeners index data with the new value.
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(index);
        numberPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // raising the keyboard.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int i, int i1) {
                switch (picker.getId()) {
                    case R.id.picker_auto_pause:
                        tv_auto_pause_time.setText(data[i1]);
                        break;
                    case R.id.picker_alert_sound:
                        tv_alert_sound.setText(data[i1]);
                        // The tag is refreshed together with the text so saveStep saves the id
                        // that matches what is shown.
                        tv_alert_sound.setTag(alert_sound_ids[i1]);
                        break;
                }
            }
        });

        // While a picker is moving, its switch and header stop taking clicks, so a collapse cannot
        // start mid-scroll; both are re-enabled when scrolling settles to idle.
        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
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

        // Record the measured picker height, then collapse the picker
        numberPicker.post(new Runnable() {
            @Override
            public void run() {
                // Each picker stores into its own height field; onClick compares against these to
                // decide between expanding and collapsing.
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

            case R.id.layout_auto_pause:
                // A height below the recorded full height, whether closed or partway, counts as
                // closed, so the click expands and rotates the arrow from 0 to 90 degrees.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    AnimationUtil.doValueRotate(this, imageView_expand_time, 0, 90);
                    AnimationUtil.doValueScale(this, picker_auto_pause, 0, picker_time_h);
                } else {
                    AnimationUtil.doValueRotate(this, imageView_expand_time, 90, 0);
                    AnimationUtil.doValueScale(this, picker_auto_pause, picker_time_h, 0);
                }
                break;
            case R.id.layout_alert_sound:
                if (picker_alert_sound.getHeight() < picker_sound_h) {
                    AnimationUtil.doValueRotate(this, imageView_expand_sound, 0, 90);
                    AnimationUtil.doValueScale(this, picker_alert_sound, 0, picker_sound_h);
                } else {
                    AnimationUtil.doValueRotate(this, imageView_expand_sound, 90, 0);
                    AnimationUtil.doValueScale(this, picker_alert_sound, picker_sound_h, 0);
                }
                break;
            case R.id.tv_duration:

                // The dialog and its pickers are built once and reused, so later openings show the
                // pickers where they were last left.
                if (dialog == null) {

                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_select_duration, null);

                    NumberPicker picker_min = (NumberPicker) dialogView.findViewById(R.id.picker_min);
                    NumberPicker picker_sec = (NumberPicker) dialogView.findViewById(R.id.picker_sec);

                    // The minute picker offers only 0 and 1, so a duration set here is at most
                    // 1:59.
                    String[] min_values = {"0" + TIME_UNIT_MIN, "1" + TIME_UNIT_MIN};
                    setDialogPicker(picker_min, min_values);

                    // Seconds run from 0 to 59 with the unit suffix; the leading zero for the
                    // label is added in the listener.
                    String[] sec_values = new String[60];
                    for (int i = 0; i < 60; i++)
                        sec_values[i] = "" + i + TIME_UNIT;
                    setDialogPicker(picker_sec, sec_values);

                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(dialogView);

                    ((ViewGroup) dialogView.getParent()).setBackgroundResource(android.R.color.transparent);
                }
                dialog.show();
                break;

            case R.id.tv_left:
                // Cancel finishes without setting a result.
                finish();
                break;
            case R.id.tv_right:
                saveStep();
                break;

        }
    }

    /**
     * Sets up a duration dialog picker starting at index 0 whatever the current duration is. Each
     * change rewrites only its own half of the "m:ss" text in tv_duration.
     */
    private void setDialogPicker(final NumberPicker numberPicker, final String[] data) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(0);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int i, int i1) {
                // This relies on tv_duration already holding text with a colon; the half not being
                // changed is taken from it unchanged.
                String[] strTime = tv_duration.getText().toString().split(":");
                String min = strTime[0], sec = strTime[1];
                switch (picker.getId()) {
                    case R.id.picker_min:
                        min = data[i1].replace(TIME_UNIT_MIN, "");
                        break;
                    case R.id.picker_sec:
                        sec = data[i1].replace(TIME_UNIT, "");
                        // Seconds are padded to two digits; for example, picking 7 with "1:45"
                        // showing gives "1:07".
                        if (Integer.parseInt(sec) < 10)
                            sec = "0" + sec;
                        break;
                }
                tv_duration.setText(min + ":" + sec);
            }
        });
    }

    /**
     * Only the title is required; an empty title shows a toast and blocks saving.
     */
    private boolean checkData() {
        boolean isPassed = true;
        if (editText_title.getText() == null || StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
            Toast.makeText(context, getResources().getString(R.string.step_title_necessary_err), Toast.LENGTH_SHORT).show();
            isPassed = false;
        }
        return isPassed;
    }

    private void saveStep() {

        // Validation failure returns early, leaving the screen open with its input kept.
        if (!checkData()) return;

        Step s = new Step();
        // A new Step is built each time; in EDIT mode only the index is copied over, so the caller
        // can put the result back in the same position.
        if (currentMode == AddBrewActivity.Mode.EDIT)
            s.setIndex(editStep.getIndex());
        s.setStepType(Step.Type.FLOWRATE_INDICATOR);

        s.setStepTitle(editText_title.getText().toString());
        // The "m:ss" label text is converted back to a number by the inherited getDuration.
        s.setDuration(getDuration(tv_duration.getText().toString()));

        // An empty amount leaves the Step's amount at whatever the new object holds by default.
        if (!StringUtil.isNullOrEmpty(editText_amount.getText().toString())) {
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {//STEP_UNIT: g
                // Ounce input is converted to grams before storing, the reverse of the conversion
                // in setView, so steps always hold grams.
                float f = StringUtil.getNumberString(editText_amount.getText().toString());
                float amount_g = (float) UnitTranslateUtil.ounceToGram(f);
                s.setAmount(amount_g);
            } else {
                s.setAmount(StringUtil.getNumberString(editText_amount.getText().toString()));
            }
        }
        s.setDescription(editText_description.getText().toString());

        // The unit suffix added in iniData is removed so the label parses as a plain integer.
        String str_auto_pause_time = tv_auto_pause_time.getText().toString().replace(TIME_UNIT, "");
        // Unchecked means auto-pause is on; when checked, no value is set and the new Step keeps
        // its default.
        if (!switch_auto_pause.isChecked())
            s.setAutoPause0(Integer.parseInt(str_auto_pause_time));
        // The tag holds the resource id of the chosen sound, set in setView and updated by the
        // picker listener.
        if (switch_alert_sound.isChecked())
            s.setAlertSound0((Integer) tv_alert_sound.getTag());

        // The step travels back under the same "step" key that onCreate reads in EDIT mode.
        Bundle bundle = new Bundle();
        bundle.putSerializable("step", s);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();

    }

}
