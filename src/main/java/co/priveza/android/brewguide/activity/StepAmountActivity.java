/*
 * Lets the user create or edit an amount step of a brew: a title, a coffee or water amount, a
 * description, an optional auto pause time and an optional alert sound, sent back to the caller as
 * a serialized Step. onCreate loads the step being edited, iniData builds the picker labels, and
 * iniView finds the views and hands over to setView, which fills them and wires the listeners. The
 * auto pause and alert sound rows and their pickers are each measured once after layout, collapsed
 * to zero height, and later animated between zero and those stored heights. Saving reads the
 * widgets back, converts the amount to grams when needed and finishes with RESULT_OK.
 */
package co.priveza.android.brewguide.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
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

public class StepAmountActivity extends StepActivity implements View.OnClickListener {

    private Context context;
    /**
     * Selected amount kind. It is WATER until a type chip is tapped or an edited step supplies its
     * own, and saveStep copies it into the new step.
     */
    private Step.SubType amountType = Step.SubType.WATER;

    private LinearLayout layout_type, layout_auto_pause, layout_alert_sound;
    private ImageView imageView_expand_time, imageView_expand_sound;
    private EditText editText_title, editText_amount, editText_description;
    private Switch switch_auto_pause, switch_alert_sound;
    private TextView tv_type_coffee, tv_type_water, tv_auto_pause_time, tv_alert_sound;
    private NumberPicker picker_auto_pause, picker_alert_sound;

    /**
     * Natural heights of the auto pause row, its picker, the alert sound row and its picker.
     * Posted runnables measure them after the first layout, so they stay 0 until then. Every
     * expand and collapse animation uses them as the full size.
     */
    private int time_h, picker_time_h, sound_h, picker_sound_h;
    private String[] auto_pause_times, alert_sounds;
    /**
     * Resource ids parallel to alert_sounds: index i holds the id whose text is alert_sounds[i],
     * so one picker index maps to both the label and the stored value.
     */
    private int[] alert_sound_ids;

    /**
     * Supplies the title, amount, type, auto pause and alert sound that setView pre-fills, and the
     * index that saveStep keeps.
     */
    private Step editStep; //if editing in the editing mode

    /**
     * Handles taps on the coffee and water chips: it un-highlights every chip, highlights the
     * tapped one, and switches amountType and the amount keyboard.
     */
    private View.OnClickListener onTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboard();
            resetTypes();
            view.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
            ((TextView) view).setTextColor(getResources().getColor(R.color.colorWhite, null));
            // Clears the amount because it belongs to the previous type; coffee accepts decimals
            // while water takes whole numbers only.
            editText_amount.setText("");
            switch (view.getId()) {
                case R.id.tv_type_coffee:
                    amountType = Step.SubType.COFFEE;
                    editText_amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case R.id.tv_type_water:
                    amountType = Step.SubType.WATER;
                    editText_amount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_amount);
        context = StepAmountActivity.this;

        // When the activity is opened in EDIT mode.
        if (currentMode == AddBrewActivity.Mode.EDIT && getIntent().getSerializableExtra("step") != null) {
            editStep = (Step) getIntent().getSerializableExtra("step");
        }

