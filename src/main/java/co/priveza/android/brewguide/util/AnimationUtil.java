package co.priveza.android.brewguide.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.priveza.android.brewguide.R;

public class AnimationUtil {

    /**
     * Holds only the most recently started animator. Starting a new animation does not cancel the
     * one before it.
     */
    private static ValueAnimator valueAnimator;

    /**
     * Animates the view's layout height from fromHeight to toHeight. The params are reassigned on
     * every frame so that each new height triggers a layout pass.
     */
    public static void doValueScale(final Context context,final View view,int fromHeight,int toHeight){
        valueAnimator=ValueAnimator.ofInt(fromHeight,toHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params= view.getLayoutParams();
                params.height=(Integer)animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        valueAnimator.setDuration(context.getResources().getInteger(R.integer.anim_duration));
        valueAnimator.start();
    }

    /**
     * Rotates the view from fromDegrees to toDegrees, using the same anim_duration resource as the
     * height animation.
     */
    public static void doValueRotate(final Context context,final View view,float fromDegrees,float toDegrees){
        valueAnimator=ValueAnimator.ofFloat(fromDegrees,toDegrees);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setRotation((Float)animation.getAnimatedValue());
            }
        });
        valueAnimator.setDuration(context.getResources().getInteger(R.integer.anim_duration));
        valueAnimator.start();
    }
}
