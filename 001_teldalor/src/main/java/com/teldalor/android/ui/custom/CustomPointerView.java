/*
 * Draws one small circle and pulses it by animating the view's own scale from 0 to 8 on both axes.
 * Each animation frame turns the current scale into a stroke width, so the dot becomes a ring that
 * thins as it grows. The owner sets the colour, calls configureLooping, and then starts, pauses or
 * resumes the pulse.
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

public class CustomPointerView extends View implements ValueAnimator.AnimatorUpdateListener
{
    private Paint circlePaint;
    private ObjectAnimator pulseAnimator;

    public CustomPointerView(Context context) {
        super(context);
        init();
    }

    public CustomPointerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomPointerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The animator targets this view's SCALE_X and SCALE_Y together, so scaling happens about the
     * view's pivot, by default its centre, while onDraw keeps drawing the same 8 px radius.
     */
    private void init() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 8f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 8f);

        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvhX, pvhY);
    }

    public void setCircleColor(int circleColor) {
        circlePaint.setColor(circleColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int availableWidth = width - (paddingLeft + paddingRight);
        int availableHeight = height - (paddingTop + paddingBottom);
        int centerX = paddingLeft + availableWidth / 2;
        int centerY = paddingTop + availableHeight / 2;

        // The radius is a fixed 8 px in view coordinates, so at the end scale of 8 it covers 64 px
        // on screen. Until the first animation frame, the paint keeps its default fill style and
        // draws a solid dot.
        canvas.drawCircle(centerX, centerY, 8f, circlePaint);
    }

    public void setStrokeWidth(float width) {
        circlePaint.setStrokeWidth(width);
        // Once this is called the paint stays in stroke style, so the circle is drawn as a ring
        // from then on.
        circlePaint.setStyle(Paint.Style.STROKE);
        invalidate();
    }

    /**
     * Sets an infinite repeat and a 1200 ms cycle. Each call adds this view as an update listener
     * again, so calling it twice runs onAnimationUpdate twice per frame.
     */
    public void configureLooping() {
        if (pulseAnimator == null) return;
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.setDuration(1200);
        pulseAnimator.addUpdateListener(this);
    }

    public boolean isAnimating() {
        return (pulseAnimator != null && pulseAnimator.isRunning());
    }

    public boolean isPaused() {
        return (pulseAnimator != null && pulseAnimator.isPaused());
    }

    public boolean isStarted() {
        return (pulseAnimator != null && pulseAnimator.isStarted());
    }

    public void startPulse() {
        if (pulseAnimator != null)
            pulseAnimator.start();
    }

    public void pausePulse() {
        if (pulseAnimator != null)
            pulseAnimator.pause();
    }

    public void resumePulse() {
        if (pulseAnimator != null)
            pulseAnimator.resume();
    }

    public void setAnimationDelay(long delay) {
        if (pulseAnimator != null)
            pulseAnimator.setStartDelay(delay);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // getAnimatedValue returns the first holder's value, the X scale, which here equals the Y
        // scale. The stroke width is 8 minus the scale: a scale of 2 gives width 6, and at scale 8
        // the width reaches 0.
        float scale = (Float) animation.getAnimatedValue();
        float strokeWidth = 8f - scale;
        setStrokeWidth(strokeWidth);
    }
}
