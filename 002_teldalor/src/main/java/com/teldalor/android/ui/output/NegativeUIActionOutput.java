/*
 * Wraps a shared DiscoveryHandView that highlights a target rect, blocks touches and takes tap
 * callbacks directly. Whether it can be dismissed follows the clickable flag in its props.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.ui.custom.DiscoveryHandView;
import com.teldalor.android.utils.AccessibilityHelper;

public class NegativeUIActionOutput extends BaseOutput {

    private DiscoveryHandView actionView;

    /**
     * Calls this class's findActivityContainer, which fetches the shared view and moves it into
     * the current container.
     */
    NegativeUIActionOutput() {
        findActivityContainer();
    }

    public void findActivityContainer() {
        actionView = DiscoveryHandView.getInstance();
        addToContainer(actionView);
    }

    @Override
    public boolean consumesTouches() {
        return true;
    }

    @Override
    public void hide() {
        actionView.hide();
    }

    @Override
    public void show() {
        actionView.show();
    }

    @Override
    public void destroy() {
        detachView(actionView);
    }

    @Override
    public void placeNear(Rect previous, Rect target) {
        actionView.setHighlight(previous, target);
    }

    @Override
    public void placeNearWithAlign(Rect previous, Rect target, int align) {

    }

    /**
     * Returns the view without attaching anything.
     */
    public DiscoveryHandView attachPointerView() {
        return actionView;
    }

    @Override
    public boolean isDismissable() {
        // A null view or null props count as not dismissable.
        return actionView != null
                && actionView.getProps() != null
                && actionView.getProps().clickable;
    }


    /**
     * Sends taps to the highlight view's own listener, instead of installing a delegate on the
     * given view as BaseOutput does.
     */
    @Override
    public void bindClickListener(final View view, AccessibilityHelper.ClickCallback clickCallback) {
        actionView.setPointerViewClickListener(clickCallback);
    }

}
