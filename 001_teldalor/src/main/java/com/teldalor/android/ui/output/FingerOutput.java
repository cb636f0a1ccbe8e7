/*
 * Draws a hand pointer over a target and, when a swipe config is set, places and animates it to
 * show a swipe from one side. Each swipe branch picks between two modes. When the
 * avd_swipe_animation feature is on and DisplayUtils.isAvdUnsupported() is false, a side-specific
 * drawable plays its own animation; otherwise the plain hand drawable is moved by view animations
 * built from the config's animation list. setSwipeConfig must run before show for show to start
 * any animation, and stopAnimation can clear the config again.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.animation.Animation2;
import com.teldalor.android.data.models.animation.AnimationSet2;
import com.teldalor.android.ui.custom.HandPointerView;
import com.teldalor.android.util.DisplayUtils;

import java.util.List;

/**
 * Finger pointer view
 */
public class FingerOutput extends OutputBase {

    private HandPointerView handView;

    /**
     * Swipe settings read by layoutPointer, startAnimation and setSwipeConfig; null means a plain
     * pointer with no animation.
     */
    private AnimationSet2 swipeConfig;

    FingerOutput() {
        initView();
    }

    public void initView() {
        handView = HandPointerView.getInstance();
        handView.setDrawable(R.drawable.ic_jiny_hand);
        attachView(handView);
        hide();
    }

    @Override
    public void hide() {
        // The visibility checks in hide and show mean repeated calls neither stop nor restart the
        // animation a second time.
        if (handView.isPointerVisible()) {
            handView.hidePointer();
            stopAnimation();
        }
    }

    @Override
    public void show() {
        if (!handView.isPointerVisible()) {
            handView.showPointer();
            startAnimation();

        }
    }

    @Override
    public void remove() {
        stopAnimation();
        detachView(handView);
    }

    @Override
    public boolean isBlocking() {
        return true;
    }


