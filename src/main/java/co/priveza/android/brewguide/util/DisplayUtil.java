package co.priveza.android.brewguide.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * Density-independent pixels to pixels for the context's screen, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
