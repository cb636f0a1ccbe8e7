/*
 * Shows one on-screen pointer at a time, chosen by a render-type string, and moves it to whatever
 * target rectangle the caller reports. showPointer destroys any previous pointer and creates a
 * hidden one; updateTarget then shows it and repositions it only when the target bounds change,
 * remembering the last bounds between calls. Tooltip pointers report CTA clicks, timeouts and
 * outside clicks back here, and each one hides the pointer before calling back to the owner.
 */
package com.teldalor.android.pointer;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.data.models.animation.AnimationSet2;
import com.teldalor.android.data.models.dialog.DialogInfo;
import com.teldalor.android.ui.tooltip.TooltipController;
import com.teldalor.android.ui.custom.TooltipNegativeUIBg;
import com.teldalor.android.ui.output.BaseOutput;
import com.teldalor.android.ui.output.FingerOutput;
import com.teldalor.android.ui.output.OutputFactory;
import com.teldalor.android.ui.output.PointerType;
import com.teldalor.android.ui.output.ProgressOverlay;
import com.teldalor.android.utils.AppUtils;

public class PointerController2
        implements
        TooltipController.ClickListener,
        TooltipController.TimeoutListener,
        TooltipNegativeUIBg.OutsideClickListener {

    public interface Callback {
        void onPointerMoved();

        void onPointerDismissed();

        void onPointerClicked();
    }

    /**
     * Null after showPointer until the first non-null target arrives, so the first updateTarget
     * always counts as a move.
     */
    private Rect lastBounds;
    private Callback callback;

    private BaseOutput currentPointer;
    private OutputFactory pointerFactory;

    public PointerController2(Callback callback) {
        this.callback = callback;
        pointerFactory = new OutputFactory();
    }

    /**
     * Only valid for the tooltip types: the cast throws ClassCastException if the factory did not
     * return a ProgressOverlay.
     */
    private void setupPointer(DialogInfo dialogInfo) {

        ProgressOverlay pointer = (ProgressOverlay) currentPointer;
        pointer.bindItem(dialogInfo);

        TooltipController tooltipView = pointer.getTooltipController();
        tooltipView.setClickListener(this);
        tooltipView.bind(this);

        tooltipView.setOutsideClickListener(this);
    }

    private void clearBounds() {
        lastBounds = null;
    }

    /**
     * Shared by timeout and outside click; a CTA click instead reports onPointerClicked.
     */
    private void finishPointer() {
        hidePointer();

        if (callback != null) {
            callback.onPointerDismissed();
        }
    }

    /**
     * renderType must not be null, since switching on a null String throws NullPointerException;
     * unrecognised strings fall to default and leave no pointer.
     */
    public void showPointer(String renderType, AnimationSet2 animationSet2, DialogInfo dialogInfo) {

        // Clean
        hidePointer();
        // Reset so a target equal to the previous pointer's bounds still triggers placement of the
        // new pointer.
        clearBounds();

        // Create new pointer
        // Setup pointer
        switch (renderType) {

            case "NEGATIVE_LIGHT_BG_TOOLTIP":
                currentPointer = pointerFactory.create(PointerType.NEGATIVE_LIGHT_BG_TOOLTIP);
                setupPointer(dialogInfo);
                break;

            case "NEGATIVE_TOOLTIP":
                currentPointer = pointerFactory.create(PointerType.NEGATIVE_TOOLTIP);
                setupPointer(dialogInfo);
                break;

            case "TOOLTIP":
                currentPointer = pointerFactory.create(PointerType.TOOLTIP);
                setupPointer(dialogInfo);

                break;


            case "NORMAL":
                // NORMAL maps to the ripple pointer, which needs no dialog binding.
                currentPointer = pointerFactory.create(PointerType.RIPPLE);
                break;

            case "FINGER":
                currentPointer = pointerFactory.create(PointerType.FINGER);
                ((FingerOutput) currentPointer).setAnimationSequence(animationSet2);
                break;

            case "NONE":
            default:

                // Dont init pointer for RenderType.NONE
                currentPointer = null;
                break;
        }

        // Keep the new pointer hidden until a target is known
        if (currentPointer != null) {
            currentPointer.hide();
        }
    }

    /**
     * Calling it repeatedly is harmless because the field is cleared after the first call.
     */
    public void hidePointer() {
        if (currentPointer != null) {
            currentPointer.hide();
            currentPointer.destroy();
            currentPointer = null;
        }
    }


    /**
     * Does nothing until showPointer has created a pointer; calling it with the same rectangle
     * again only re-shows the pointer without moving it.
     */
    public void updateTarget(Rect targetRect, View targetView) {

        if (currentPointer == null || targetRect == null) {
            return;
        }

        // Show pointer
        currentPointer.show();

        // If the target bounds changed
        if (!AppUtils.areRectsEqual(lastBounds, targetRect)) {
            // Pointer already set, need to move (pointer) to new target
            // Notify callback about pointer change
            callback.onPointerMoved();
            // Receives the previous bounds, null on the first placement, e.g. first call (null,
            // R1), then (R1, R2) after a move.
            currentPointer.placeNear(lastBounds, targetRect);
        }

        // Update Last Target Bound
        lastBounds = targetRect;
    }

    /**
     * Hides first so the owner may start a new pointer inside onPointerClicked.
     */
    @Override
    public void onCtaClick() {
        hidePointer();

        if (callback != null) {
            callback.onPointerClicked();
        }
    }

    @Override
    public void onTimeout() {
        finishPointer();
    }

    @Override
    public void onOutsideClick() {
        finishPointer();
    }
}
