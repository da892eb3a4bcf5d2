/*
 * Lets the user choose a number of people and a coffee weight, then hands both back to the calling
 * activity as one "serving" string. onCreate picks gram or ounce limits from the stored weighing
 * unit before building the toolbar and views, since the text watcher and prefill depend on them.
 * iniView reads any incoming "serving" extra to prefill the amount and the people picker. The
 * people picker starts collapsed, and onClick expands or collapses it using the height measured
 * after layout. goBack writes the result extra and finishes, and is reached from the toolbar items
 * or the back key.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

/**
 * This Activity is for serving option for user to set coffee amount for
 * calculating water
 */
public class ServingActivity extends BasicActivity implements View.OnClickListener {
    /**
     * Gram value shown at start; in ounce mode onCreate replaces it with its converted value
     * before iniView writes it to the field.
     */
    private String default_amount = "170";
    private EditText editText_amount;
    private TextView tv_people;
    private ImageView imageView_p;
    private NumberPicker picker_people;
    /**
     * Full picker height measured in the posted runnable in setPicker; it stays 0 until that runs.
     */
    private int picker_people_h;
    /**
     * Bounds in the current unit, read from integer resources and enforced by the amount field's
     * watcher.
     */
    protected int weight_min;
    protected int weight_max;
    private String weight_unit;
    public static final String SEPARATE = " - ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serving);
        String default_unit = SPHelper.getUnitsWeighing(this);
        // Exact text match: any other stored value, not only an ounce setting, takes the ounce
        // branch.
        if (default_unit.equals("Gram (g)")) {
            /* Gram(g) */
            weight_unit = getResources().getString(R.string.unit_g);
            weight_min = getResources().getInteger(R.integer.weight_min_g);
            weight_max = getResources().getInteger(R.integer.weight_max_g);
        } else {
            /* Ounce(oz) */
            weight_unit = getResources().getString(R.string.unit_oz);
            weight_min = getResources().getInteger(R.integer.weight_min_oz);
            weight_max = getResources().getInteger(R.integer.weight_max_oz);
            default_amount = String.valueOf(UnitTranslateUtil.gramToOunce(Double.parseDouble(default_amount)));
        }
        // Must follow the unit setup above, because iniView uses weight_unit, the limits and
        // default_amount.
        setTitle();
        iniView();
    }

    private void setTitle() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The system title is blanked so only the custom tv_title text shows.
        getSupportActionBar().setTitle("");

        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText(getResources().getText(R.string.serving));

        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        tv_left.setText(getResources().getText(R.string.app_name));
        tv_left.setVisibility(View.VISIBLE);
        // Both this label and btn_back lead to goBack through onClick.
        tv_left.setOnClickListener(this);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        tv_people = (TextView) findViewById(R.id.tv_people);
        editText_amount = (EditText) findViewById(R.id.editText_amount);
        imageView_p = (ImageView) findViewById(R.id.imageView_p);
        picker_people = (NumberPicker) findViewById(R.id.picker_people);

        /* set default info */
        editText_amount.setText(default_amount);
        // Registered after the default is set, so the default skips the clamp, while the prefill
        // from the extra below passes through it.
        editText_amount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each setText below calls this method again with the new text, so the corrections
                // repeat until the text needs no change.
                String string = s.toString();
                if (string.startsWith("+")) {
                    editText_amount.setText(string.substring(1));
                }
                // A minus followed by two zeros and no decimal point loses its last character,
                // e.g. "-00" becomes "-0", which this check then leaves alone.
                if (string.startsWith("-") && string.length() > 1 && !string.substring(1).contains(".") && string.substring(1).startsWith("00")) {
                    editText_amount.setText(string.substring(0, string.length()-1));
                }

                float value = StringUtil.getNumberString(string);
                // Both checks use the value parsed from the incoming text; e.g. with a max of 500,
                // typing "900" replaces the text with "500".
                if (value > weight_max) {
                    editText_amount.setText(weight_max + "");
                }
                if (value < weight_min) {
                    editText_amount.setText(weight_min + "");
                }
                // setText moves the cursor to the start, so it is put back at the end for
                // continued typing.
                editText_amount.setSelection(editText_amount.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView textView = (TextView)findViewById(R.id.tv_unit);
        textView.setText(weight_unit);

        String get_info = getIntent().getStringExtra("serving");
        String serving_people = "";
        if (!StringUtil.isNullOrEmpty(get_info)) {
            // The extra is expected in the form goBack writes: "<people text> - <number> <unit>".
            // Only the first two parts are read, and a value without the separator is ignored. The
            // weight part is read as its first number.
            if (get_info.contains(SEPARATE)) {
                // there are people and weight
                String[] info = get_info.split(SEPARATE);
                // People text is later matched exactly against the numbered entries built below.
                serving_people = info[0];

                // The float is written as text such as "340.0", and the watcher clamps it to the
                // current limits.
                editText_amount.setText(getServingWeight(info[1], weight_unit) + "");
            }
        }

        String[] people = getResources().getStringArray(R.array.people);
        /* add the num before unit */
        for (int i=0; i<people.length; i++) {
            // Entries become "1 <name>", "2 <name>" and so on, the same text goBack writes from
            // tv_people, so a returned value matches on re-entry.
            people[i] = (i+1) + " " + people[i];
        }
        // An empty or unmatched people string falls back to the first entry.
        setDefault(tv_people, picker_people, people, serving_people);
        tv_people.setOnClickListener(this);
    }

    /**
     * Get the weight value from the pass in string
     * @param string with weight prefix
     * @param unit unit to represent
     * @return the weight, or 0 if the string is null or empty
     */
    public static float getServingWeight(String string, String unit) {
        if (!StringUtil.isNullOrEmpty(string)) {
            // For example, with unit "g", "340 g" becomes "340" and returns 340.0. A value written
            // under the other unit ("12 oz" read with "g") gives its number, 12.0.
            String remove_unit = string.replace(" " + unit, "");
            float get_weight = StringUtil.getNumberString(remove_unit);
            return get_weight;
        }
        return 0f;
    }

    /**
     * Returns the first exact match, or 0 when there is none.
     */
    private int findPosition(String[] list, String string) {
        for (int j = 0; j < list.length; j++) {
            if (list[j].equals(string))
                return j;
        }
        return 0;
    }

    private void setDefault(TextView textView, NumberPicker picker, String[] list, String now_pick) {
        textView.setText(list[findPosition(list, now_pick)]);
        setPicker(picker, list, findPosition(list, now_pick));
    }

    private void setPicker(final NumberPicker numberPicker, final String[] data, int position) {
        numberPicker.setMinValue(0);                       // min value 0
        // Indices 0..length-1 map onto the displayed strings set next.
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(position);
        numberPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // opening the keyboard.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                int num_picker_id = picker.getId();
                // The listener is tied to this picker's id, so only the people picker updates
                // tv_people.
                if (num_picker_id ==  R.id.picker_people) {
                    tv_people.setText(data[newVal]);
                }
            }
        });

        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {
                // tv_people stays unclickable while the wheel moves, so a tap cannot expand or
                // collapse it mid-scroll.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (picker.getId() == R.id.picker_people) {
                        tv_people.setClickable(true);
                    }
                } else {
                    if (picker.getId() == R.id.picker_people) {
                        tv_people.setClickable(false);
                    }
                }
            }
        });

        // Posted so it runs after layout, when getHeight gives the real height; the picker is then
        // collapsed to zero height.
        numberPicker.post(new Runnable() {
            @Override
            public void run() {
                if (numberPicker.getId() == R.id.picker_people) {
                    picker_people_h = numberPicker.getHeight();
                }
                ViewGroup.LayoutParams params = numberPicker.getLayoutParams();
                params.height = 0;
                numberPicker.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_people) {
            // Any height below the measured one counts as collapsed, so it expands and rotates the
            // arrow to 90 degrees; otherwise both are reversed.
            if (picker_people.getHeight() < picker_people_h) {
                AnimationUtil.doValueRotate(this, imageView_p, 0f, 90f);
                AnimationUtil.doValueScale(this, picker_people, 0, picker_people_h);
            } else {
                AnimationUtil.doValueRotate(this, imageView_p, 90f, 0f);
                AnimationUtil.doValueScale(this, picker_people, picker_people_h, 0);
            }

        } else if (i == R.id.tv_left || i == R.id.btn_back) {
            goBack();

        }
    }

    private void goBack() {
        // An empty field becomes "0", which the watcher then raises to weight_min if that is above
        // zero.
        if ("".equals(editText_amount.getText().toString())) {
            editText_amount.setText("0");
        }
        // Result example: "2 <name> - 340 g", the form iniView splits on SEPARATE when the screen
        // is opened again.
        setResult(RESULT_OK, new Intent()
                .putExtra("serving", tv_people.getText().toString() + SEPARATE + editText_amount.getText().toString()
                        + " " + weight_unit));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        // False for every key, so the event is not marked as consumed here.
        return false;
    }
}
