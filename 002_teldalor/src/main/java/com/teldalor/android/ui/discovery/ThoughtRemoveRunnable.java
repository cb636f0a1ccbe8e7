/*
 * Removes one finished thought bubble from the container. It is posted so the removal runs after
 * that bubble's animation callback has returned.
 */
package com.teldalor.android.ui.discovery;

class ThoughtRemoveRunnable implements Runnable {
    final ThoughtAnimationListener listener;

    ThoughtRemoveRunnable(ThoughtAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.layout.thoughtBubbleContainer.removeView(listener.childView);
    }
}
