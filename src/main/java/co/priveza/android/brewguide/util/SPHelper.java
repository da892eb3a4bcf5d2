package co.priveza.android.brewguide.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same file AccountPreference uses.
 */
public class SPHelper {

    /**
     * Keys and labels written by SettingsFragment's unit sheets. The labels are stored as shown and
     * compared as they are by the screens that convert amounts and temperatures.
     */
    public static final String KEY_WEIGHING = "weighing";
    public static final String KEY_TEMPERATURE = "temperature";
    public static final String UNIT_GRAM = "Gram (g)";
    public static final String UNIT_OUNCE = "Ounce (oz)";
    public static final String UNIT_CELSIUS = "Celsius (\u00b0C)";
    public static final String UNIT_FAHRENHEIT = "Fahrenheit (\u00b0F)";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * False when the key was never saved.
     */
    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    /**
     * "Gram (g)" or "Ounce (oz)"; grams until a unit is chosen in the settings.
     */
    public static String getUnitsWeighing(Context context) {
        return getString(context, KEY_WEIGHING, UNIT_GRAM);
    }

    /**
     * "Celsius (°C)" or "Fahrenheit (°F)"; Celsius until a unit is chosen in the settings.
     */
    public static String getUnitsTemperature(Context context) {
        return getString(context, KEY_TEMPERATURE, UNIT_CELSIUS);
    }
}
