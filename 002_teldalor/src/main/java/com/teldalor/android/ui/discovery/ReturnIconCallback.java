/*
 * Runs after the last thought bubble leaves during suppressDiscovery. It lifts suppression, hides
 * the hand and ripple, animates the icon's translation back to zero over 200 ms, and lowers the
 * bubble container by slideDistance.
 */
package com.teldalor.android.ui.discovery;

import android.animation.ObjectAnimator;
import android.view.View;

class ReturnIconCallback implements DiscoveryLayout.AnimationCallback {
    final DiscoveryLayout layout;

    ReturnIconCallback(DiscoveryLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onFinished() {
        layout.suppressed = false;
        layout.hideHand();
        ObjectAnimator animator = ObjectAnimator.ofFloat(layout.iconView, View.TRANSLATION_Y, 0f);
        animator.addListener(new IconReturnAnimatorListener(this));
        animator.setDuration(200);
        animator.start();
        layout.thoughtBubbleContainer.setY(layout.thoughtBubbleContainer.getY() + DiscoveryLayout.slideDistance);
        layout.hideRipple();
    }
}
