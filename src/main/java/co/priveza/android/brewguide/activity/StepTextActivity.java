/*
 * Lets the user create or edit a text-type brew step with a required title, a description, an
 * optional auto pause time and an optional alert sound. onCreate takes the step to edit from the
 * intent in edit mode, iniData builds the picker labels, and iniView binds the views and hands off
 * to setView. setView pre-selects the picker entries, fills the fields, and collapses the option
 * rows and pickers to zero height after their first layout. Switches and row clicks then animate
 * those views open or shut, using the heights recorded at that point. Saving checks the title,
 * builds a new Step from the on-screen values and returns it as the extra "step" with RESULT_OK.
 */
package co.priveza.android.brewguide.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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

/**
 * The toolbar's cancel and save labels and both option rows all send their clicks to onClick.
 */
public class StepTextActivity extends StepActivity implements View.OnClickListener {
    private EditText editText_title, editText_description;
    private TextView tv_auto_pause_time, tv_alert_sound;
    private Switch switch_auto_pause, switch_alert_sound;
    private NumberPicker picker_auto_pause, picker_alert_sound;
    /**
     * Picker labels. Each auto_pause_times entry ends with TIME_UNIT. alert_sounds has the same
     * indexes as alert_sound_ids, so one picker index gives both the label and the resource id
     * that gets saved.
     */
    private String[] auto_pause_times, alert_sounds;
    private int[] alert_sound_ids;
    private LinearLayout layout_alert_sound, layout_auto_pause;
    private ImageView imageView_expand_time, imageView_expand_sound;

    /**
     * Open heights, measured once after the first layout: time_h and sound_h for the option rows,
     * picker_time_h and picker_sound_h for their pickers. They stay 0 until the posted runnables
     * run, and every expand or collapse animation uses them as its open size.
     */
    private int time_h, sound_h, picker_sound_h, picker_time_h;

