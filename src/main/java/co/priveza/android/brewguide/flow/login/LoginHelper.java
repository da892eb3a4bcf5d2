/*
 * Keeps a logged-in flag in SharedPreferences under one boolean key, and reads false until the
 * flag is first written.
 */
package co.priveza.android.brewguide.flow.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.priveza.communications.scaleService.gatt.Log;

public class LoginHelper {
    public static final String LOGIN_KEY = "BREWGUIDE_LOGGED_IN";

    public static boolean hasLoggedIn(Activity activity){
        // Activity.getPreferences is scoped to the calling activity's class, so the flag is seen
        // only by the activity class that wrote it.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(LOGIN_KEY, false);
    }

    public static void setLogInState(boolean isLogIn, Activity activity){
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LOGIN_KEY, isLogIn);
        editor.commit();

        Log.v("LoginHelper", "Logged in:"+isLogIn);
    }
}
