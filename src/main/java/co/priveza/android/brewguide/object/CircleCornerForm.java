package co.priveza.android.brewguide.object;

import android.graphics.Bitmap;

import co.priveza.android.brewguide.util.BitmapUtil;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a loaded image, with a radius of a twentieth
 * of its shorter side so thumbnails of any size look alike.
 */
public class CircleCornerForm implements Transformation {

    private static final int RADIUS_DIVISOR = 20;

    @Override
    public Bitmap transform(Bitmap source) {
        int radius = Math.min(source.getWidth(), source.getHeight()) / RADIUS_DIVISOR;
        Bitmap result = BitmapUtil.getRoundedCornerBitmap(source, radius);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "CircleCornerForm(radius=1/" + RADIUS_DIVISOR + ")";
    }
}
