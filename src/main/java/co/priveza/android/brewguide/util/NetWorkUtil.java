/*
 * Reports whether an active network exists and is marked available; having no active network
 * counts as unavailable.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetWorkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return mgr.getActiveNetworkInfo() != null ? mgr.getActiveNetworkInfo().isAvailable()
                : false;
    }
}
