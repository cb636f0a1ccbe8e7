/*
 * Lets the user drag the layout's child straight down and reports a pull when the child is let go
 * far enough. Touch events go through ViewDragHelper, whose callback pins the child horizontally
 * and stops it going above the top. On release, the callback either calls the PullActionListener
 * or settles the child back to the top, and computeScroll drives that settle frame by frame.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DraggableLayout extends FrameLayout {
    private ViewDragHelper dragHelper;
    private int minFlingVelocity;

    @Nullable
    private PullActionListener pullListener;

    public DraggableLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public DraggableLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraggableLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // A sensitivity of 1/8 multiplies the helper's touch slop by 8, so a finger must travel
        // further before a drag starts. minFlingVelocity is in pixels per second, the unit
        // ViewDragHelper uses for release velocities.
        dragHelper = ViewDragHelper.create(this, 1f / 8f, new DragCallback());
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setPullActionListener(@Nullable PullActionListener pullActionListener) {
        this.pullListener = pullActionListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragHelper.shouldInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Returning true keeps this layout as the target for the rest of the gesture, so the
        // helper sees every move and the release.
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling advances the settle started by settleCapturedViewAt. The invalidate
        // posted each frame calls computeScroll again until it returns false.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public interface PullActionListener {
        void onPullAction();
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child can be captured, whatever the child or pointer.
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0; // don't drag in the horizontal dimension
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(0, top); // don't drag above the top
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return 0; // don't capture horizontal dragging
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero vertical range lets the helper intercept vertical drags that start over
            // clickable child views.
            return getHeight(); // capture the whole height vertical dragging
        }

        @Override
        public void onViewReleased(View releasedChild, float xVelocity, float yVelocity) {
            // a fast fling needs a shorter pull to trigger the action
            int thresholdPoint = yVelocity > minFlingVelocity ?
                    getHeight() / 6 : getHeight() / 3;
            // The child's top after the drag is compared with the threshold. Example with height
            // 1200: a release faster than the minimum fling needs 200 px, a slower one 400 px.
            // When the pull triggers, the child stays where it was released, and a null listener
            // leaves it there too.
            if (releasedChild.getTop() > thresholdPoint) {
                if (pullListener != null) {
                    pullListener.onPullAction();
                }
            } else { // reset the layout to be at top of the parent
                dragHelper.settleCapturedViewAt(0, 0);
                invalidate();
            }
        }
    }
}
