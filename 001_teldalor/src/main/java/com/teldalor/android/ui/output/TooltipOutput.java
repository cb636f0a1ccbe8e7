/*
 * Wraps a TooltipView: it attaches the view hidden, places it at a target, fills it from
 * TooltipInfo and reports whether it is negative.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;

import com.teldalor.android.data.models.tooltip.TooltipInfo;
import com.teldalor.android.ui.custom.NegativeUIView;
import com.teldalor.android.ui.tooltip.TooltipView;

/**
 * Tooltip pointer view
 */
public class TooltipOutput extends OutputBase {

    private TooltipView tooltipView;
    private boolean negative;
    /**
     * BG_TYPE_DIM is the default bgType; PointerFactory passes BG_TYPE_RADIAL for the light background variant.
     */
    private int bgType = NegativeUIView.HighlightProps.BG_TYPE_DIM;

    TooltipOutput(boolean negative) {
        // Fields are set before initView because initView passes negative and bgType to the
        // TooltipView.
        this.negative = negative;
        initView();
    }

    TooltipOutput(boolean negative, int bgType) {
        this.negative = negative;
        this.bgType = bgType;
        initView();
    }

    public void initView() {
        tooltipView = new TooltipView(negative, bgType);
        attachView(tooltipView.getView());
        hide();
    }

    @Override
    public boolean isNegative() {
        return negative;
    }

    @Override
    public void hide() {
        tooltipView.hide();
    }

    @Override
    public void show() {
        tooltipView.show();
    }

    @Override
    public void layoutPointer(Rect parentBounds, Rect target) {
        // Placement is left to TooltipView.showAt, given only the target.
        tooltipView.showAt(target);
    }

    @Override
    public void layoutPointerAt(Rect parentBounds, Rect target, int position) {
        // no op
    }

    @Override
    public void remove() {
        // Only detaches the view from its parent; the TooltipView object is kept and still
        // returned by getTooltipView.
        detachView(tooltipView.getView());
    }

    public void setTooltipData(TooltipInfo tooltipData) {
        // Changes the content only, not the position or visibility.
        tooltipView.setContent(tooltipData);
    }

    public TooltipView getTooltipView() {
        return tooltipView;
    }
}
