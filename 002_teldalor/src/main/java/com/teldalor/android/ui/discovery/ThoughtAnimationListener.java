package com.teldalor.android.ui.discovery;

import android.view.View;
import android.view.animation.Animation;

class ThoughtAnimationListener extends AnimationListenerAdapter {
    final DiscoveryLayout layout;
    final int index;
    final DiscoveryLayout.AnimationCallback callback;
    final View childView;
    final int lastIndex;

    ThoughtAnimationListener(DiscoveryLayout layout, int index, DiscoveryLayout.AnimationCallback animationCallback, View childView) {
        this.layout = layout;
        this.index = index;
        this.callback = animationCallback;
        this.childView = childView;
        // Read while the listeners are made, before any finished bubble is removed.
        this.lastIndex = layout.thoughtBubbleContainer.getChildCount() - 1;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The callback fires from the last bubble, which starts leaving last and so finishes last.
        if (index == lastIndex && callback != null) {
            callback.onFinished();
            layout.hideThoughts();
        }
        childView.setVisibility(View.INVISIBLE);
        // Removal is posted rather than done here, because this callback can run while the
        // container is drawing.
        layout.thoughtBubbleContainer.post(new ThoughtRemoveRunnable(this));
    }
}
