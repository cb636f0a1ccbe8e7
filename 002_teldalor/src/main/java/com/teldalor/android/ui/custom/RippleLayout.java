package com.teldalor.android.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The ripple around the discovery icon: a FrameLayout of RippleView circles, one per ripple, that
 * grow from the centre to the edge of this layout while they fade out. The circles start one after
 * another, spread evenly over one cycle, and repeat until the layout is hidden or detached.
 */
public class RippleLayout extends FrameLayout {

    /**
     * One grow-and-fade cycle of a single circle, in ms.
     */
    private static final int RIPPLE_DURATION = 1600;

    /**
     * Alpha of a circle at the start of its cycle; it fades to 0 by the end.
     */
    private static final float RIPPLE_START_ALPHA = 0.8f;

    private int rippleCount = 1;
    private List<Integer> rippleColors = new ArrayList<>();
    private final List<RippleView> rippleViews = new ArrayList<>();
    private AnimatorSet animatorSet;
    private boolean rippling = false;

    public RippleLayout(Context context) {
        super(context);
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes effect on the next startRipple.
     */
    public void setRippleCount(int rippleCount) {
        this.rippleCount = rippleCount;
    }

    /**
     * One color per ripple, in start order; the list must hold at least rippleCount entries.
     * Takes effect on the next startRipple.
     */
    public void setRippleColors(List<Integer> rippleColors) {
        this.rippleColors = rippleColors;
    }

    /**
     * Replaces any running ripple with rippleCount new circles. The end radius is half the
     * smaller side of this layout, so before the first layout pass the circles only wait:
     * onSizeChanged starts them once the size is known.
     */
    public void startRipple() {
        cancelAnimators();
        for (RippleView rippleView : rippleViews) {
            removeView(rippleView);
        }
        rippleViews.clear();
        for (int i = 0; i < rippleCount; i++) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(rippleColors.get(i));
            RippleView rippleView = new RippleView(getContext(), paint);
            rippleView.setAlpha(0);
            addView(rippleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            rippleViews.add(rippleView);
        }
        rippling = true;
        startAnimators();
    }

    private void startAnimators() {
        cancelAnimators();
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        if (maxRadius <= 0 || rippleViews.isEmpty()) {
            return;
        }
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < rippleViews.size(); i++) {
            RippleView rippleView = rippleViews.get(i);
            // The delay only offsets the first start; with equal durations the circles then stay
            // evenly spread. Two ripples start half a cycle apart.
            long delay = (long) i * RIPPLE_DURATION / rippleViews.size();
            // "radius" drives RippleView.setRadius, which redraws the circle.
            ObjectAnimator radius = ObjectAnimator.ofFloat(rippleView, "radius", 0f, maxRadius);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(rippleView, View.ALPHA, RIPPLE_START_ALPHA, 0f);
            for (ObjectAnimator animator : new ObjectAnimator[]{radius, alpha}) {
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setDuration(RIPPLE_DURATION);
                animator.setStartDelay(delay);
                animators.add(animator);
            }
        }
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    private void cancelAnimators() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The end radius depends on the size, so a started ripple restarts with the new one.
        if (rippling) {
            startAnimators();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding this layout ends the loop; showing it again needs a new startRipple.
        if (changedView == this && visibility != VISIBLE) {
            rippling = false;
            cancelAnimators();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        rippling = false;
        cancelAnimators();
        super.onDetachedFromWindow();
    }
}
