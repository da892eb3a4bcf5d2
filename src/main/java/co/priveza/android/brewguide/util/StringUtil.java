package co.priveza.android.brewguide.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * An optional sign followed by digits with an optional fraction ("12", "-0.5", "12.") or by a
     * fraction alone (".5").
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)");

    /**
     * Only null and "" count as empty; a text of spaces does not.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * The first number in a typed text, as the weight and temperature bounds checks read it:
     * "93" gives 93, "-5" gives -5, "+5" gives 5, "12." gives 12 and ".5" gives 0.5. A text with no
     * number in it ("", "-", ".") gives 0.
     */
    public static float getNumberString(String string) {
        if (isNullOrEmpty(string)) {
            return 0;
        }
        Matcher matcher = NUMBER.matcher(string);
        if (matcher.find()) {
            return Float.parseFloat(matcher.group());
        }
        return 0;
    }

    /**
     * Keeps only the digits of the text, in order: "2 persons" gives "2", "12 people" gives "12".
     * A text without digits gives "".
     */
    public static String extractNumbersfromString(String string) {
        if (string == null) {
            return "";
        }
        return string.replaceAll("\\D", "");
    }
}
