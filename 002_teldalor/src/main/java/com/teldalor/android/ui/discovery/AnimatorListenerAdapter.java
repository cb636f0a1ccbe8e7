/*
 * Abstract base for animator listeners that gives empty bodies for the start, cancel and repeat
 * callbacks, so a subclass only has to implement onAnimationEnd.
 */
package com.teldalor.android.ui.discovery;

import android.animation.Animator;

/**
 * A simple adapter for {@link Animator.AnimatorListener}.
 */
public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(final Animator animator) {
        // No-op
    }

    @Override
    public void onAnimationCancel(final Animator animator) {
        // No-op
    }

    @Override
    public void onAnimationRepeat(final Animator animator) {
        // No-op
    }
}
