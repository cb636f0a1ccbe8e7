/*
 * Shows a shared ripple layout as a 100dp square centred on the target. show and hide only toggle
 * the ripple, and destroy hides it before taking it off the screen.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.teldalor.android.ui.custom.FingerRippleAVDLayout;
import com.teldalor.android.utils.AppUtils;

public class FingerRippleV2Output extends BaseOutput {

    private FingerRippleAVDLayout layout;

    public FingerRippleV2Output() {
        attachPointerView();
    }

    /**
     * addToContainer detaches the shared instance from any earlier parent before adding it to the
     * current activity's container.
     */
    public void attachPointerView() {
        layout = FingerRippleAVDLayout.getInstance();
        addToContainer(layout);
    }

    @Override
    public void hide() {
        if (layout != null) {
            layout.hideRipple();
        }
    }

    @Override
    public void show() {
        if (layout != null) {
            layout.showRipple();
        }
    }

    @Override
    public void destroy() {
        if (layout != null) {
            layout.hideRipple();
            detachView(layout);
        }
    }

    @Override
    public void placeNear(Rect previous, Rect target) {

        // Only the target rect sets the position. The 100dp square is centred on it: with target
        // 200..400 and size 300px, leftMargin = 300 - 150 = 150.
        int sizePx = AppUtils.dpToPx(getContext(), 100);

        // Each call builds fresh params, so any size or margins set by addToContainer are
        // replaced. Gravity LEFT|TOP makes the margins absolute offsets.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.leftMargin = (target.left + target.right) / 2 - (sizePx / 2);
        lp.topMargin = (target.top + target.bottom) / 2 - (sizePx / 2);

        if (layout != null) {
            layout.setLayoutParams(lp);
        }
    }

    @Override
    public void placeNearWithAlign(Rect previous, Rect target, int align) {
    }
}
