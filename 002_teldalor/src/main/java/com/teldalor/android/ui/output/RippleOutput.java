/*
 * Combines the ripple from AnimationViewPanel with a FingerOutput hand and drives both together
 * through show, hide, place and destroy.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;

import com.teldalor.android.utils.AppUtils;

public class RippleOutput extends AnimationViewPanel {

    private FingerOutput fingerOutput;

    RippleOutput() {
    }

    /**
     * Creates a new FingerOutput on each call and then hides both. hide, show and destroy use
     * fingerOutput, so this method must run before them.
     */
    @Override
    public void attachPointerView() {
        super.attachPointerView();

        //Attach finger view too
        fingerOutput = new FingerOutput();
        hide();
    }

    @Override
    public void hide() {
        super.hide();
        fingerOutput.hide();
    }

    @Override
    public void show() {
        super.show();
        fingerOutput.show();
    }

    /**
     * The hand rect is a square half the hand side across, starting a quarter side left of the
     * centre. A side of 120 and a centre of (540, 960) give 510, 960, 570, 1020.
     */
    @Override
    public void placeNear(Rect previous, Rect target) {
        super.placeNear(previous, target);

        Rect handRect = new Rect();
        int handSide = AppUtils.dpToPx(getContext(), sizeSmall);
        handRect.left = target.centerX() - handSide / 4;
        handRect.top = target.centerY();
        handRect.right = handRect.left + handSide / 2;
        handRect.bottom = handRect.top + handSide / 2;
        fingerOutput.placeAt(handRect, OutputLocation.Left);
    }

    @Override
    public void destroy() {
        super.destroy();
        fingerOutput.destroy();
    }

    @Override
    public boolean isDismissable() {
        return true;
    }
}
