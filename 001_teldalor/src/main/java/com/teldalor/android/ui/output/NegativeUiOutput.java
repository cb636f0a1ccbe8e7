/*
 * Highlights a target through a NegativeUIView built from one of two prop sets, chosen by style
 * when the view is created.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.ui.custom.NegativeUIView;
import com.teldalor.android.accessibility.PointerClickUtils;

/**
 * Negative UI (Highlight) output type
 */
public class NegativeUiOutput extends OutputBase {

    private NegativeUIView view;
    /**
     * Read by initView: 3 selects the default props and any other value selects createProps(2), so
     * only 3 and not-3 differ.
     */
    private int style = 3;

    NegativeUiOutput() {
        initView();
    }

    NegativeUiOutput(int style) {
        // Set before initView because initView reads it to choose the props.
        this.style = style;
        initView();
    }

    public NegativeUIView getNegativeView() {
        return view;
    }

    public void initView() {
        if (style == 3) {
            view = NegativeUIView.getInstance(NegativeUIView.getDefaultProps());
        } else {
            view = NegativeUIView.getInstance(NegativeUIView.createProps(2));
        }

        attachView(view);
    }

    @Override
    public boolean isNegative() {
        return true;
    }

    @Override
    public void hide() {
        view.hide();
    }

    @Override
    public void show() {
        view.show();
    }

    @Override
    public void remove() {
        detachView(view);
    }

    @Override
    public void layoutPointer(Rect parentBounds, Rect target) {
        view.setHighlightRects(parentBounds, target);
    }

    @Override
    public void layoutPointerAt(Rect parentBounds, Rect target, int position) {
        // no op
    }

    @Override
    public void attachClickListener(View targetView, PointerClickUtils.PointerClickListener listener) {
        // The listener goes on the highlight view itself; targetView is ignored.
        view.setPointerViewClickListener(listener);
    }

    @Override
    public boolean isBlocking() {
        // Blocking only when the view has props and their blocking flag is set.
        return view != null && view.getProps()!=null && view.getProps().blocking;
    }
}
