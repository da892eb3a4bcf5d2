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
     * Animates the view's layout height from int1 to int2. The params are reassigned on every
     * frame so that each new height triggers a layout pass.
     */
    public static void doValueScale(final Context context,final View view,int int1,int int2){
        valueAnimator=ValueAnimator.ofInt(int1,int2);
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
     * Rotates the view from float1 to float2 degrees, using the same anim_duration resource as the
     * height animation.
     */
    public static void doValueRotate(final Context context,final View view,float float1,float float2){
        valueAnimator=ValueAnimator.ofFloat(float1,float2);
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
