/*
 * Lets the user choose a grinder (grinder1) and a setting for it (grinder2), then returns both as
 * result extras when leaving. The grinder itself is chosen in SelectGrinderActivity, and its list
 * of settings comes from GrinderOptionProvider. For the two grinders named by BARATZA_SETTE and
 * BARATZA_FORTE, a setting has two parts joined by a comma: a step from grinder_settings and a
 * letter from grinder_settings2, each shown on its own NumberPicker. Every other grinder uses one
 * picker. Each picker listener rebuilds grinder2 on every change, and goBack fills in an empty
 * value before returning RESULT_OK.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.util.GrinderOptionProvider;
import co.priveza.android.brewguide.util.StringUtil;

public class GrinderSettingActivity extends BasicActivity implements View.OnClickListener {

    /**
     * SEPERATE_GRINDER2 joins the two parts of a two-part setting (for example "5" and "C" become
     * "5,C"), and setPicker splits on it.
     */
    public static final String DISPLAY_SEPERATE_GRINDER2 = "/", SEPERATE_GRINDER2 = ",";
    private final int REQ_SELECT_GRINDER = 10;

    /**
     * grinder2 is the full setting string sent back to the caller; grinder2_1 and grinder2_2 hold
     * its two parts for two-part grinders.
     */
    private String grinder1, grinder2 = "", grinder2_1 = "", grinder2_2 = "";
    private TextView tv_grinder;
    private String[] grinder_settings, grinder_settings2;
    private NumberPicker picker_options, picker_options2;

    /**
     * Picker indices into grinder_settings and grinder_settings2, kept so that either listener can
     * rebuild grinder2 from both parts.
     */
    private int current_setting_index = 0, current_setting_index2 = 0;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            // Picking the same grinder again keeps the current setting; only a different grinder
            // resets it.
            if (!grinder1.equals(data.getStringExtra("grinder"))) {
                grinder1 = data.getStringExtra("grinder");
                // Reloads the option arrays for the new grinder before the indices below are used
                // on them.
                iniData();

                current_setting_index = 0;
                current_setting_index2 = 0;


                if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE)) || grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {
                    // With both indices reset to 0, a newly chosen two-part grinder starts at its
                    // first step and the letter "A".
                    grinder2_1 = grinder_settings[current_setting_index];
                    grinder2_2 = grinder_settings2[current_setting_index2];
                    grinder2 = grinder2_1 + SEPERATE_GRINDER2 + grinder2_2;
                    picker_options2.setVisibility(View.VISIBLE);
                } else {
                    grinder2 = grinder_settings[current_setting_index];
                    picker_options2.setVisibility(View.GONE);
                }


                // grinder2 is non-empty here, so setPicker splits it back into the parts just
                // built and finds index 0 for both.
                setPicker();

                tv_grinder.setText(grinder1);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grinder_setting);

        // Either extra may be missing; iniData handles an empty grinder1 and getCurrentPosition
        // handles a null grinder2.
        grinder1 = getIntent().getStringExtra("grinder1");
        grinder2 = getIntent().getStringExtra("grinder2");


        iniData();
        setTitle();
        iniView();

    }

    private void iniData() {
        // For any grinder other than the two two-part ones, grinder_settings2 is left as it was.
        if (!StringUtil.isNullOrEmpty(grinder1)) {
            grinder_settings = GrinderOptionProvider.getInstance().getOptions(this, grinder1);
            if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE))) {
                // Nine letters, A to I, for this grinder; the next branch gives 26, A to Z.
                grinder_settings2 = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I"};
            } else if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {
                grinder_settings2 = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
            }
        } else {
            // With no grinder given, the first entry of R.array.grinders is used together with the
            // common option list.
            grinder1 = getResources().getStringArray(R.array.grinders)[0];
            grinder_settings = GrinderOptionProvider.getInstance().getCommon(this);
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.grinder_setting));
        // The left text shows the app name and, like the back button, leads to goBack.
        TextView tv_left = findViewById(R.id.tv_left);
        tv_left.setText(getResources().getText(R.string.app_name));
        tv_left.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        findViewById(R.id.layout_grinder).setOnClickListener(this);

        tv_grinder = findViewById(R.id.tv_grinder);
        picker_options = findViewById(R.id.picker_setting);
        picker_options2 = findViewById(R.id.picker_setting2);

        // The second picker is shown only for the two two-part grinders.
        if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE)) || grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {
            picker_options2.setVisibility(View.VISIBLE);
        } else {
            picker_options2.setVisibility(View.GONE);
        }

        tv_grinder.setText(grinder1);

        setPicker();
    }

    private int getCurrentPosition(String setting, String[] array) {

        if (setting != null) {
            for (int i = 0; i < array.length; i++) {
                if (setting.equals(array[i])) {
                    if (array[i] != null)
                        return i;
                }
            }
        }
        return 0;
    }

    private void setPicker() {

        if (grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_SETTE)) || grinder1.equals(getResources().getString(GrinderOptionProvider.BARATZA_FORTE))) {
            // An empty grinder2 keeps the parts already held. Otherwise a value like "5,C" splits
            // into grinder2_1 "5" and grinder2_2 "C".
            if (!StringUtil.isNullOrEmpty(grinder2)) {
                grinder2_1 = grinder2.split(SEPERATE_GRINDER2)[0];
                grinder2_2 = grinder2.split(SEPERATE_GRINDER2)[1];
            }

            current_setting_index = getCurrentPosition(grinder2_1, grinder_settings);

            picker_options.setMinValue(0);
            // The order matters because NumberPicker needs at least as many displayed values as
            // the range it shows. When the range grows, the longer array is set first; when it
            // shrinks, the max value is lowered first.
            if ((grinder_settings.length - 1) > picker_options.getMaxValue()) {
                picker_options.setDisplayedValues(grinder_settings);
                picker_options.setMaxValue(grinder_settings.length - 1);
            } else {
                picker_options.setMaxValue(grinder_settings.length - 1);
                picker_options.setDisplayedValues(grinder_settings);
            }

            // The value is set only after the range and labels are in place, so the index always
            // falls inside the range.
            picker_options.setValue(current_setting_index);
            picker_options.setWrapSelectorWheel(false);
            // Keeps the picker's text field from taking focus, so a value can only be chosen by
            // scrolling.
            picker_options.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            picker_options.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    current_setting_index = newVal;
                    // Combines the new step with the letter index the second picker currently
                    // holds.
                    grinder2 = grinder_settings[current_setting_index] + SEPERATE_GRINDER2 + grinder_settings2[current_setting_index2];
                }
            });
            // The second picker is set up after the first, using grinder2_2 from the split above.
            setPicker2();
        } else {
            // For a one-part grinder the whole of grinder2 is one option. An unmatched value shows
            // index 0, but grinder2 itself is not changed until the picker moves.
            current_setting_index = getCurrentPosition(grinder2, grinder_settings);

            picker_options.setMinValue(0);
            if ((grinder_settings.length - 1) > picker_options.getMaxValue()) {
                picker_options.setDisplayedValues(grinder_settings);
                picker_options.setMaxValue(grinder_settings.length - 1);
            } else {
                picker_options.setMaxValue(grinder_settings.length - 1);
                picker_options.setDisplayedValues(grinder_settings);
            }

            picker_options.setValue(current_setting_index);
            picker_options.setWrapSelectorWheel(false);
            picker_options.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            picker_options.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    current_setting_index = newVal;
                    grinder2 = grinder_settings[current_setting_index];
                }
            });
        }




    }

    private void setPicker2() {
        // A null or unknown letter selects "A".
        current_setting_index2 = getCurrentPosition(grinder2_2, grinder_settings2);

        picker_options2.setMinValue(0);
        if ((grinder_settings2.length - 1) > picker_options2.getMaxValue()) {
            picker_options2.setDisplayedValues(grinder_settings2);
            picker_options2.setMaxValue(grinder_settings2.length - 1);
        } else {
            picker_options2.setMaxValue(grinder_settings2.length - 1);
            picker_options2.setDisplayedValues(grinder_settings2);
        }

        picker_options2.setValue(current_setting_index2);
        picker_options2.setWrapSelectorWheel(false);
        picker_options2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker_options2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                current_setting_index2 = newVal;
                // Combines the step index the first picker currently holds with the new letter.
                grinder2 = grinder_settings[current_setting_index] + SEPERATE_GRINDER2 + grinder_settings2[current_setting_index2];
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
            case R.id.btn_back:
                goBack();
                break;
            case R.id.layout_grinder:
                // SelectGrinderActivity receives the current grinder, and its result comes back to
                // onActivityResult.
                Intent intent = new Intent(this, SelectGrinderActivity.class);
                intent.putExtra("grinder", grinder1);
                startActivityForResult(intent, REQ_SELECT_GRINDER);
                break;
        }
    }

    private void goBack() {
        // An empty setting falls back to the first option (and the first letter for a two-part
        // grinder), so the caller never gets an empty grinder2.
        if (StringUtil.isNullOrEmpty(grinder2)) {
            // For example, an empty setting on a two-part grinder becomes the first step plus
            // ",A", taken from the visible second picker.
            grinder2 = grinder_settings[0];
            if (picker_options2.getVisibility() == View.VISIBLE) {
                grinder2 += SEPERATE_GRINDER2 + grinder_settings2[0];
            }
        }
        Intent intent = new Intent();
        intent.putExtra("grinder1", grinder1);
        intent.putExtra("grinder2", grinder2);
        // The result is always RESULT_OK, even when nothing was changed.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through goBack so the caller still receives the result; every key
        // returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }
}
