/*
 * Lets a child be pulled straight down and reports a pull that goes far enough. ViewDragHelper
 * receives the touch stream from onInterceptTouchEvent and onTouchEvent, and DragCallback keeps
 * the child at the left edge and never above the top. On release, a child dragged past the
 * threshold triggers the PullActionListener and stays where it was dropped. Otherwise the child is
 * animated back to the origin, and computeScroll advances each frame of that settle.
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
    @Nullable private PullActionListener pullActionListener;

    public DraggableLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public DraggableLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraggableLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        /**
         * Accepts every child, so whichever child is under the finger can be dragged.
         */
        @Override
        public boolean tryCaptureView(View capturedChild, int activePointerId) {
            return true;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(0, top);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return 0;
        }

        /**
         * A nonzero range lets the helper start a vertical drag even when the touch begins on a
         * clickable child.
         */
        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        /**
         * A fast downward fling needs less distance. With a height of 1200, a fling passes once
         * the top is beyond 200, while a slow release needs beyond 400.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int settleToY;
            if (yvel > minFlingVelocity) {
                settleToY = getHeight() / 6;
            } else {
                settleToY = getHeight() / 3;
            }
            if (releasedChild.getTop() > settleToY) {
                if(pullActionListener != null) {
                    pullActionListener.onPullReleased();
                }
            } else {
                // invalidate leads to the first computeScroll, which then keeps the settle
                // running.
                dragHelper.settleCapturedViewAt(0, 0);
                invalidate();
            }
        }
    }

    private void init(Context context) {
        // A sensitivity of 0.125 multiplies the touch slop by eight, so short movements stay with
        // the children instead of starting a drag.
        dragHelper = ViewDragHelper.create(this, 0.125f, new DragCallback());
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public interface PullActionListener {
        void onPullReleased();
    }

    public void setPullActionListener(@Nullable PullActionListener pullActionListener) {
        this.pullActionListener = pullActionListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final boolean shouldIntercept = dragHelper.shouldInterceptTouchEvent(ev);
        return shouldIntercept || super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns true so this layout keeps receiving the rest of any gesture it is handed, which the
     * helper needs in order to track the drag.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling moves the child one step and reports whether the settle is still
        // running; posting another invalidation asks for the next frame until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