    @Override
    public void layoutPointer(Rect parentBounds, Rect target) {
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) handView.getLayoutParams();
        if (flp == null) return;
        // The default size is a square of CustomAnimationOutput.marginPx dp. The first margins
        // center the hand using the size currently in the params, before the resize at the end.
        int newH = DisplayUtils.dpToPx(getContext(), CustomAnimationOutput.marginPx);
        int newW = newH;
        flp.topMargin = target.centerY() - flp.height / 2;
        flp.leftMargin = target.centerX() - flp.width / 2;
        if (swipeConfig != null) {
            // With a swipe config, the margins restart at the target's center and then shift by
            // side. In the fallback mode offsetOther is a sixth of the screen width and offsetXy
            // is half the current width: a 1080 px screen and a 120 px width give 180 and 60, so a
            // LEFT start at center (500, 800) yields leftMargin 260 and topMargin 740.
            int screenWidth = DisplayUtils.getScreenWidth();
            final int offsetXy = (flp.width / 2);
            final int offsetOther = screenWidth / 6;
            // measure(0, 0) is an unspecified spec with no size, so the view reports its own
            // wanted size for the side-drawable branches below.
            handView.measure(0, 0);
            flp.leftMargin = target.centerX();
            flp.topMargin = target.centerY();
            if ("LEFT".equals(swipeConfig.getStartingPoint())) {
                // For a horizontal swipe the drawable is swipeSizePx dp high and as wide as it
                // measures, centered on the target.
                if (FlowConfigManager.getInstance().isFeatureEnabled("avd_swipe_animation") && !DisplayUtils.isAvdUnsupported()) {
                    newH = DisplayUtils.dpToPx(getContext(), CustomAnimationOutput.swipeSizePx);
                    newW = handView.getMeasuredWidth();
                    flp.leftMargin = flp.leftMargin - newW / 2;
                    flp.topMargin = flp.topMargin - newH / 2;
                } else {
                    flp.leftMargin = flp.leftMargin - offsetOther - offsetXy;
                    flp.topMargin = flp.topMargin - offsetXy;

                }
            } else if ("RIGHT".equals(swipeConfig.getStartingPoint())) {
                if (FlowConfigManager.getInstance().isFeatureEnabled("avd_swipe_animation") && !DisplayUtils.isAvdUnsupported()) {
                    newH = DisplayUtils.dpToPx(getContext(), CustomAnimationOutput.swipeSizePx);
                    newW = handView.getMeasuredWidth();
                    flp.leftMargin = flp.leftMargin - newW / 2;
                    flp.topMargin = flp.topMargin - newH / 2;
                } else {
                    flp.leftMargin = flp.leftMargin + offsetOther - offsetXy;
                    flp.topMargin = flp.topMargin - offsetXy;
                }
            } else if ("TOP".equals(swipeConfig.getStartingPoint())) {
                // For a vertical swipe the width is swipeSizePx dp and the height is measured,
                // again centered on the target.
                if (FlowConfigManager.getInstance().isFeatureEnabled("avd_swipe_animation") && !DisplayUtils.isAvdUnsupported()) {
                    newW = DisplayUtils.dpToPx(getContext(), CustomAnimationOutput.swipeSizePx);
                    newH = handView.getMeasuredHeight();
                    flp.leftMargin = flp.leftMargin - newW / 2;
                    flp.topMargin = flp.topMargin - newH / 2;
                } else {
                    flp.topMargin = flp.topMargin - offsetOther - offsetXy;
                    flp.leftMargin = flp.leftMargin - offsetXy;
                }
            } else if ("BOTTOM".equals(swipeConfig.getStartingPoint())) {
                if (FlowConfigManager.getInstance().isFeatureEnabled("avd_swipe_animation") && !DisplayUtils.isAvdUnsupported()) {
                    newW = DisplayUtils.dpToPx(getContext(), CustomAnimationOutput.swipeSizePx);
                    newH = handView.getMeasuredHeight();
                    flp.leftMargin = flp.leftMargin - newW / 2;
                    flp.topMargin = flp.topMargin - newH / 2;
                } else {
                    flp.topMargin = flp.topMargin + offsetOther - offsetXy;
                    flp.leftMargin = flp.leftMargin - offsetXy;
                }
            }
        }
        // In the fallback mode, and for an unknown starting point, newW and newH are still the
        // marginPx square.
        flp.width = newW;
        flp.height = newH;
        flp.gravity = Gravity.TOP | Gravity.START;
        handView.setLayoutParams(flp);
    }

    @Override
    public void layoutPointerAt(Rect parentBounds, Rect target, int position) {

    }

    /**
     * Sets a marginPx square. Center offsets by the view's full last laid-out height and width.
     * Left puts the corner 7 dp left of and 2 dp above the target's top-left. Other directions
     * keep the old margins.
     */
    public void layoutAt(Rect target, OutputLocation direction) {
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) handView.getLayoutParams();
        if (flp == null) return;
        int eachSize = DisplayUtils.dpToPx(getContext(), CustomAnimationOutput.marginPx);
        flp.width = eachSize;
        flp.height = eachSize;

        if(direction==OutputLocation.Center) {
            flp.topMargin = target.centerY() - handView.getHeight();
            flp.leftMargin = target.centerX() - handView.getWidth();
        } else if(direction==OutputLocation.Left) {
            int widthPx = DisplayUtils.dpToPx(getContext(), 7);
            int heightPx = DisplayUtils.dpToPx(getContext(), 2);

            flp.topMargin = target.top - heightPx;
            flp.leftMargin = target.left - widthPx;
        }

        handView.setLayoutParams(flp);
    }


    /**
     * Starts the swipe animation of the current swipe config
     */
    public void startAnimation() {
        // With no config there is nothing to animate, even while the pointer is shown.
        if(swipeConfig==null) return;
        if (FlowConfigManager.getInstance().isFeatureEnabled("avd_swipe_animation") && !DisplayUtils.isAvdUnsupported()) {
            handView.startAvdAnimation();
        } else {
            List<com.teldalor.android.data.models.animation.Animation2> animationSet = swipeConfig.getAnimations();
            if (animationSet != null && !animationSet.isEmpty()) {

            }else
                return;

            // false keeps each child's own interpolator instead of sharing one. Animation types
            // other than alpha, x and y are skipped.
            AnimationSet anSet = new AnimationSet(false);

            for (int i = 0; i < animationSet.size(); i++) {
                com.teldalor.android.data.models.animation.Animation2 model = animationSet.get(i);

                float from = computeOffset(model.getAnimationType(), model.getFromValue());
                float to = computeOffset(model.getAnimationType(), model.getToValue());

                Animation an = null;

                if ("alpha".equals(model.getAnimationType())) {
                    an = new AlphaAnimation(from, to);
                } else if ("x".equals(model.getAnimationType())) {
                    // Translations run from the laid-out place to the offset computed from
                    // fromValue.
                    an = new TranslateAnimation(0, from, 0, 0);
                } else if ("y".equals(model.getAnimationType())) {
                    an = new TranslateAnimation(0, 0, 0, from);
                }

                if (an != null) {
                    if (model.getInterpolator() != null) {
                        // With no interpolator given, the animation runs linearly; the repeat mode
                        // is set only when one is given.
                        an.setInterpolator(Animation2.createInterpolator(model.getInterpolator()));
                    } else {
                        an.setInterpolator(new LinearInterpolator());
                    }
                    an.setDuration(model.getDuration());
                    an.setRepeatCount(model.getRepeatCount());
                    an.setStartOffset(model.getStartOffset());
                    if (model.getRepeatMode() != null) {
                        an.setRepeatMode(Animation2.parseRepeatMode(model.getRepeatMode()));
                    }
                    anSet.addAnimation(an);
                }
            }
            // Without fill-after the hand returns to its laid-out position when the set ends.
            anSet.setFillAfter(false);
            handView.startAnimation(anSet);
        }
    }

    /**
     * Only the side-drawable mode swaps the drawable by side: LEFT picks jiny_swipe_right, RIGHT
     * picks jiny_swipe_left, TOP picks jiny_swipe_down and BOTTOM picks jiny_swipe_up. An unknown
     * side, or a null config, keeps the current drawable.
     */
    public void setSwipeConfig(AnimationSet2 aConfig) {
        this.swipeConfig = aConfig;
        if(swipeConfig==null)
            return;

        if (FlowConfigManager.getInstance().isFeatureEnabled("avd_swipe_animation") && !DisplayUtils.isAvdUnsupported()) {

            if ("LEFT".equals(swipeConfig.getStartingPoint())) {
                handView.setDrawable(R.drawable.jiny_swipe_right);
            } else if ("RIGHT".equals(swipeConfig.getStartingPoint())) {
                handView.setDrawable(R.drawable.jiny_swipe_left);
            } else if ("TOP".equals(swipeConfig.getStartingPoint())) {
                handView.setDrawable(R.drawable.jiny_swipe_down);
            } else if ("BOTTOM".equals(swipeConfig.getStartingPoint())) {
                handView.setDrawable(R.drawable.jiny_swipe_up);
            }

        } else {

            handView.setDrawable(R.drawable.ic_jiny_hand);
        }
    }


    /**
     * For alpha, only a plain integer string is parsed: "1" gives 1, while "0.5" or an empty value
     * gives 0. x and y both use a third of the screen width, so with 1080 px LEFT for x or TOP for
     * y gives 360, and any other value gives -360. Other types give 0.
     */
    private static float computeOffset(String animationType, String parseValue) {
        if ("alpha".equals(animationType)) {
            if (parseValue == null || parseValue.isEmpty()) {
                return 0f;
            }
            if (parseValue.matches("^[+-]?\\d+$")) {
                return Integer.parseInt(parseValue);
            }
        }

        if ("x".equals(animationType)) {
            float value = DisplayUtils.getScreenWidth() / 3f;
            if ("LEFT".equals(parseValue)) {
                return value;
            } else {
                return -value;
            }

        }

        if ("y".equals(animationType)) {
            float value = DisplayUtils.getScreenWidth() / 3f;
            if ("TOP".equals(parseValue)) {
                return value;
            } else {
                return -value;
            }

        }

        return 0f;
    }

    /**
     * The side-drawable animation is always stopped. A view animation is cleared only if one is
     * present, and only then is swipeConfig reset, so a later show will not animate until
     * setSwipeConfig is called again.
     */
    public void stopAnimation() {
        handView.stopAvdAnimation();
        if (handView.getAnimation() == null)
            return;
        handView.clearAnimation();
        swipeConfig = null;
    }

}
