/*
 * Lets the user drag a view vertically, or in both directions when the dismiss feature is on, and
 * tells a tap apart from a drag or long press. ACTION_DOWN records the start position and the
 * finger-to-view offset, and schedules a long-press flag. ACTION_MOVE repositions the view within
 * clamped bounds and, with dismiss on, reports drag states through DragCallback. ACTION_UP either
 * snaps the view, settles it at the callback's X bound, or performs a click. The moved and
 * longPressed flags last for one gesture, and reset() clears them at its end.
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

public class DragTouchListener implements View.OnTouchListener {

    /**
     * Offsets from the finger's raw screen position to the view's position, fixed at ACTION_DOWN
     * so the view keeps the same grip point while dragged.
     */
    private float dragOffsetY = 0f;
    private float dragOffsetX = 0f;

    /**
     * -1 means no gesture is in progress; the move threshold is checked only while startY is set.
     */
    private float startY = -1;
    private float startX = -1;
    private boolean moved = false;
    private boolean longPressed = false;
    private DragCallback callback;
    private boolean enabled = true;
    /**
     * Bounds used by the clamps; they default to the display size and can be overridden.
     */
    private int maxWidth, maxHeight;

    // Long-press detection
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper after the system long-press timeout. reset() cancels it, so a
     * release before the timeout leaves longPressed false.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };

    public DragTouchListener(DragCallback callback) {
        this.callback = callback;
        maxWidth = AppUtils.getDisplayWidth();
        maxHeight = AppUtils.getDisplayHeight();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // touch handling can be disabled
        if (!enabled) {
            return false;
        }
        // Read on every event, so a change to the feature takes effect mid-gesture.
        boolean isDismissEnabled = Jiny.getPreferences().hasFeature("jiny_dismiss");
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = view.getY();
                startX = view.getX();
                moved = false;
                // Example: a view at y=300 with the finger at rawY=340 gives an offset of -40, so
                // moving the finger to 400 places the view at 360.
                dragOffsetY = view.getY() - event.getRawY();
                dragOffsetX = view.getX() - event.getRawX();
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;

            case MotionEvent.ACTION_MOVE:
                float currentY = event.getRawY() + dragOffsetY;

                // Only vertical travel of more than 5 px counts as a move, so a horizontal-only
                // drag is treated as a tap or long press on release.
                if (startY != -1 && (currentY > startY + 5 || currentY < startY - 5)) {
                    moved = true;
                }
                float clampedY = clampY(view, event);
                if (isDismissEnabled) {
                    // canSnap takes priority over the long-press state; states 1 and 3 are the
                    // only values sent during a move.
                    if (callback.canSnap()) {
                        callback.setDragState(1);
                    } else if (longPressed) {
                        callback.setDragState(3);
                    }
                    animateXY(view, clampedY, clampX(view, event));
                } else {
                    animateY(view, clampedY);// only moves along the Y axis
                }
                return true;

            case MotionEvent.ACTION_UP:
                boolean wasMoved = moved;
                // Three outcomes: a moved gesture that can snap jumps to the Y bound at the X
                // bound; any other move or long press settles at the X bound; a plain tap clicks.
                if (longPressed || wasMoved) {
                    if (wasMoved) {
                        callback.onDragEnd();
                        if (isDismissEnabled && callback.canSnap()) {
                            callback.setDragState(0);
                            animateXY(view, callback.minBoundY(), callback.maxBoundX());
                            reset();
                            return true;
                        }
                    }
                    if (isDismissEnabled) {
                        callback.setDragState(2);
                        // Animate to the clamped position if the icon was dropped away from where it started
                        float finalY = clampY(view, event);
                        // Compares the finger's would-be X and the clamped Y against the start
                        // position, and animates over 400 ms only if either differs.
                        if (event.getRawX() + dragOffsetX != startX || finalY != startY) {
                            animateXYDuration(view, finalY, callback.maxBoundX(), 400);
                        }
                    }
                } else {
                    if (isDismissEnabled) {
                        float finalYPosition = clampY(view, event);
                        animateXY(view, finalYPosition, callback.maxBoundX());//final y position of sdk symbol
                    }
                    // performClick delivers the tap as a normal click on the view.
                    view.performClick();
                    callback.setDragState(2);
                }

                reset();
                return true;

            // Cancel resets the flags and returns false, leaving the view where it was.
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }

        return false;
    }

    private float clampY(View view, MotionEvent event) {
        float currentY = event.getRawY() + dragOffsetY;
        // Uses a 10 dp margin. Example: with maxHeight 2000, a view 100 high and a 30 px margin, Y
        // is clamped to the range 30 to 1870.
        int boundToken = AppUtils.dpToPx(Jiny.getCurrentActivity(), 10);
        if (currentY <= boundToken) currentY = boundToken;
        if (currentY >= maxHeight - view.getHeight() - boundToken)
            currentY = maxHeight - view.getHeight() - boundToken;
        return currentY;

    }

    private float clampX(View view, MotionEvent event) {// keeps the icon within the screen width
        float currentX = event.getRawX() + dragOffsetX;
        Activity activity = Jiny.getCurrentActivity();
        int boundToken = AppUtils.dpToPx(activity, -10);// lets the icon move slightly past the left edge
        // At the left edge, any X at or below zero jumps to -10 dp rather than following the
        // finger. At the right edge, an X at or beyond maxWidth minus the view width becomes 10 dp
        // past that limit.
        if (currentX <= 0) currentX = boundToken;
        boundToken = AppUtils.dpToPx(activity, 10);
        if (currentX >= maxWidth - view.getWidth())
            currentX = maxWidth - view.getWidth() + boundToken;// lets the icon move slightly past the right edge
        return currentX;
    }

    /**
     * Also cancels a pending long-press runnable, so it cannot set the flag during the next
     * gesture.
     */
    private void reset() {
        longPressed = false;
        moved = false;
        startY = -1;
        startX = -1;
        handler.removeCallbacks(longPressRunnable);
    }

    private void animateY(View view, float y) {
        view.animate().y(y).setDuration(0L).start();//setting duration to zero for instant movement of icon
    }

    private void animateXY(View view, float finalYPosition, float finalXPosition) {
        animateXYDuration(view, finalYPosition, finalXPosition, 0);//setting duration to zero for instant movement of icon
    }

    private void animateXYDuration(View view, float currentY, float currentX, int duration) {
        view.animate().x(currentX).y(currentY).setDuration(duration).start();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public interface DragCallback {
        void onDragEnd();

        boolean canSnap();

        void setDragState(int state);

        float maxBoundX();

        float minBoundY();
    }
}
