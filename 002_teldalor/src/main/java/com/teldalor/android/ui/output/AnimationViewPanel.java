/*
 * Wraps a shared animated view as an output that can be placed over a target rectangle, shown and
 * hidden. The constructor takes the view from CustomAnimationView.getInstance, starts it with
 * pointers hidden and adds it to the container. show and hide act only when the view's visibility
 * differs from the request, so repeated calls do nothing. placeNear sizes the view to 85 dp and
 * centres it on the target, and destroy pauses the view and detaches it.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.teldalor.android.ui.custom.CustomAnimationView;
import com.teldalor.android.utils.AppUtils;

public class AnimationViewPanel extends BaseOutput {
    public static int sizeLarge = 100, sizeSmall = 40;

    private CustomAnimationView animationView;

    AnimationViewPanel() {
        super();
        // The view is attached during construction, so show, hide and placeNear always have a view
        // to work on.
        attachPointerView();
    }

    public void attachPointerView() {
        animationView = CustomAnimationView.getInstance();
        animationView.applyThemeAndStart();
        animationView.setPointersHidden(true);

        addToContainer(animationView);
    }

    @Override
    public void hide() {
        if (animationView.isVisible()) {
            animationView.setVisibility(View.GONE);
            animationView.hideAndPause();
        }
    }

    @Override
    public void show() {

        if (!animationView.isVisible()) {
            ViewParent viewParent = animationView.getParent();
            // Clipping is turned off on a FrameLayout parent so the animation can draw past its
            // own bounds and the parent's padding. Other parent types are left as they are.
            if(viewParent instanceof FrameLayout) {
                FrameLayout view = (FrameLayout) viewParent;
                view.setClipChildren(false);
                view.setClipToPadding(false);
            }
            animationView.setVisibility(View.VISIBLE);
            animationView.show();
        }
    }

    @Override
    public void destroy() {
        animationView.hideAndPause();
        detachView(animationView);
    }

    @Override
    public void placeNear(Rect previous, Rect target) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animationView.getLayoutParams();
        // Without layout params the call returns and the view keeps its current position.
        if (layoutParams == null) return;
        layoutParams.width = layoutParams.height = AppUtils.dpToPx(getContext(), 85);
        // Example at density 3: 85 dp is 255 px and half is 127, so a target centred at (300, 500)
        // gives a top margin of 373 and a left margin of 173, centring the square on the target.
        layoutParams.topMargin = target.centerY() - (layoutParams.height / 2);
        layoutParams.leftMargin = target.centerX() - (layoutParams.width / 2);
        // TOP | START makes the margins count from the parent's top and start edges.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        animationView.setLayoutParams(layoutParams);
    }

    @Override
    public void placeNearWithAlign(Rect previous, Rect target, int align) {

    }
}
