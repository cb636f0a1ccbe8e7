/*
 * Highlights a target through an ActionPointerView, reporting itself as negative and as blocking
 * only when the view's props say so.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.ui.custom.ActionPointerView;
import com.teldalor.android.accessibility.PointerClickUtils;

/**
 * Negative UI (Highlight) with Action view
 */
public class NegativeUiActionOutput extends OutputBase {

    private ActionPointerView actionView;

    NegativeUiActionOutput() {
        initView();
    }

    public void initView() {
        actionView = ActionPointerView.getInstance();
        attachView(actionView);
    }

    @Override
    public boolean isNegative() {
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
    public void remove() {
        detachView(actionView);
    }

    @Override
    public void layoutPointer(Rect parentBounds, Rect target) {
        // Both rectangles go to the view, which draws the highlight itself; no layout params are
        // set here.
        actionView.setHighlightRects(parentBounds, target);
    }

    @Override
    public void layoutPointerAt(Rect parentBounds, Rect target, int position) {
        // no op
    }

    public ActionPointerView getActionView() {
        return actionView;
    }

    @Override
    public boolean isBlocking() {
        // False when the view or its props are missing; otherwise the value of props.blocking.
        return actionView != null && actionView.getProps()!=null && actionView.getProps().blocking;
    }

    /**
     * Unlike the base version, the listener goes on the action view, and targetView is ignored.
     */
    @Override
    public void attachClickListener(View targetView, PointerClickUtils.PointerClickListener listener) {
        actionView.setPointerViewClickListener(listener);
    }
}
