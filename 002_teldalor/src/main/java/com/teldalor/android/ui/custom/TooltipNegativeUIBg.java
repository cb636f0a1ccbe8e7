package com.teldalor.android.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This view is the background colour of the tooltip screen
 */
public class TooltipNegativeUIBg extends NegativeUIView {

    boolean negativeUI;

    boolean dismissOnOutsideClick = false;

    private TooltipNegativeUIBg(@NonNull Context context) {
        super(context, getDefaultProps());
        setShouldHighlightAreaBeClickable(false);
    }

    public TooltipNegativeUIBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShouldHighlightAreaBeClickable(false);
    }

    public TooltipNegativeUIBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShouldHighlightAreaBeClickable(false);
    }

    Rect toolTipPosition;

    /**
     * Called to check if the point is inside the tooltip area
     *
     * @param x - x co-ordinate
     * @param y - y co-ordinate
     * @return - true  if point is not inside the tooltip area
     */
    private boolean containsPoint(float x, float y) {
        // With no tooltip bounds set, every point counts as outside.
        if (toolTipPosition == null) {
            return true;
        }
        // The result is true when the point is outside the tooltip. Points exactly on an edge
        // count as inside.
        return x < toolTipPosition.left
                || x > toolTipPosition.right
                || y < toolTipPosition.top
                || y > toolTipPosition.bottom;
    }

    /**
     * Enable or disable the backdrop for tooltip
     *
     * @param negativeUI -- true to Enable Ui
     */
    public void setNegativeUI(boolean negativeUI) {
        this.negativeUI = negativeUI;
    }

    /**
     * Allow or disallow clicking on outer area for
     * dismissing the tooltip popup
     *
     * @param value - true to handle clicks outside the tooltip
     */
    public void setDismissOnOutsideClick(boolean value) {
        this.dismissOnOutsideClick = value;
    }

    public void setOnOutsideTooltipClickListener(OutsideClickListener outsideClickListener) {
        this.outsideClickListener = outsideClickListener;
    }

    public void setToolTipPosition(Rect toolTipPosition) {
        this.toolTipPosition = toolTipPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The backdrop is drawn only when negativeUI is set. Otherwise the view draws nothing but
        // still receives touches.
        if (negativeUI) {
            super.onDraw(canvas);
        }
    }

    // nullable reference
    OutsideClickListener outsideClickListener;

    public interface OutsideClickListener {
        void onOutsideClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed. Without dismissOnOutsideClick, touches go
        // to the views beneath.
        if(!dismissOnOutsideClick) {
            return false;
        }

        // For an outside touch the method returns false, so the view gets no further events of
        // that gesture. The listener therefore fires once per gesture, on ACTION_DOWN.
        if(containsPoint(event.getX(), event.getY())) {
            if(null != outsideClickListener) {
                outsideClickListener.onOutsideClick();
            }
            return false;
        }
        // Touches inside the tooltip bounds get NegativeUIView's normal handling.
        return super.onTouchEvent(event);
    }
}
