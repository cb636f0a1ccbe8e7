/*
 * Centers a shared RipplePointerView on a target as a 100 dp square and hides, shows or removes
 * it, skipping each action while the view is null.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.teldalor.android.ui.custom.RipplePointerView;
import com.teldalor.android.util.DisplayUtils;

/**
 * Finger Ripple (V2) pointer view
 */
public class FingerRippleV2Output extends OutputBase {

    /**
     * Set in initView from RipplePointerView.getInstance() and attached to the activity's root
     * frame.
     */
    private RipplePointerView pointerView;

    public FingerRippleV2Output() {
        initView();
    }

    public void initView() {
        pointerView = RipplePointerView.getInstance();
        attachView(pointerView);
    }

    @Override
    public void hide() {
        if (null != pointerView) {
            pointerView.hide();
        }

    }

    @Override
    public void show() {
        if (null != pointerView) {
            pointerView.show();
        }
    }

    @Override
    public void remove() {
        if (null != pointerView) {
            pointerView.hide();
            detachView(pointerView);
        }
    }

    @Override
    public void layoutPointer(Rect parentBounds, Rect target) {
        int width = DisplayUtils.dpToPx(getContext(), 100);
        // New params are built on each call, so earlier margins never carry over. At density 2 a
        // target (100, 200, 300, 400) has center (200, 300) and a 200 px square, giving leftMargin
        // 100 and topMargin 200.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, width);
        flp.gravity = Gravity.TOP | Gravity.LEFT;
        int center_x = (target.left + target.right) / 2;
        int center_y = (target.top + target.bottom) / 2;
        flp.leftMargin = center_x - width / 2;
        flp.topMargin = center_y - width / 2;
        if (null != pointerView) {
            pointerView.setLayoutParams(flp);
        }
    }

    @Override
    public void layoutPointerAt(Rect parentBounds, Rect target, int position) {
        //do nothing
    }
}
