/*
 * Shows a hand image over a target, either still or animated by a swipe sequence. The view is a
 * shared HandHintView instance that is added to the activity container at construction and then
 * hidden. A caller sets the sequence, places the hand with placeNear or placeAt, and then shows
 * it. show starts the animation, so a sequence set after show waits for the next show. The
 * "avd_swipe_animation" feature on Nougat and later uses the view's own hint animation and swipe
 * drawables; otherwise the sequence is rebuilt as Android view animations.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.animation.Animation2;
import com.teldalor.android.data.models.animation.AnimationSet2;
import com.teldalor.android.ui.custom.HandHintView;
import com.teldalor.android.utils.AppUtils;

import java.util.List;

public class FingerOutput extends BaseOutput {

    private HandHintView handView;
    private AnimationSet2 animationSequence;

    /**
     * Runs after BaseOutput's constructor, so the container is already known. The call reaches
     * this class's public findActivityContainer, not the private one in BaseOutput.
     */
    FingerOutput() {
        findActivityContainer();
    }

    /**
     * Turns an animation step's string value into a float. For alpha, null or empty gives 0 and a
     * whole number such as "1" is parsed, while anything else, like "0.5", falls to the end and
     * returns 0. For x and y the value is a third of the display width, positive only for "LEFT"
     * or "TOP". A width of 1080 gives 360 for "LEFT" and -360 for any other value, null included.
     */
    private static float computeOffset(String animationType, String offset) {
        if ("alpha".equals(animationType)) {
            if (offset == null || offset.isEmpty()) {
                return 0;
            }
            if (offset.matches("^[+-]?\\d+$")) {
                return Integer.parseInt(offset);
            }
        }
        if ("x".equals(animationType)) {
            float delta = AppUtils.getDisplayWidth() / 3.0f;
            return "LEFT".equals(offset) ? delta : -delta;
        }
        if ("y".equals(animationType)) {
            float delta = AppUtils.getDisplayWidth() / 3.0f;
            return "TOP".equals(offset) ? delta : -delta;
        }
        return 0;
    }

    /**
     * Sets the plain hand drawable, adds the view through addToContainer, which also detaches it
     * from any earlier screen, and then hides it.
     */
    public void findActivityContainer() {
        handView = HandHintView.getInstance();
        handView.setDrawable(R.drawable.ic_jiny_hand);
        addToContainer(handView);
        hide();
    }

    /**
     * Does nothing when the hand is already hidden. Otherwise it hides the hand and clears the
     * animation through this class's updateContainer.
     */
    @Override
    public void hide() {
        if (handView.isShowing()) {
            handView.hide();
            updateContainer();
        }
    }

    /**
     * Only a hidden hand is shown, so the animation starts once per show, through this class's
     * attachPointerView.
     */
    @Override
    public void show() {
        if (!handView.isShowing()) {
            handView.show();
            attachPointerView();
        }
    }

    /**
     * Stops the animation before the view leaves its parent.
     */
    @Override
    public void destroy() {
        updateContainer();
        detachView(handView);
    }

    @Override
    public boolean isDismissable() {
        return true;
    }

    /**
     * Without a sequence, the hand is centred on the target using the params' old size and is then
     * resized to sizeSmall dp, so the centring matches the previous size. With an old size of
     * 120x120 and a centre of (540, 960), the margins are 480 and 900. With a sequence, the
     * starting point picks the offset below; an unknown starting point leaves the top-left corner
     * on the target's centre.
     */
    @Override
    public void placeNear(Rect previous, Rect target) {

        // Assumes FrameLayout params set by addToContainer; a hand never added has none.
        FrameLayout.LayoutParams fingerParams = (FrameLayout.LayoutParams) handView.getLayoutParams();
        if (fingerParams == null) return;
        int handSize = AppUtils.dpToPx(getContext(), AnimationViewPanel.sizeSmall);

        //Center the hand on the target
        fingerParams.topMargin = target.centerY() - fingerParams.height / 2;
        fingerParams.leftMargin = target.centerX() - fingerParams.width / 2;

        int handWidth = handSize;

        if (animationSequence != null) {

            // halfSide comes from the width before this call, and swipeOffset is a sixth of the
            // display width. Only the legacy branches use them.
            int displayWidth = AppUtils.getDisplayWidth();
            int halfSide = fingerParams.width / 2;
            int swipeOffset = displayWidth / 6;

            // A MeasureSpec value of 0 is UNSPECIFIED, so the measured size is the hand's natural
            // size, which the flagged branches read.
            handView.measure(0, 0);

            fingerParams.leftMargin = target.centerX();
            fingerParams.topMargin = target.centerY();

            // On the flagged path, the swipe drawable is sizeLarge dp tall with its measured width
            // and is centred on the target. On the legacy path, the hand starts swipeOffset to the
            // left. With a display of 1080, an old width of 120 and a centre x of 540, leftMargin
            // = 540 - 180 - 60 = 300.
            if ("LEFT".equals(animationSequence.getStartingPoint())) {

                if (Jiny.getPreferences().hasFeature("avd_swipe_animation")
                        && !AppUtils.isPreNougat()) {
                    handSize = AppUtils.dpToPx(getContext(), AnimationViewPanel.sizeLarge);
                    handWidth = handView.getMeasuredWidth();
                    fingerParams.leftMargin -= handWidth / 2;
                    fingerParams.topMargin -= handSize / 2;
                } else {
                    fingerParams.leftMargin = fingerParams.leftMargin - swipeOffset - halfSide;
                    fingerParams.topMargin -= halfSide;
                }

            } else if ("RIGHT".equals(animationSequence.getStartingPoint())) {

                if (Jiny.getPreferences().hasFeature("avd_swipe_animation")
                        && !AppUtils.isPreNougat()) {
                    handSize = AppUtils.dpToPx(getContext(), AnimationViewPanel.sizeLarge);
                    handWidth = handView.getMeasuredWidth();
                    fingerParams.leftMargin -= handWidth / 2;
                    fingerParams.topMargin -= handSize / 2;
                } else {
                    fingerParams.leftMargin = fingerParams.leftMargin + swipeOffset - halfSide;
                    fingerParams.topMargin -= halfSide;
                }

            } else if ("TOP".equals(animationSequence.getStartingPoint())) {

                if (Jiny.getPreferences().hasFeature("avd_swipe_animation")
                        && !AppUtils.isPreNougat()) {
                    handWidth = AppUtils.dpToPx(getContext(), AnimationViewPanel.sizeLarge);
                    handSize = handView.getMeasuredHeight();
                    fingerParams.leftMargin -= handWidth / 2;
                    fingerParams.topMargin -= handSize / 2;
                } else {

                    fingerParams.topMargin = fingerParams.topMargin - swipeOffset - halfSide;
                    fingerParams.leftMargin -= halfSide;
                }

            } else if ("BOTTOM".equals(animationSequence.getStartingPoint())) {
                if (Jiny.getPreferences().hasFeature("avd_swipe_animation")
                        && !AppUtils.isPreNougat()) {
                    handWidth = AppUtils.dpToPx(getContext(), AnimationViewPanel.sizeLarge);
                    handSize = handView.getMeasuredHeight();
                    fingerParams.leftMargin -= handWidth / 2;
                    fingerParams.topMargin -= handSize / 2;
                } else {
                    fingerParams.topMargin = fingerParams.topMargin + swipeOffset - halfSide;
                    fingerParams.leftMargin -= halfSide;
                }
            }
        }

        // The next placeNear reads this size for its centring and for halfSide.
        fingerParams.width = handWidth;
        fingerParams.height = handSize;
        fingerParams.gravity = Gravity.TOP | Gravity.START;
        handView.setLayoutParams(fingerParams);
    }

    /**
     * Always resizes the hand to a sizeSmall dp square. Center moves the margins back by the
     * view's laid-out width and height from its last layout pass, not by the size just set. Left
     * puts the top-left corner 7dp left of and 2dp above the rect's corner. Any other location
     * only resizes.
     */
    public void placeAt(Rect handRect, OutputLocation location) {
        FrameLayout.LayoutParams fingerParams = (FrameLayout.LayoutParams) handView.getLayoutParams();
        if (fingerParams == null) return;

        int sideDp = (AnimationViewPanel.sizeSmall);
        fingerParams.width = AppUtils.dpToPx(getContext(), sideDp);
        fingerParams.height = AppUtils.dpToPx(getContext(), sideDp);

        if (location == OutputLocation.Center) {
            //Offset the hand by its own size from the rect's center
            fingerParams.topMargin = handRect.centerY() - handView.getHeight();
            fingerParams.leftMargin = handRect.centerX() - handView.getWidth();
        } else if (location == OutputLocation.Left) {
            int handXOffset = AppUtils.dpToPx(getContext(), 7);
            int handYOffset = AppUtils.dpToPx(getContext(), 2);

            fingerParams.topMargin = handRect.top - handYOffset;
            fingerParams.leftMargin = handRect.left - handXOffset;
        }
        handView.setLayoutParams(fingerParams);
    }

    @Override
    public void placeNearWithAlign(Rect previous, Rect target, int align) {

    }

    /**
     * Starts the sequence's animation and attaches nothing; with no sequence it does nothing.
     */
    public void attachPointerView() {

        if (animationSequence == null) {
            return;
        }

        if (Jiny.getPreferences().hasFeature("avd_swipe_animation")
                && !AppUtils.isPreNougat()) {
            handView.startHintAnimation();
        } else {
            // On the legacy path, each step becomes an Android animation in a set that does not
            // share interpolators, so each step keeps its own, linear by default. Steps of any
            // other type are skipped.
            List<Animation2> listAnimation = this.animationSequence.getAnimations();
            if (listAnimation == null || listAnimation.isEmpty()) {
                return;
            }
            AnimationSet animationSet = new AnimationSet(false);
            for (int i = 0; i < listAnimation.size(); i++) {
                Animation2 animation = listAnimation.get(i);
                float fromValue = computeOffset(animation.getAnimationType(), animation.getFromValue());
                float toValue = computeOffset(animation.getAnimationType(), animation.getToValue());
                android.view.animation.Animation anim = null;
                if ("alpha".equals(animation.getAnimationType())) {
                    anim = new AlphaAnimation(fromValue, toValue);
                } else if ("x".equals(animation.getAnimationType())) {
                    anim = new TranslateAnimation(0.0f, fromValue, 0.0f, 0.0f);
                } else if ("y".equals(animation.getAnimationType())) {
                    anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, fromValue);
                }
                if (anim != null) {
                    if (animation.getInterpolator() != null) {
                        anim.setInterpolator(Animation2.toInterpolator(animation.getInterpolator()));
                    } else {
                        anim.setInterpolator(new LinearInterpolator());
                    }
                    anim.setDuration(animation.getDuration());
                    anim.setRepeatCount(animation.getRepeatCount());
                    anim.setStartOffset(animation.getStartOffset());
                    if (animation.getRepeatMode() != null) {
                        anim.setRepeatMode(Animation2.parseRepeatMode(animation.getRepeatMode()));
                    }
                    animationSet.addAnimation(anim);
                }
            }
            // The hand returns to its laid-out place when the set ends.
            animationSet.setFillAfter(false);
            handView.startAnimation(animationSet);
        }
    }

    /**
     * Stores the sequence and picks a matching drawable; for example, a swipe starting at LEFT
     * uses the rightward drawable. An unmatched starting point keeps the current drawable. A null
     * sequence changes no drawable and only clears the stored sequence.
     */
    public void setAnimationSequence(AnimationSet2 animationSequence) {
        this.animationSequence = animationSequence;

        if (animationSequence != null) {
            if (Jiny.getPreferences().hasFeature("avd_swipe_animation")
                    && !AppUtils.isPreNougat()) {
                if ("LEFT".equals(animationSequence.getStartingPoint())) {
                    handView.setDrawable(R.drawable.jiny_swipe_right);
                } else if ("RIGHT".equals(animationSequence.getStartingPoint())) {
                    handView.setDrawable(R.drawable.jiny_swipe_left);
                } else if ("TOP".equals(animationSequence.getStartingPoint())) {
                    handView.setDrawable(R.drawable.jiny_swipe_down);
                } else if ("BOTTOM".equals(animationSequence.getStartingPoint())) {
                    handView.setDrawable(R.drawable.jiny_swipe_up);
                }
            } else {
                handView.setDrawable(R.drawable.ic_jiny_hand);
            }
        }
    }

    /**
     * This method is public, so it does not replace BaseOutput's private method of the same name.
     * The hint animation is always stopped. The sequence is dropped only when the view still holds
     * a view animation, such as the one the legacy path starts.
     */
    public void updateContainer() {
        handView.stopHintAnimation();

        if (handView.getAnimation() == null) {
            return;
        }

        handView.clearAnimation();

        //Remove the reference
        animationSequence = null;

    }
}
