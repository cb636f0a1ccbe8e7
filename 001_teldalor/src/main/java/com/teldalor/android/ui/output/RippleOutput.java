/*
 * Combines the centered custom animation with a small hand placed just below the target's center,
 * and drives both together for hide, show, layout and removal.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;

import com.teldalor.android.util.DisplayUtils;

/**
 * Ripple view. aka tap
 */
public class RippleOutput extends CustomAnimationOutput {

    private FingerOutput finger;

    /**
     * Empty because the superclass constructor calls initView, which dispatches here; finger has
     * no initializer, so its assignment survives.
     */
    RippleOutput() {

    }

    @Override
    public void initView() {
        super.initView();
        finger = new FingerOutput();
        hide();
    }

    @Override
    public void hide() {
        super.hide();
        finger.hide();
    }

    @Override
    public void show() {
        super.show();
        finger.show();
    }

    @Override
    public void layoutPointer(Rect parentBounds, Rect target) {
        super.layoutPointer(parentBounds, target);
        Rect fingerTarget = new Rect();
        int eachSize = DisplayUtils.dpToPx(getContext(), CustomAnimationOutput.marginPx);
        // A box eachSize/2 wide starting eachSize/4 left of center; with Left, layoutAt puts the
        // hand 7 dp left of it and 2 dp above center.
        fingerTarget.left = target.centerX()-eachSize/4;
        fingerTarget.top = target.centerY();
        fingerTarget.right = fingerTarget.left+eachSize/2;
        fingerTarget.bottom = fingerTarget.top+eachSize/2;
        finger.layoutAt(fingerTarget, OutputLocation.Left);
    }

    @Override
    public void remove() {
        super.remove();
        finger.remove();
    }

    @Override
    public boolean isBlocking() {
        return true;
    }
}
