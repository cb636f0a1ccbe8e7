/*
 * Gives empty start and repeat callbacks, so a subclass of Animation.AnimationListener only has to
 * implement onAnimationEnd.
 */
package com.teldalor.android.ui.discovery;

import android.view.animation.Animation;

public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
