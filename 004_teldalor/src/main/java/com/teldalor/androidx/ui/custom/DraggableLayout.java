/*
 * Lets the user drag its children straight down and reports a long enough pull to a listener. A
 * ViewDragHelper receives both intercepted and direct touch events. The callback pins the
 * horizontal position to 0 and keeps the top at 0 or lower. On release it either calls the
 * PullActionListener or slides the child back to the top, and computeScroll advances that settle
 * animation frame by frame.
 */
package com.teldalor.androidx.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;

public class DraggableLayout extends FrameLayout {
    private ViewDragHelper dragHelper;
    private int minFlingVelocity;
    @Nullable
    private PullActionListener pullActionListener;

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
        // .125f is the helper's touch sensitivity. The minimum fling velocity is used on release
        // to lower the distance needed to count as a pull.
        dragHelper = ViewDragHelper.create(this, .125f, new DragCallback());
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setPullActionListener(@Nullable PullActionListener pullActionListener) {
        this.pullActionListener = pullActionListener;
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
        dragHelper.processTouchEvent(event);
        // Returning true keeps this layout receiving the rest of the gesture, so the helper sees
        // move and up events even when no child consumed the down event.
        return true;
    }


    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public interface PullActionListener {
        void onPullAction();
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child can be captured, with no check on which view or pointer started the drag.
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

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A release faster than the fling threshold needs only a sixth of the height, a slower
            // one a third. For example, with height 1200, a fling counts once the child's top is
            // past 200 px and a slow drag once it is past 400 px.
            int yFraction = yvel > minFlingVelocity ? getHeight() / 6 : getHeight() / 3;
            if (releasedChild.getTop() > yFraction) {
                if (pullActionListener != null) {
                    pullActionListener.onPullAction();
                }
            } else {
                dragHelper.settleCapturedViewAt(0, 0);
                invalidate();
            }
        }
    }
}
