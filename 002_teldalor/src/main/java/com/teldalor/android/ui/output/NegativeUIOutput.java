/*
 * Wraps a shared NegativeUIView that highlights the target rect, blocks touches and takes tap
 * callbacks directly. bgType picks the props that view is fetched or created with.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.ui.custom.NegativeUIView;
import com.teldalor.android.utils.AccessibilityHelper;

public class NegativeUIOutput extends BaseOutput {

    private NegativeUIView negativeView;
    /**
     * Only BG_TYPE_DIM selects the default props. Every other value uses createProps(BG_TYPE_RADIAL).
     */
    private int bgType = NegativeUIView.HighlightProps.BG_TYPE_DIM;

    NegativeUIOutput() {
        findActivityContainer();
    }

    /**
     * bgType must be set before findActivityContainer runs, since the props are chosen there.
     * Field initialisers have already run after BaseOutput's constructor, so the default
     * constructor sees BG_TYPE_DIM.
     */
    NegativeUIOutput(int bgType) {
        this.bgType = bgType;
        findActivityContainer();
    }

    public NegativeUIView attachPointerView() {
        return negativeView;
    }

    /**
     * Props are passed to getOrCreate on every call, and addToContainer then moves the result into
     * the current activity container.
     */
    public void findActivityContainer() {
        if (bgType == NegativeUIView.HighlightProps.BG_TYPE_DIM) {
            negativeView = NegativeUIView.getOrCreate(NegativeUIView.getDefaultProps());
        } else {
            negativeView = NegativeUIView.getOrCreate(NegativeUIView.createProps(NegativeUIView.HighlightProps.BG_TYPE_RADIAL));
        }
        addToContainer(negativeView);
    }

    @Override
    public boolean consumesTouches() {
        return true;
    }

    @Override
    public void hide() {
        negativeView.hide();
    }

    @Override
    public void show() {
        negativeView.show();
    }

    @Override
    public void destroy() {
        detachView(negativeView);
    }

    @Override
    public void placeNear(Rect previous, Rect target) {
        negativeView.setHighlight(previous, target);
    }

    @Override
    public void placeNearWithAlign(Rect previous, Rect target, int align) {

    }

    /**
     * Taps go to the view's own listener rather than to a delegate on the given view.
     */
    @Override
    public void bindClickListener(final View view, AccessibilityHelper.ClickCallback clickCallback) {
        negativeView.setPointerViewClickListener(clickCallback);
    }

    @Override
    public boolean isDismissable() {
        return negativeView != null
                && negativeView.getProps() != null
                && negativeView.getProps().clickable;
    }


}
