/*
 * Turns the icon's shadow back on when ReturnIconCallback's slide-back animation ends.
 */
package com.teldalor.android.ui.discovery;

import android.animation.Animator;

class IconReturnAnimatorListener extends AnimatorListenerAdapter {
    final ReturnIconCallback callback;

    IconReturnAnimatorListener(ReturnIconCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        callback.layout.setIconHighlighted(true);
    }
}