        // iniData must run first, because setView, reached through iniView, indexes the label
        // arrays it fills.
        iniData();
        iniView();
    }

    private void iniData() {
        auto_pause_times = getResources().getStringArray(R.array.auto_pause_time);
        // Appends the time unit to each label so the picker and the summary show it; saveStep
        // strips it again before parsing the number.
        for (int i = 0; i < auto_pause_times.length; i++) {
            auto_pause_times[i] = auto_pause_times[i] + TIME_UNIT;
        }
        // Labels are resolved from the ids in the same order, which keeps both arrays
        // index-aligned.
        alert_sound_ids = Step.getOptionsResourceIdArr();
        alert_sounds = new String[alert_sound_ids.length];
        for (int i = 0; i < alert_sound_ids.length; i++) {
            alert_sounds[i] = getResources().getString(alert_sound_ids[i]);
        }
    }

    /**
     * Setup toolbar title, left button and right button.
     */
    private void setTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Empties the action bar title so that only the custom tv_title text shows.
        getSupportActionBar().setTitle("");

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);

        //setup titles, set them visible and listen to them.
        tv_title.setText(getResources().getText(R.string.amount));
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        // Cancel and save both land in this activity's onClick, which tells them apart by view id.
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    private void iniView() {
        // Setup title
        setTitle();

        editText_title = (EditText) findViewById(R.id.editText_title);
        editText_amount = (EditText) findViewById(R.id.editText_amount);
        editText_description = (EditText) findViewById(R.id.editText_description);

        switch_auto_pause = (Switch) findViewById(R.id.switch_auto_pause);
        switch_alert_sound = (Switch) findViewById(R.id.switch_alert_sound);

        tv_type_coffee = (TextView) findViewById(R.id.tv_type_coffee);
        tv_type_water = (TextView) findViewById(R.id.tv_type_water);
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
     * Picks the alert sound picker's starting index. In EDIT mode it is the entry whose label
     * equals the edited step's alert sound text; otherwise it is the entry for
     * R.string.high_voice. Either search falls back to 0 when nothing matches.
     */
    private int getAlertSoundDefaultIndex() {
        // When in edit mode. If default index is found return it.
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < alert_sound_ids.length; i++) {
                if (alert_sounds[i].equals(editStep.getAlertSound0(this))) {
                    return i;
                }
            }
            return 0;
        } else {
            for (int i = 0; i < alert_sound_ids.length; i++) {
                if (alert_sound_ids[i] == R.string.high_voice) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Picks the auto pause picker's starting index by matching the edited step's auto pause value
     * plus the unit against the labels. With no match, or outside EDIT mode, it uses index 2, the
     * third label.
     */
    private int getTimeDefaultIndex() {
        // When in edit mode. If default index is found return it.
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            for (int i = 0; i < auto_pause_times.length; i++) {
                if (auto_pause_times[i].equals(editStep.getAutoPause0() + TIME_UNIT)) {
                    return i;
                }
            }
            return 2;
        }
        return 2;
    }

    /**
     * Clears the highlight on every child of layout_type. Each child is cast to TextView, so the
     * container must hold only text views.
     */
    private void resetTypes() {
        for (int i = 0; i < layout_type.getChildCount(); i++) {
            TextView childView = (TextView) layout_type.getChildAt(i);
            childView.setBackground(null);
            childView.setTextColor(getResources().getColor(R.color.typeTextColor, null));
        }
    }

    /**
     * Fills the form and wires the listeners. The order matters: the switches get their listeners
     * only after EDIT mode has set their checked state, so pre-filling triggers no animations.
     */
    private void setView() {
        int time_i = getTimeDefaultIndex();
        int sound_i = getAlertSoundDefaultIndex();

        layout_auto_pause.setOnClickListener(this);
        layout_alert_sound.setOnClickListener(this);
        tv_type_coffee.setOnClickListener(onTypeClick);
        tv_type_water.setOnClickListener(onTypeClick);
        setTextWatcher(editText_description);
        setWeightTempTextWatcher("w", editText_amount);

        tv_auto_pause_time.setText(auto_pause_times[time_i]);
        tv_alert_sound.setText(alert_sounds[sound_i]);
        // The tag carries the resource id of the sound shown; saveStep stores it as the step's
        // alert sound.
        tv_alert_sound.setTag(alert_sound_ids[sound_i]);

        //when in edit mode, pre-select the items.
        if (currentMode == AddBrewActivity.Mode.EDIT) {
            editText_title.setText(editStep.getStepTitle());
            if (editStep.getStepSubType() == Step.SubType.WATER){
                // The stored amount is in grams. It is shown in ounces only when the weighing unit
                // preference equals "Ounce (oz)" exactly. Decimals are kept, so saving unchanged
                // stores the same amount.
                if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                    editText_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(editStep.getAmount())));
                } else {
                    editText_amount.setText(String.valueOf(editStep.getAmount()));
                }
            } else {
                if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                    editText_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(editStep.getAmount())));
                } else {
                    editText_amount.setText(String.valueOf(editStep.getAmount()));
                }
            }

            editText_description.setText(editStep.getDescription());

            // Restores the type without going through onTypeClick, so the amount just filled in is
            // not cleared and the input type is not changed.
            amountType = editStep.getStepSubType();
            resetTypes();
            if (amountType == Step.SubType.COFFEE) {
                tv_type_coffee.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_coffee.setTextColor(getResources().getColor(R.color.colorWhite, null));
            } else {
                tv_type_water.setBackground(getResources().getDrawable(R.drawable.bg_type, null));
                tv_type_water.setTextColor(getResources().getColor(R.color.colorWhite, null));
            }

            // The auto pause switch is inverted: checked means no auto pause, so a stored 0 checks
            // it. The alert sound switch is direct: checked means a sound is stored.
            if (editStep.getAutoPause0() == 0) {
                switch_auto_pause.setChecked(true);
            } else {
                switch_auto_pause.setChecked(false);
            }
            if (editStep.getAlertSound0() == 0) {
                switch_alert_sound.setChecked(false);
            } else {
                switch_alert_sound.setChecked(true);
            }

        }

        setSwitch(switch_auto_pause);
        setSwitch(switch_alert_sound);
        setPicker(picker_auto_pause, auto_pause_times, time_i);
        setPicker(picker_alert_sound, alert_sounds, sound_i);

        // Runs after layout so the row has its real height. That height is saved as time_h, then
        // the row is collapsed to 0 and reopened only when an edited step has a non-zero auto
        // pause.
        layout_auto_pause.post(new Runnable() {
            @Override
            public void run() {
                time_h = layout_auto_pause.getHeight();
                ViewGroup.LayoutParams params = layout_auto_pause.getLayoutParams();
                params.height = 0;
                layout_auto_pause.setLayoutParams(params);

                // Shows auto pause view when auto pause set for current step when in edit mode.
                if (currentMode == AddBrewActivity.Mode.EDIT) {
                    if (editStep.getAutoPause0() != 0) {
                        params.height = time_h;
                        layout_auto_pause.setLayoutParams(params);
                    }
                }
            }
        });
        // Same measure-then-collapse step for the alert sound row, which is reopened when the
        // edited step has a non-zero alert sound.
        layout_alert_sound.post(new Runnable() {
            @Override
            public void run() {
                sound_h = layout_alert_sound.getHeight();
                ViewGroup.LayoutParams params = layout_alert_sound.getLayoutParams();
                params.height = 0;
                layout_alert_sound.setLayoutParams(params);

                // Shows alert sound view when alert sound set for current step when in edit mode.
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
     * Animates the matching row when a switch flips. For auto pause, checking collapses the row
     * from time_h to 0 and, if its picker is fully open, also turns the arrow back and collapses
     * the picker; unchecking expands the row. The alert sound switch works the other way round,
     * expanding on check.
     */
    private void setSwitch(final Switch s) {
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                hideKeyboard();
                switch (compoundButton.getId()) {
                    case R.id.switch_auto_pause:
                        if (b) {
                            AnimationUtil.doValueScale(context, layout_auto_pause, time_h, 0);
                            // Only exact equality with the measured height counts as fully open,
                            // so a picker in mid-animation is left alone.
                            if (picker_auto_pause.getHeight() == picker_time_h) {
                                AnimationUtil.doValueRotate(context, imageView_expand_time, 90, 0);
                                AnimationUtil.doValueScale(context, picker_auto_pause, picker_time_h, 0);
                            }
                        } else {
                            AnimationUtil.doValueScale(context, layout_auto_pause, 0, time_h);
                        }
                        break;
                    case R.id.switch_alert_sound:
                        if (b) {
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
     * Sets up a picker over data with defaultIndex selected, keeps its summary text in sync, and
     * records its natural height before collapsing it.
     */
    private void setPicker(NumberPicker np, final String[] data, int defaultIndex) {
        final NumberPicker numberPicker = np;
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(defaultIndex);
        // No wrap-around, and focus is blocked from the picker's inner children so values cannot
        // be typed into it.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                switch (numberPicker.getId()) {
                    case R.id.picker_auto_pause:
                        // i1 is the new index. For example, moving the time picker to index 3
                        // shows auto_pause_times[3] in the summary.
                        tv_auto_pause_time.setText(data[i1]);
                        break;
                    case R.id.picker_alert_sound:
                        tv_alert_sound.setText(data[i1]);
                        // Keeps the tag aligned with the label, so saveStep reads the id of the
                        // sound now shown.
                        tv_alert_sound.setTag(alert_sound_ids[i1]);
                        break;
                }
            }
        });
        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int i) {
                // While the wheel is moving, the row and its switch stop taking clicks, so a
                // scroll cannot also collapse the picker or flip the switch. They take clicks
                // again once the wheel is idle.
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

        // Measures the picker after layout into picker_time_h or picker_sound_h, then collapses it
        // to 0. onClick and setSwitch compare live heights against these values.
        numberPicker.post(new Runnable() {
            @Override
            public void run() {
                switch (numberPicker.getId()) {
                    case R.id.picker_alert_sound:
                        picker_sound_h = numberPicker.getHeight();
                        break;
                    case R.id.picker_auto_pause:
                        picker_time_h = numberPicker.getHeight();
                        break;
                }
                ViewGroup.LayoutParams layoutParams = numberPicker.getLayoutParams();
                layoutParams.height = 0;
                numberPicker.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Row taps toggle the matching picker. Any height below the measured one counts as closed, so
     * the picker expands from 0 with the arrow turned to 90 degrees; otherwise it collapses and
     * the arrow turns back. Cancel finishes without setting a result, and save goes through
     * saveStep.
     */
    @Override
    public void onClick(View view) {
        hideKeyboard();
        switch (view.getId()) {
            case R.id.layout_auto_pause:
                // For example, with picker_time_h at 300 and a current height of 0, the picker
                // grows from 0 to 300.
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
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_right:
                saveStep();
                break;
        }
    }

    /**
     * Only the title is required. An empty title shows an error toast and stops the save, while an
     * empty amount is allowed.
     */
    private boolean checkData() {
        if (StringUtil.isNullOrEmpty(editText_title.getText().toString())) {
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
            // Carrying the old index over lets the result stand in for the edited step; a new step
            // keeps the Step default.
            step.setIndex(editStep.getIndex());
        }

        step.setStepType(Step.Type.AMOUNT);
        step.setStepTitle(editText_title.getText().toString());
        step.setDescription(editText_description.getText().toString());

        // An empty amount leaves the Step default in place. Otherwise the parsed number is
        // converted from ounces to grams when the weighing preference is exactly "Ounce (oz)", so
        // the stored amount is in grams.
        if (!StringUtil.isNullOrEmpty(editText_amount.getText().toString())) {
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                step.setAmount((float) UnitTranslateUtil.ounceToGram(StringUtil.getNumberString(editText_amount.getText().toString())));
            } else {
                step.setAmount(StringUtil.getNumberString(editText_amount.getText().toString()));
            }
        }
        step.setStepSubType(amountType);

        // Removes the unit from the summary label to recover the number; for example, a label of
        // 30 followed by TIME_UNIT parses to 30. Each field keeps the Step default when its
        // feature is off: auto pause when its inverted switch is checked, alert sound when its
        // switch is unchecked.
        String s = tv_auto_pause_time.getText().toString().replace(TIME_UNIT, "");
        if (!switch_auto_pause.isChecked()) {
            step.setAutoPause0(Integer.parseInt(s));
        }
        if (switch_alert_sound.isChecked()) {
            step.setAlertSound0((Integer) tv_alert_sound.getTag());
        }

        // The step travels back under the "step" key with RESULT_OK, the same key onCreate reads
        // when editing.
        Bundle bundle = new Bundle();
        bundle.putSerializable("step", step);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
