package co.priveza.android.brewguide.anim;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.util.DisplayUtil;

/**
 * A row of three dots that light up one after another while something is loading. Nothing is
 * drawn until startAnimator is called, and again after stopAnimator; the view keeps its size
 * either way.
 */
public class DotsLoading extends View {

    private static final int DOT_COUNT = 3;
    private static final long CYCLE_MS = 1200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int activeColor;
    private final int defaultColor;
    private final int radius;
    private final int spacing;

    private ValueAnimator animator;
    /**
     * Index of the lit dot, or -1 while stopped.
     */
    private int activeDot = -1;

    public DotsLoading(Context context) {
        this(context, null);
    }

    public DotsLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        activeColor = getResources().getColor(R.color.dot_active, context.getTheme());
        defaultColor = getResources().getColor(R.color.dot_default, context.getTheme());
        radius = DisplayUtil.dip2px(context, 4);
        spacing = DisplayUtil.dip2px(context, 8);
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Shows the dots and starts cycling them; a second call while running changes nothing.
     */
    public void startAnimator() {
        if (isAnimating()) {
            return;
        }
        animator = ValueAnimator.ofInt(0, DOT_COUNT);
        animator.setDuration(CYCLE_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value reaches DOT_COUNT only at the very end of a cycle.
                int dot = Math.min((Integer) animation.getAnimatedValue(), DOT_COUNT - 1);
                if (dot != activeDot) {
                    activeDot = dot;
                    invalidate();
                }
            }
        });
        activeDot = 0;
        animator.start();
        invalidate();
    }

    /**
     * Stops the cycle and hides the dots.
     */
    public void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        activeDot = -1;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + DOT_COUNT * 2 * radius + (DOT_COUNT - 1) * spacing;
        int height = getPaddingTop() + getPaddingBottom() + 2 * radius;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (activeDot < 0) {
            return;
        }
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float rowWidth = DOT_COUNT * 2 * radius + (DOT_COUNT - 1) * spacing;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + radius;
        for (int i = 0; i < DOT_COUNT; i++) {
            paint.setColor(i == activeDot ? activeColor : defaultColor);
            canvas.drawCircle(x, cy, radius, paint);
            x += 2 * radius + spacing;
        }
    }
}