    /**
     * Set only in edit mode when the intent carries it. The default-index lookups, setView and
     * saveStep read it whenever the mode is EDIT.
     */
    private Step editStep;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_text);
        context = this;

        // edit existing step
        if (currentMode == AddBrewActivity.Mode.EDIT && getIntent().getSerializableExtra("step") != null) {
            editStep = (Step) getIntent().getSerializableExtra("step");
        }

        // iniData must run before iniView, because setView indexes into the label and id arrays
        // that iniData builds.
        iniData();
        iniView();
    }

    private void iniData() {
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
        for (int i = 0; i < auto_pause_times.length; i++) {
            // getTimeDefaultIndex adds the same suffix when it matches labels, and saveStep strips
            // " sec" before parsing, so each label minus that text has to parse as an integer.
            auto_pause_times[i] += TIME_UNIT;
        }

        alert_sound_ids = Step.getOptionsResourceIdArr();
        alert_sounds = new String[alert_sound_ids.length];
        for (int i = 0; i < alert_sound_ids.length; i++) {
            // Resolve each id to its display text at the same index, so alert_sounds[i] pairs with
            // alert_sound_ids[i].
            alert_sounds[i] = getResources().getString(alert_sound_ids[i]);
        }
    }

    private void setTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is cleared because the custom tv_title view shows the screen name.
        getSupportActionBar().setTitle("");

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.text));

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
        editText_title = (EditText) findViewById(R.id.editText_title);
        editText_description = (EditText) findViewById(R.id.editText_description);
        switch_auto_pause = (Switch) findViewById(R.id.switch_auto_pause);
        switch_alert_sound = (Switch) findViewById(R.id.switch_alert_sound);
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

    // get alert sound array default index
    private int getAlertSoundDefaultIndex() {
        // Index 0 is the fallback when no entry matches.
        int checkIndex = 0;
        if (currentMode != AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < alert_sound_ids.length; i++)
                if (alert_sound_ids[i] == R.string.high_voice) {
                    checkIndex = i;
                    break;
                }
        } else {
            // In edit mode the match is by display text against the text the step gives for its
            // own sound, so both must come from the same string resource.
            for (int i = 0; i < alert_sound_ids.length; i++)
                if (alert_sounds[i].equals(editStep.getAlertSound0(this))) {
                    checkIndex = i;
                    break;
                }
        }
        return checkIndex;
    }

    // get auto pause array default index
    private int getTimeDefaultIndex() {
        // Index 2 is pre-selected for new steps, and also when an edited step's value has no
        // matching label.
        int checkIndex = 2;
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            // The label is rebuilt from the stored number plus TIME_UNIT. A stored 30 matches the
            // entry that iniData made from 30 with the unit appended.
            for (int i = 0; i < auto_pause_times.length; i++)
                if (auto_pause_times[i].equals(
                        editStep.getAutoPause0() + TIME_UNIT)) {
                    checkIndex = i;
                    break;
                }
        }
        return checkIndex;
    }

    private void setView() {
        final int timeCheckIndex = getTimeDefaultIndex();
        final int alertSoundCheckIndex = getAlertSoundDefaultIndex();

        // click
        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(this);

        setTextWatcher(editText_description);

        // general
        tv_auto_pause_time.setText(auto_pause_times[timeCheckIndex]);
        tv_alert_sound.setText(alert_sounds[alertSoundCheckIndex]);
        // The tag holds the chosen sound's string resource id, and saveStep saves this id rather
        // than the text.
        tv_alert_sound.setTag(alert_sound_ids[alertSoundCheckIndex]);

        // edit text
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());
            editText_description.setText(editStep.getDescription());
            // The auto pause switch is inverted: checked means no auto pause. A stored 0 therefore
            // checks it, and the switch listener collapses the row when checked.
            if (editStep.getAutoPause0() != 0) {
                switch_auto_pause.setChecked(false);
            } else {
                switch_auto_pause.setChecked(true);
            }
            // The alert sound switch is direct: it is checked when the step has a non-zero sound
            // id.
            if (editStep.getAlertSound0() == 0) {
                switch_alert_sound.setChecked(false);
            } else {
                switch_alert_sound.setChecked(true);
            }
        }

        // switch
        setSwitch(switch_auto_pause);
        setSwitch(switch_alert_sound);

        // pickers
        setPicker(picker_auto_pause, auto_pause_times, timeCheckIndex);
        setPicker(picker_alert_sound, alert_sounds, alertSoundCheckIndex);

        // layout_auto_pause
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                time_h = layout_auto_pause.getHeight();
                ViewGroup.LayoutParams params = layout_auto_pause.getLayoutParams();
                params.height = 0;
                layout_auto_pause.setLayoutParams(params);

                // edit step
                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    // The row is reopened when the edited step has an auto pause, which agrees
                    // with the unchecked switch set earlier.
                    if (editStep.getAutoPause0() != 0) {
                        params.height = time_h;
                        layout_auto_pause.setLayoutParams(params);
                    }
                }
            }
        });

        // layout_alert_sound
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();
                ViewGroup.LayoutParams params = layout_alert_sound.getLayoutParams();
                params.height = 0;
                layout_alert_sound.setLayoutParams(params);

                // edit step
                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    // The row is reopened when the edited step has a sound, which agrees with the
                    // checked switch.
                    if (editStep.getAlertSound0() != 0) {
                        params.height = sound_h;
                        layout_alert_sound.setLayoutParams(params);
                    }
                }
            }
        });
    }

    private void setSwitch(Switch aSwitch) {
        // One listener serves both switches and picks its branch by view id.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard();
                switch (buttonView.getId()) {
                    case R.id.switch_auto_pause:
                        if (isChecked) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);

                            // The picker counts as open only at exactly its recorded height. In
                            // that case the arrow turns back and the picker folds as well, so it
                            // does not stay open inside a row that is collapsing.
                            if (picker_auto_pause.getHeight() == picker_time_h) {
                                AnimationUtil.doValueRotate(
                                        context, imageView_expand_time, 90.0f, 0.0f);
                                AnimationUtil.doValueScale(
                                        context, picker_auto_pause, picker_time_h, 0);
                            }

                        } else {
                            AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
                        }
                        break;

                    case R.id.switch_alert_sound:
                        if (isChecked) {
                            // Alert sound works the other way round from auto pause: checked
                            // expands the row.
                            AnimationUtil.doValueScale(context, layout_alert_sound, 0, sound_h);
                        } else {

                            AnimationUtil.doValueScale(context, layout_alert_sound, sound_h, 0);

                            if (picker_alert_sound.getHeight() == picker_sound_h) {
                                AnimationUtil.doValueRotate(
                                        context, imageView_expand_sound, 90.0f, 0.0f);
                                AnimationUtil.doValueScale(
                                        context, picker_alert_sound, picker_sound_h, 0);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void setPicker(final NumberPicker picker, final String[] data, int checkIndex) {
        picker.setMinValue(0);
        // Picker values 0 to length-1 match the indexes of data, so newVal in the listener indexes
        // data directly.
        picker.setMaxValue(data.length - 1);
        picker.setDisplayedValues(data);
        picker.setValue(checkIndex);
        picker.setWrapSelectorWheel(false);// no loop
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// disable keypad

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (picker.getId()) {
                    case R.id.picker_auto_pause:
                        tv_auto_pause_time.setText(data[newVal]);
                        break;

                    case R.id.picker_alert_sound:
                        // set sound data
                        tv_alert_sound.setText(data[newVal]);
                        // data is alert_sounds here, which has the same indexes as
                        // alert_sound_ids, so the tag changes along with the label.
                        tv_alert_sound.setTag(alert_sound_ids[newVal]);
                        break;

                    default:
                        break;
                }
            }
        });

        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                // While the wheel moves, the owning switch and row cannot be clicked, so the
                // picker cannot be folded or hidden mid-scroll. Clicks return once the scroll
                // state is idle.
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    switch (view.getId()) {
                        case R.id.picker_auto_pause:
                            switch_auto_pause.setClickable(true);
                            layout_auto_pause.setClickable(true);
                            break;

                        case R.id.picker_alert_sound:
                            switch_alert_sound.setClickable(true);
                            layout_alert_sound.setClickable(true);
                            break;

                        default:
                            break;
                    }
                } else {
                    switch (view.getId()) {
                        case R.id.picker_auto_pause:
                            switch_auto_pause.setClickable(false);
                            layout_auto_pause.setClickable(false);
                            break;

                        case R.id.picker_alert_sound:
                            switch_alert_sound.setClickable(false);
                            layout_alert_sound.setClickable(false);
                            break;

                        default:
                            break;
                    }
                }
            }
        });

        // After layout, the picker's open height is recorded for the toggle animations, and then
        // the picker is collapsed to 0 so it starts hidden.
        picker.post(new Runnable() {
            @Override
            public void run() {
                switch (picker.getId()) {
                    case R.id.picker_auto_pause:
                        picker_time_h = picker.getHeight();
                        break;

                    case R.id.picker_alert_sound:
                        picker_sound_h = picker.getHeight();
                        break;

                    default:
                        break;
                }

                ViewGroup.LayoutParams params = picker.getLayoutParams();
                params.height = 0;
                picker.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        switch (v.getId()) {
            case R.id.layout_auto_pause:
                // Any height below the open size counts as closed, including 0 or part way through
                // an animation. A closed picker expands and its arrow turns from 0 to 90 degrees;
                // an open one folds back.
                if (picker_auto_pause.getHeight() < picker_time_h) {
                    AnimationUtil.doValueRotate(context, imageView_expand_time, 0, 90.0f);
                    AnimationUtil.doValueScale(context, picker_auto_pause, 0, picker_time_h);
                } else {
                    AnimationUtil.doValueRotate(context, imageView_expand_time, 90.0f, 0);
                    AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                }
                break;

            case R.id.layout_alert_sound:
                if (picker_alert_sound.getHeight() < picker_sound_h) {
                    AnimationUtil.doValueRotate(context, imageView_expand_sound, 0, 90.0f);
                    AnimationUtil.doValueScale(context, picker_alert_sound, 0, picker_sound_h);
                } else {
                    AnimationUtil.doValueRotate(context, imageView_expand_sound, 90.0f, 0);
                    AnimationUtil.doValueScale(context, picker_alert_sound, picker_sound_h, 0);
                }
                break;

            case R.id.tv_left:
                // Cancel finishes without calling setResult, so the caller gets RESULT_CANCELED
                // and no step.
                finish();
                break;

            case R.id.tv_right:
                saveStep();
                break;

            default:
                break;
        }
    }

    private boolean checkData() {
        String err_msg = "";
        boolean isOK = true;
        // Only the title is checked; the description may be empty.
        if (editText_title.getText() == null
                || StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
            isOK = false;
            err_msg = getResources().getString(R.string.step_title_necessary_err);
        }

        // show toast msg
        if (!isOK) {
            Toast.makeText(context, err_msg, Toast.LENGTH_SHORT).show();
        }

        return isOK;
    }

    private void saveStep() {
        // If the check fails, the toast has already shown and the activity stays open.
        if (!checkData())
            return;

        Step step = new Step();
        // Editing carries over the original step's index. A new step keeps whatever index Step
        // starts with.
        if (currentMode == AddBrewActivity.Mode.EDIT)
            step.setIndex(editStep.getIndex());

        // set step
        step.setStepType(Step.Type.TEXT);
        step.setStepTitle(editText_title.getText().toString());
        step.setDescription(editText_description.getText().toString());

        // The number is recovered from the label: a label like "30 sec" becomes "30", which parses
        // to 30. Integer.parseInt throws NumberFormatException if any other text remains.
        String time0 = tv_auto_pause_time.getText().toString().replace(" sec", "");
        // Because the switch is inverted, auto pause is stored only while the switch is off.
        if (!switch_auto_pause.isChecked())
            step.setAutoPause0(Integer.parseInt(time0));
        if (switch_alert_sound.isChecked())
            step.setAlertSound0((Integer) tv_alert_sound.getTag());

        // set result and finish
        Bundle bundle = new Bundle();
        // The key "step" matches the extra that onCreate reads, so a returned step can later be
        // passed back in for editing.
        bundle.putSerializable("step", step);

        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);

        setResult(RESULT_OK, mIntent);
        finish();
    }
}
