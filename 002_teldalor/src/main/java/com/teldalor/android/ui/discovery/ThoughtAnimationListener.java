package com.teldalor.android.ui.discovery;

import android.view.View;
import android.view.animation.Animation;

class ThoughtAnimationListener extends AnimationListenerAdapter {
    final DiscoveryLayout layout;
    final int index;
    final DiscoveryLayout.AnimationCallback callback;
    final View childView;

    ThoughtAnimationListener(DiscoveryLayout layout, int index, DiscoveryLayout.AnimationCallback animationCallback, View childView) {
        this.layout = layout;
        this.index = index;
        this.callback = animationCallback;
        this.childView = childView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // index is compared with the live child count, which shrinks as finished bubbles are
        // removed; the callback fires from the bubble whose index matches the last child at that
        // moment.
        if (index == layout.thoughtBubbleContainer.getChildCount() - 1 && callback != null) {
            callback.onFinished();
            layout.hideThoughts();
        }
        childView.setVisibility(View.INVISIBLE);
        // Removal is posted rather than done here, because this callback can run while the
        // container is drawing.
        layout.thoughtBubbleContainer.post(new ThoughtRemoveRunnable(this));
    }
}
