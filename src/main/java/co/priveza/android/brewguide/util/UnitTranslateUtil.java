package co.priveza.android.brewguide.util;

/**
 * Brews are stored in grams and degrees Celsius; these convert for the chosen display units.
 * Ounces are rounded to two decimals, grams and degrees to one, so the results can be shown as
 * they are.
 */
public class UnitTranslateUtil {

    private static final double GRAMS_PER_OUNCE = 28.349523125;

    public static double gramToOunce(double gram) {
        return round(gram / GRAMS_PER_OUNCE, 100);
    }

    public static double ounceToGram(double ounce) {
        return round(ounce * GRAMS_PER_OUNCE, 10);
    }

    public static double celsiusToFahrenheit(double celsius) {
        return round(celsius * 9 / 5 + 32, 10);
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return round((fahrenheit - 32) * 5 / 9, 10);
    }

    private static double round(double value, int scale) {
        return Math.round(value * scale) / (double) scale;
    }
}
