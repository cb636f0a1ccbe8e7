package com.teldalor.android.ui.discovery;

import android.view.animation.Animation;

/**
 * A simple adapter class for {@link Animation.AnimationListener}.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    /**
     * Subclasses implement only onAnimationEnd; start and repeat callbacks are ignored.
     */
    @Override
    public void onAnimationStart(final Animation animation) {
        // No-op
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        // No-op
    }
}
