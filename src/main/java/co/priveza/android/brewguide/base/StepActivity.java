/*
 * Base activity that turns saved unit preferences into weight and temperature bounds and offers
 * helpers for EditText input. setWeightTempTextWatcher clamps typed numbers to those bounds
 * through checkInput, and setTextWatcher restricts where ")" and ":" may appear. getDuration and
 * getDurationString convert between "m:ss" text and seconds. Subclasses must let onCreate run
 * before attaching the weight or temperature watcher, because the bounds are filled in there.
 */
package co.priveza.android.brewguide.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.AddBrewActivity;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;

public class StepActivity extends BasicActivity {

    protected AddBrewActivity.Mode currentMode = AddBrewActivity.Mode.ADD;
    /**
     * onCreate overwrites these defaults with localized unit strings, each given a leading space
     * so it can be appended to a number.
     */
    protected String TIME_UNIT = " sec";
    protected String TIME_UNIT_MIN = " min";

    /**
     * Bounds read by checkInput; onCreate chooses them from the saved unit preference.
     */
    protected int weight_min;
    protected int weight_max;
    protected int temp_min;
    protected int temp_max;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TIME_UNIT = " " + getResources().getString(R.string.step_time_unit_sec);
        TIME_UNIT_MIN = " " + getResources().getString(R.string.step_time_unit_min);

        // The mode extra must name a Mode constant or valueOf throws IllegalArgumentException;
        // without it currentMode stays ADD.
        if (!StringUtil.isNullOrEmpty(getIntent().getStringExtra("mode"))) {
            currentMode = AddBrewActivity.Mode.valueOf(getIntent().getStringExtra("mode"));
        }

        // The preference must match this exact string; any other value falls back to gram bounds.
        if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            weight_min = getResources().getInteger(R.integer.weight_min_oz);
            weight_max = getResources().getInteger(R.integer.weight_max_oz);
        } else {
            weight_min = getResources().getInteger(R.integer.weight_min_g);
            weight_max = getResources().getInteger(R.integer.weight_max_g);
        }

        // Same exact-match rule: any value other than this one selects the Celsius bounds.
        if (SPHelper.getUnitsTemperature(this).equals("Fahrenheit (\u00b0F)")) {
            temp_min = getResources().getInteger(R.integer.temp_min_f);
            temp_max = getResources().getInteger(R.integer.temp_max_f);
        } else {
            temp_min = getResources().getInteger(R.integer.temp_min_c);
            temp_max = getResources().getInteger(R.integer.temp_max_c);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideKeyboard();
    }

    /**
     * type selects the bounds: "w" for weight, "t" for temperature; any other value skips
     * clamping.
     */
    protected void setWeightTempTextWatcher(final String type, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String string = s.toString();
                // Each setText runs this watcher again with the new text, so the shortened text
                // also gets checked.
                if (string.startsWith("+")) {
                    editText.setText(string.substring(1));
                }
                // Trims the last character of a negative whole number with leading zeros, e.g.
                // "-00" becomes "-0"; text containing "." is left alone.
                if (string.startsWith("-") && string.length() > 1 && !string.substring(1).contains(".") && string.substring(1).startsWith("00")) {
                    editText.setText(string.substring(0, string.length() - 1));
                }

                // Clamps using the text as it was before the edits above, then moves the cursor to
                // the end because setText moves it back to the start.
                checkInput(type, editText, string);
                editText.setSelection(editText.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void checkInput(String type, EditText editText, String string) {
        switch (type) {
            case "w":
                // Out-of-range input is replaced with the bound, e.g. with bounds 10 to 100, "150"
                // becomes "100" and "5" becomes "10"; the new text passes through the watcher
                // again and stays unchanged.
                float weightInput = StringUtil.getNumberString(string);

                if (weightInput > weight_max) {
                    editText.setText("" + weight_max);
                }
                if (weightInput < weight_min) {
                    editText.setText("" + weight_min);
                }
                break;
            case "t":
                float tempInput = StringUtil.getNumberString(string);

                if (tempInput > temp_max) {
                    editText.setText("" + temp_max);
                }
                if (tempInput < temp_min) {
                    editText.setText("" + temp_min);
                }
                break;
        }
    }

    /**
     * Lets ")" appear only right after ":" and lets only ")" follow ":"; e.g. "a)" becomes "a",
     * "a:b" becomes "a:", "a:)" is kept and a lone ")" is cleared.
     */
    protected void setTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String string = s.toString();
                if (string.length() == 1 && string.equals(")")) {
                    editText.setText("");
                }
                if (string.length() > 1 && string.substring(string.length() - 1).equals(")") && !string.substring(string.length() - 2, string.length() - 1).equals(":")) {
                    editText.setText(string.substring(0, string.length() - 1));
                }
                if (string.length() >= 2 && string.substring(string.length() - 2, string.length() - 1).equals(":") && !string.substring(string.length() - 1).equals(")")) {
                    editText.setText(string.substring(0, string.length() - 1));
                }

                editText.setSelection(editText.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Parses "m:ss" into seconds, e.g. "2:05" gives 120 + 5 = 125; text without ":" has no second
     * element, and non-numeric parts make parseInt throw NumberFormatException.
     */
    protected int getDuration(String string) {
        int time = 0;
        String[] durationArray = string.split(":");

        // A zero or negative minute part adds nothing.
        if (Integer.parseInt(durationArray[0]) > 0) {
            time = time + (Integer.parseInt(durationArray[0]) * 60);
        }

        // Drops one leading zero, so "05" is parsed as "5"; a lone "0" is kept.
        if (durationArray[1].startsWith("0") && durationArray[1].length() > 1) {
            durationArray[1] = durationArray[1].substring(1);
        }

        time = time + Integer.parseInt(durationArray[1]);

        return time;
    }

    /**
     * Reverses getDuration: 125 gives 2 min and 5 sec, padded to "2:05"; minutes are not padded,
     * so 600 gives "10:00".
     */
    protected String getDurationString(int durationSec) {
        int min = durationSec / 60;
        int sec = durationSec % 60;
        if (sec < 10) {
            return min + ":0" + sec;
        } else {
            return min + ":" + sec;
        }
    }
}
