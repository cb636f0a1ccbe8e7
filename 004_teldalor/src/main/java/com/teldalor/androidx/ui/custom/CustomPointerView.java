/*
 * Draws a small circle at the centre of its padded content area and animates it as a pulse. One
 * ObjectAnimator scales the view from 0 to 8 on both axes. The view listens to its own animator
 * and turns each animated value into a stroke width, switching the paint to stroke style. Callers
 * configure the animator before starting it, and can pause, resume or delay it through the wrapper
 * methods.
 */
package com.teldalor.androidx.ui.custom;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class CustomPointerView extends View implements ValueAnimator.AnimatorUpdateListener {

    private Paint paint;
    private ObjectAnimator animator;

    public CustomPointerView(Context context) {
        super(context);
        initialize();
    }

    public CustomPointerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomPointerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);

        //setting the animators to expand the circle
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 8);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 8);
        // The animator targets this view, so it changes the view's own scale properties and the
        // drawn circle grows with them.
        animator = ObjectAnimator.ofPropertyValuesHolder(this, pvhScaleX, pvhScaleY);
    }


    public void setCircleColor(int circleColor) {

        paint.setColor(circleColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int parentWidth = getWidth();
        int parentHeight = getHeight();

        int paddingStart = getPaddingLeft();
        int paddingEnd = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int contentWidth = (parentWidth - (paddingStart + paddingEnd));
        int contentHeight = (parentHeight - (paddingTop + paddingBottom));

        // The centre is computed in integer pixels. For example, width 100 with left padding 10
        // and right padding 20 gives content width 70 and x = 10 + 35 = 45. The radius stays 8 px
        // before scaling.
        canvas.drawCircle(paddingStart + contentWidth / 2, paddingTop + contentHeight / 2, 8f, paint);
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        invalidate();
    }

    public void configureAnimator() {
        if (animator != null) {
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(1200);
            // The animator repeats without end at 1200 ms per cycle, and this view is registered
            // as its update listener so the stroke width follows each frame.
            animator.addUpdateListener(this);
        }
    }


    public boolean isAnimatorRunning() {
        return animator != null && animator.isRunning();
    }

    public boolean isAnimatorPaused() {
        return animator != null && animator.isPaused();
    }

    public boolean isAnimatorStarted() {
        return animator != null && animator.isStarted();
    }

    public void startAnimator() {
        if (animator != null) {
            animator.start();
        }
    }

    public void pauseAnimator() {
        if (animator != null)
            animator.pause();
    }

    public void resumeAnimator() {
        if (animator != null) animator.resume();
    }


    public void setAnimationDelay(long delay) {
        if (animator != null)
            animator.setStartDelay(delay);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // With no argument, getAnimatedValue returns the first holder's value, the scale from 0 to
        // 8, so the stroke width falls from 8 to 0 as the circle grows. For example, scale 3 gives
        // width 5.
        setStrokeWidth(8f - (float) animation.getAnimatedValue());
    }
}
