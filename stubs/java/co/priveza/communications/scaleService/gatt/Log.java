/*
 * Stand-in for the Log wrapper of the scale library (co.priveza.communications, not served here):
 * forwards each message to android.util.Log under the same tag and level.
 */
package co.priveza.communications.scaleService.gatt;

public class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
