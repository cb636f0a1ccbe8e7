/*
 * A touch handler that drags a view with the finger and tells a callback how the gesture ends.
 * ACTION_DOWN records the start position and the finger-to-view offset and schedules a long-press
 * flag. ACTION_MOVE moves the view vertically only, or on both axes with numeric state updates
 * when the "jiny_dismiss" flag is on. ACTION_UP chooses between dismiss, settle and tap, using the
 * callback's canDismiss and target values. reset clears the gesture state after each up or cancel.
 */
package com.teldalor.android.ui.discovery;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.teldalor.android.SdkCore;
import com.teldalor.android.m.PlaybackSession;
import com.teldalor.android.q.SystemTime;

public class DragTouchListener implements View.OnTouchListener {

    private float offsetY = 0;
    private float offsetX = 0;
    /**
     * -1 means no gesture is in progress; the move threshold check is skipped until a down sets
     * it.
     */
    private float startY = -1;
    private float startX = -1;
    private boolean moved = false;
    private boolean longPressed = false;
    private DragCallback callback;
    private boolean enabled = true;
    private int maxY = 0, maxX = 0;

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // When disabled, the event is not consumed, so the view's other handlers receive it.
        if (!enabled) {
            return false;
        }
        boolean dismissEnabled = PlaybackSession.getInstance().isFlagEnabled("jiny_dismiss");
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = view.getY();
                startX = view.getX();
                moved = false;
                // These offsets keep the grip point fixed on the view: later positions are the raw
                // touch plus the offset, so the view does not jump to the finger.
                offsetY = view.getY() - event.getRawY();
                offsetX = view.getX() - event.getRawX();

                // Posted on the main looper after the system long-press timeout. reset removes it,
                // so longPressed is set only when the finger is held past that timeout.
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float touchedY = event.getRawY() + offsetY;
                // Counts as a drag only once the finger moves more than 5 px vertically from the
                // start.
                if (startY != -1 && (touchedY > (startY + 5) || touchedY < (startY - 5))) {
                    moved = true;
                }
                float targetY = computeY(view, event);
                // With dismiss on, state 1 is sent while canDismiss holds, or state 3 after a long
                // press, and the view follows on both axes; with dismiss off only y changes.
                if (dismissEnabled) {
                    if (callback.canDismiss()) {
                        callback.setState(1);
                    } else if (longPressed)
                        callback.setState(3);

                    moveTo(view, targetY, computeX(view, event));
                } else
                    moveToY(view, targetY);
                return true;
            case MotionEvent.ACTION_UP:
                if (longPressed || moved) {
                    if (moved) {
                        callback.onDragMove();
                        // A drag released while canDismiss holds snaps the view to the callback's
                        // targets with state 0 and skips the settle step below.
                        if (dismissEnabled && callback.canDismiss()) {
                            callback.setState(0);
                            moveTo(view, callback.getTargetY(), callback.getTargetX());
                            reset();
                            return true;
                        }
                    }
                    if (dismissEnabled) {
                        callback.setState(2);
                        float targetPosY = computeY(view, event); // compute y ignoring x
                        // Settles over 400 ms to the clamped y and the callback's target x, and
                        // only when the release point differs from the start.
                        if (((event.getRawX() + offsetX) != startX) || (targetPosY != startY)) {
                            animateTo(view, targetPosY, callback.getTargetX(), 400);
                        }
                    }
                } else {
                    // A plain tap: with dismiss on, the view first snaps to the callback's target
                    // x, then the click is performed and state 2 is sent.
                    if (dismissEnabled) {
                        moveTo(view, computeY(view, event), callback.getTargetX());
                    }
                    view.performClick();
                    callback.setState(2);
                }

                reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;
        }

        return false;
    }

    private void reset() {
        longPressed = false;
        moved = false;
        startY = -1;
        startX = -1;
        handler.removeCallbacks(longPressRunnable);
    }

    /**
     * Clamps y between padding and maxY minus the view height minus padding, with padding 10 dp.
     * For example, maxY 2000, height 200 and 10 dp = 30 px give a range of 30 to 1770.
     */
    private float computeY(View view, MotionEvent event) {
        // Move the region
        float newY = event.getRawY() + offsetY;
        // Regions beyond top, limit to top offset + 10
        int padding = SystemTime.dpToPx(SdkCore.getInstance().getLifecycleTracker().getCurrentActivity(), 10);
        if (newY <= padding) {
            newY = padding;
        }
        // Regions beyond the end of the screen, limit to bottom offset - padding
        if (newY >= (maxY - view.getHeight() - padding)) {
            newY = (maxY - view.getHeight() - padding);
        }
        return newY;
    }

    /**
     * Lets the view hang 10 dp past each side: any x at or left of 0 becomes -10 dp, and any x at
     * or beyond maxX minus the width becomes that limit plus 10 dp.
     */
    private float computeX(View view, MotionEvent event) {
        float newX = event.getRawX() + offsetX;
        Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
        // Regions beyond left region
        int padding = SystemTime.dpToPx(activity, -10);
        if (newX <= 0) {
            newX = padding;
        }
        // Regions beyond the right edge of the screen, limit to right offset + padding
        padding = SystemTime.dpToPx(activity, 10);
        if (newX >= (maxX - view.getWidth())) {
            newX = maxX - view.getWidth() + padding;
        }
        return newX;
    }

    private void moveTo(View view, float x, float y) {
        animateTo(view, x, y, 0);
    }

    private void moveToY(View view, float y) {
        view.animate().y(y)
                .setDuration(0)
                .start();
    }

    /**
     * The first float sets the view's y and the second sets its x, which matches callers that pass
     * y then x; a duration of 0 applies the move at once.
     */
    private void animateTo(View view, float x, float y, int duration) {
        view.animate().x(y).y(x)
                .setDuration(duration)
                .start();
    }

    public void setMaxX(int maxX) {
        this.maxX = maxX;
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };

    /**
     * The bounds default to the screen size; setMaxX and setMaxY replace them.
     */
    public DragTouchListener(DragCallback callback) {
        this.callback = callback;
        maxY = SystemTime.getScreenHeight();
        maxX = SystemTime.getScreenWidth();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public interface DragCallback {
        boolean canDismiss();

        void setState(int state);

        /**
         * Get target Y the dragged view should reach when dismissed
         */
        float getTargetY();

        /**
         * Get target X the dragged view should reach when released
         */
        float getTargetX();

        void onDragMove();
    }
}
