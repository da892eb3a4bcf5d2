package co.priveza.android.brewguide.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the app's screens. It keeps the screen width for layouts sized from it and hides the
 * soft keyboard on request.
 */
public class BasicActivity extends AppCompatActivity {

    /**
     * Width of the screen in pixels, read in onCreate.
     */
    protected int screen_w;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screen_w = displayMetrics.widthPixels;
    }

    /**
     * Hides the soft keyboard of this window, whichever view has the focus.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
