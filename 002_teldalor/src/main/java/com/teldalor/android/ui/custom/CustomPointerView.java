/*
 * Draws a small filled circle and grows it into a thinning ring by animating the view's own scale.
 * One ObjectAnimator scales both axes from 0 to 8. Once setupRepeatingAnimation has registered
 * this view as its update listener, each frame turns the paint into a stroke whose width shrinks
 * as the scale grows. Callers set the colour, configure the loop, then start, pause and resume
 * through the small wrappers here.
 */
package com.teldalor.android.ui.custom;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class CustomPointerView extends View implements ValueAnimator.AnimatorUpdateListener {
    private Paint paint;
    private ObjectAnimator animator;

    public CustomPointerView(Context ctx) {
        super(ctx);
        initAnimation();
    }

    public CustomPointerView(Context ctx, @Nullable AttributeSet attributeSet) {
        super(ctx, attributeSet);
        initAnimation();
    }

    public CustomPointerView(Context ctx, @Nullable AttributeSet attributeSet, int style) {
        super(ctx, attributeSet, style);
        initAnimation();
    }

    private void initAnimation() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // The scale applies to the whole view around its pivot, so the 8 px circle drawn in onDraw
        // appears up to 64 px in radius at the end of each cycle.
        PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(SCALE_X, 0.0f, 8.0f);
        PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(SCALE_Y, 0.0f, 8.0f);
        animator = ObjectAnimator.ofPropertyValuesHolder(this, sx, sy);
    }

    public void setCircleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int availw = width - paddingLeft - paddingRight;
        int availh = height - paddingTop - paddingBottom;
        // Centre of the padded area. Integer division drops the half pixel on odd sizes, e.g.
        // width 21 with no padding gives cx 10.
        int cx = paddingLeft + (availw / 2);
        int cy = paddingTop + (availh / 2);
        float radius = 8.0f;
        canvas.drawCircle(cx, cy, radius, paint);
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        invalidate();
    }

    /**
     * getAnimatedValue returns the first holder's value, the X scale. At scale 0 the stroke is 8,
     * at 4 it is 4, and at 8 it is 0, which Paint draws as a hairline.
     */
    @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float scale = (float) valueAnimator.getAnimatedValue();
        setStrokeWidth(8.0f - scale);
    }

    /**
     * Until this runs, the animator plays once at its default duration and nothing changes the
     * stroke, so the circle stays filled.
     */
    public void setupRepeatingAnimation() {
        if(animator != null) {
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(1100);
            animator.addUpdateListener(this);
        }
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public boolean isPaused() {
        return animator != null && animator.isPaused();
    }

    public boolean isStarted() {
        return animator != null && animator.isStarted();
    }

    public void startAnimation() {
        if(animator != null) {
            animator.start();
        }
    }

    public void pauseAnimation() {
        if(animator != null) {
            animator.pause();
        }
    }

    public void resumeAnimation() {
        if(animator != null) {
            animator.resume();
        }
    }

    /**
     * Sets the wait before the first frame after start; the repeats of an infinite animator are
     * not delayed again.
     */
    public void setAnimationDelay(long delay) {
        if(animator != null) {
            animator.setStartDelay(delay);
        }
    }
}
