/*
 * Touch target sized and placed over a screen rectangle, which runs a one-shot listener when a
 * press starts inside that rectangle. setTouchBounds stores the rect and also sizes and positions
 * the view to it within a FrameLayout parent. onTouchEvent compares raw screen coordinates with
 * the stored rect on ACTION_DOWN only.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.accessibility.PointerClickUtils;

public class PointerOverlayView extends View {
    private PointerClickUtils.PointerClickListener pointerClickListener;
    /**
     * Empty until setTouchBounds, so no press counts as inside before then.
     */
    private Rect bounds = new Rect();

    public PointerOverlayView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates, so the bounds passed in must be in screen coordinates too.
        float x = event.getRawX();
        float y = event.getRawY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isInside(x, y) && pointerClickListener != null) {
                pointerClickListener.onAction();
                pointerClickListener = null;
            }
        }
        // The event still goes to View's default handling, whether or not the listener ran.
        return super.onTouchEvent(event);
    }

    public void setPointerViewClickListener(PointerClickUtils.PointerClickListener listener) {
        pointerClickListener = listener;
    }

    private boolean isInside(float x, float y) {
        // Strict comparisons, so a press exactly on an edge, such as x == bounds.left, counts as
        // outside.
        return x > bounds.left && x < bounds.right && y > bounds.top && y < bounds.bottom;
    }

    public void setTouchBounds(Rect bounds) {
        if(bounds == null) return;
        // Stored as passed, not copied. Later changes to that Rect move the hit area but not the
        // layout.
        this.bounds = bounds;
        // The view must already have FrameLayout.LayoutParams, so call this after adding it to a
        // FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = bounds.width();
        layoutParams.height = bounds.height();
        layoutParams.topMargin = bounds.top;
        layoutParams.leftMargin = bounds.left;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        setLayoutParams(layoutParams);
    }
}
