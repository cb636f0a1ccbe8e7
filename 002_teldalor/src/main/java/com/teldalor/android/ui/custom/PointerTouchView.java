package com.teldalor.android.ui.custom;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.utils.AccessibilityHelper;

/**
 * Pointer touch view which forwards touches inside the pointer area to the click listener
 */
public class PointerTouchView extends View {

    private AccessibilityHelper.ClickCallback listener;

    private Rect touchArea = new Rect();

    public PointerTouchView(Context context) {
        super(context);
    }

    /**
     * Checks if given co-ordinates are found within the pointer view
     *
     * @param x the x-coordinate of the point to test
     * @param y the y-coordinate of the point to test
     *
     * @return true if the coordinate is found within the pointer view; false otherwise
     */
    private boolean isInsideArea(float x, float y) {
        // touchArea is compared with raw screen coordinates, but setTouchArea also uses it as
        // margins inside the parent. The two agree only when the parent starts at the screen
        // origin. Points on an edge count as outside.
        return x > touchArea.left &&
                x < touchArea.right &&
                y > touchArea.top &&
                y < touchArea.bottom;
    }

    /**
     * Triggers the touch listener if motion is detected inside the pointer view
     *
     * @param event - motion event
     *
     * @return the result of the default touch handling
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are relative to the screen, not to this view.
        float eventX = event.getRawX();
        float eventY = event.getRawY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // check whether event is inside the touchArea
            if (isInsideArea(eventX, eventY)) {
                if (null != listener) {
                    // The listener is cleared after firing, so it fires at most once per
                    // setPointerViewClickListener call.
                    listener.onPointerClicked();
                    listener = null;
                }
            }
        }

        // The touch always goes on to the default View handling, whether or not the listener
        // fired.
        return super.onTouchEvent(event);
    }

    /**
     * Called to store the Pointer click listener for handling
     *
     * @param listener - the click listener of the target pointing view
     */
    public void setPointerViewClickListener(AccessibilityHelper.ClickCallback listener) {
        this.listener = listener;
    }

    /**
     * Called to set the touch area of the pointer view
     *
     * @param rect the touch area of the pointer view
     */
    public void setTouchArea(Rect rect) {
        if (null == rect) {
            return;
        }
        // The rect is stored by reference. Later changes to the caller's rect move the hit area
        // but not the layout.
        touchArea = rect;
        // Resize the view
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        // set the relative margins
        layoutParams.topMargin = rect.top;
        layoutParams.leftMargin = rect.left;

        // START|TOP makes the margins measure from the parent's top-left corner.
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        setLayoutParams(layoutParams);
    }
}
