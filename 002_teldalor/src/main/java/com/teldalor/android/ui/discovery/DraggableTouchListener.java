/*
 * Moves a floating view with the finger and tells a callback about drag states as the numbers 0 to
 * 3. ACTION_DOWN records the grab offset and starts a long-press timer. ACTION_MOVE marks a drag
 * after more than 5 pixels of vertical travel, and ACTION_UP chooses between a click, a snap back
 * and a slide to the dismiss target. When the dismiss feature is on the view moves on both axes
 * and the dismiss zone is checked; when it is off only Y follows the finger. setMaxX and setMaxY
 * must be called first, because the clamps read them.
 */
package com.teldalor.android.ui.discovery;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.teldalor.android.Jiny;
import com.teldalor.android.utils.AppUtils;

/**
 * Handles taps and drags on a floating view, with an optional dismiss zone.
 */
public class DraggableTouchListener implements View.OnTouchListener {

    private float dragOffsetY = 0;
    private float dragOffsetX = 0;
    /**
     * -1 means no gesture in progress; ACTION_MOVE skips drag detection while it holds.
     */
    private float downY = -1f;
    private float downX = -1f;
    private boolean dragged = false;
    private boolean longPressed = false;
    private boolean enabled = true;

    private int maxY;
    private int maxX;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DragCallback callback;

    /**
     * State values sent: 0 released in the dismiss zone, 1 moving over it, 2 released elsewhere or
     * tapped, 3 long-press drag outside the zone.
     */
    public interface DragCallback {
        /** Reports the current drag state */
        void onDragStateChanged(int state);

        /** Returns the Y position the view snaps to when released over the dismiss zone */
        float getTargetY();

        /** Returns the X position the view snaps to on release */
        float getTargetX();

        /** Returns true if the view is currently over the dismiss zone */
        boolean isInDismissZone();

        /** Called on release after the view was dragged */
        void onDragStart();
    }

    public DraggableTouchListener(DragCallback callback) {
        this.callback = callback;
    }

    /**
     * Posted on the main looper at each ACTION_DOWN and removed by resetDrag, so only a press held
     * past the system timeout sets the flag.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };


    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    /**
     * A zero duration makes the view jump; X is left untouched.
     */
    private void animateToY(View view, float targetY) {
        view.animate()
                .y(targetY)
                .setDuration(0)
                .start();
    }

    public void setMaxX(int maxX) {
        this.maxX = maxX;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false lets the touch pass through while disabled.
        if (!enabled) return false;

        boolean dismissEnabled = Jiny.getPreferences().hasFeature("jiny_dismiss");

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = view.getY();
                downX = view.getX();
                dragged = false;
                // Offsets between the view origin and the raw finger position keep the grab point
                // under the finger during the move.
                dragOffsetY = view.getY() - event.getRawY();
                dragOffsetX = view.getX() - event.getRawX();
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;

            case MotionEvent.ACTION_UP:
                if (longPressed || dragged) {
                    if (dragged) {
                        callback.onDragStart();

                        // Release over the dismiss zone slides the view to the callback's target
                        // and ends the gesture early.
                        if (dismissEnabled && callback.isInDismissZone()) {
                            callback.onDragStateChanged(0);
                            slideTo(view, callback.getTargetY(), callback.getTargetX());
                            resetDrag();
                            return true;
                        }
                    }
                    if (dismissEnabled) {
                        callback.onDragStateChanged(2);
                        float targetY = computeClampedY(view, event);

                          // Animates over 400 ms only if the view would end up away from where the
                          // press began.
                          if (event.getRawX() + dragOffsetX != downX || targetY != downY) {
                              animateToPosition(view, targetY, callback.getTargetX(), 400);
                          }
                    }
                } else {
                    // A plain tap with the dismiss feature on first snaps the view to the
                    // callback's X, then performs the click.
                    if (dismissEnabled) {
                        float targetY = computeClampedY(view, event);
                        slideTo(view, targetY, callback.getTargetX());
                    }
                    view.performClick();
                    callback.onDragStateChanged(2);
                }
                // Also cancels a pending long-press, so a later quick tap is not read as a long
                // press.
                resetDrag();
                return true;

            case MotionEvent.ACTION_MOVE:
                float moveY = event.getRawY();
                float currentY = moveY + dragOffsetY;

                // Vertical travel only: with the press at y=200, a move to 204 is not a drag, but
                // one to 206 is. Horizontal movement alone never sets dragged.
                if (downY != -1f && (currentY > downY + 5 || currentY < downY - 5)) {
                    dragged = true;
                }

                float animY = computeClampedY(view, event);

                if (dismissEnabled) {
                    if (callback.isInDismissZone()) {
                        callback.onDragStateChanged(1);
                    } else if (longPressed) {
                        callback.onDragStateChanged(3); // long-press drag
                    }
                    float animX = computeClampedX(view, event);
                    slideTo(view, animY, animX);
                } else {
                    animateToY(view, animY);
                }

                return true;

            case MotionEvent.ACTION_CANCEL:
                resetDrag();
                return false;

            default:
                return false;
        }
    }

    private float computeClampedY(View view, MotionEvent event) {
        float targetY = event.getRawY() + dragOffsetY;
        int padding = AppUtils.dpToPx(Jiny.getCurrentActivity(), 10);
        if (targetY <= padding) targetY = padding;
        // Keeps 10dp from the top and bottom. For example, with maxY 2000, a height of 150 and
        // 30px padding, Y stays in 30..1820. While maxY is 0, the second clamp pulls Y to
        // -height-padding.
        if (targetY >= maxY - view.getHeight() - padding) targetY = maxY - view.getHeight() - padding;
        return targetY;
    }

    private float computeClampedX(View view, MotionEvent event) {
        float targetX = event.getRawX() + dragOffsetX;
        Activity activity = Jiny.getCurrentActivity();
        int paddingX = AppUtils.dpToPx(activity, -10);
        // Past the left edge the view snaps to -10dp, and past the right edge to 10dp beyond it,
        // so it sits partly off-screen. For example, with maxX 1080, width 150 and 30px per 10dp,
        // X stays in -30..960.
        if (targetX <= 0) targetX = paddingX;
        int paddingMaxX = AppUtils.dpToPx(activity, 10);
        if (targetX >= maxX - view.getWidth()) targetX = maxX - view.getWidth() + paddingMaxX;
        return targetX;
    }

    private void resetDrag() {
        longPressed = false;
        dragged = false;
        downY = -1;
        downX = -1;
        handler.removeCallbacks(longPressRunnable);
    }

    private void slideTo(View view, float y, float x) {
        animateToPosition(view, y, x, 0);
    }

    /**
     * Moves both axes at once; a duration of 0 jumps straight to the spot.
     */
    private void animateToPosition(View view, float y, float x, int duration) {
        view.animate()
                .x(x)
                .y(y)
                .setDuration(duration)
                .start();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
