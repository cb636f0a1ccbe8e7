/*
 * Background behind a tooltip that draws the parent's negative UI only when enabled and can report
 * touches outside the tooltip rectangle. With dismissOnOutsideClick off it declines every touch.
 * With it on, a touch outside toolTipPosition, or any touch when none is set, calls the listener
 * and is still declined. Touches inside go to the parent's handler.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TooltipNegativeUIBg extends NegativeUIView {
    /**
     * False by default, so onDraw draws nothing until this is set to true.
     */
    boolean negativeUI;
    boolean dismissOnOutsideClick = false;
    OnOutsideTooltipClickListener onOutsideTooltipClickListener;
    /**
     * Compared with getX and getY, which are relative to this view, so the rect must use this
     * view's coordinates.
     */
    Rect toolTipPosition;

    /**
     * Every constructor turns off the clickable highlight area.
     */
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

    public void setNegativeUI(boolean state) {
        negativeUI = state;
    }

    public void setDismissOnOutsideClick(boolean dismiss) {
        dismissOnOutsideClick = dismiss;
    }

    public void setOnOutsideTooltipClickListener(OnOutsideTooltipClickListener onOutsideTooltipClickListener) {
        this.onOutsideTooltipClickListener = onOutsideTooltipClickListener;
    }

    public void setToolTipPosition(Rect toolTipPosition) {
        this.toolTipPosition = toolTipPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (negativeUI) super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining ACTION_DOWN means the rest of that gesture isn't sent here, so the listener
        // runs once per outside press.
        if (dismissOnOutsideClick == false) return false;
        if (isInsideHighlight(event.getX(), event.getY())) {
            if (onOutsideTooltipClickListener != null)
                onOutsideTooltipClickListener.onOutsideTooltipClick();
            return false;
        }
        return super.onTouchEvent(event);
    }

    // True when the point lies outside the tooltip bounds, or no bounds are set.
    private boolean isInsideHighlight(float x, float y) {
        if (toolTipPosition == null) {
            return true;
        } else {
            // A point on an edge, such as x == left, is not outside and so goes to the parent.
            return x < toolTipPosition.left || x > toolTipPosition.right || y < toolTipPosition.top || y > toolTipPosition.bottom;
        }
    }

    public interface OnOutsideTooltipClickListener {
        void onOutsideTooltipClick();
    }
}
