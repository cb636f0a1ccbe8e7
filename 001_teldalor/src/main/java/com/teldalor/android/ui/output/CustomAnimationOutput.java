/*
 * Centers a shared CustomAnimationView over a target at a fixed pixel size and hides, shows or
 * detaches it on request; it also holds size constants that FingerOutput and RippleOutput read.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.ui.custom.CustomAnimationView;

/**
 * Custom animation pointer view
 */
public class CustomAnimationOutput extends OutputBase {

    /**
     * Static and mutable, so a change affects every instance. animationWidth and animationHeight
     * are used as pixels, while marginPx and swipeSizePx are passed through dpToPx by other
     * outputs.
     */
    public static int animationWidth = 200;
    public static int animationHeight = 200;
    public static int marginPx = 40;
    public static int swipeSizePx = 100;

    private CustomAnimationView animationView;

    CustomAnimationOutput() {
        initView();
    }

    public void initView() {
        animationView = CustomAnimationView.getInstance();
        animationView.applyThemeAndStart();
        animationView.setPointersHidden(true);
        attachView(animationView);
    }

    @Override
    public void hide() {
        animationView.setVisibility(View.GONE);
        animationView.hideAndPause();
    }

    @Override
    public void show() {
        animationView.setVisibility(View.VISIBLE);
        animationView.show();
    }

    @Override
    public void remove() {
        detachView(animationView);
    }

    @Override
    public void layoutPointer(Rect parentBounds, Rect target) {
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) animationView.getLayoutParams();
        if (flp == null) return;
        flp.width = animationWidth;
        flp.height = animationHeight;

        // Puts the box's center on the target's center, so a center of (540, 960) gives top 860
        // and left 440 with the 200 px defaults.
        flp.topMargin = target.centerY() - animationHeight / 2;
        flp.leftMargin = target.centerX() - animationWidth / 2;

        flp.gravity = Gravity.TOP | Gravity.START;
        animationView.setLayoutParams(flp);
    }

    @Override
    public void layoutPointerAt(Rect parentBounds, Rect target, int position) {
        // no op
    }
}
