/*
 * Creates, positions and dismisses the on-screen pointer for one guided step, plus an optional
 * arrow output. showPointerDelayed resets the per-step flags and builds the pointer, after a
 * preference-set delay for NORMAL or at once for the others. Each pointer starts hidden, and
 * updatePosition then binds clicks, scrolls the target into view once, and shows and places the
 * pointer for each new rect. showArrow replaces the visible pointer with an arrow, and scroll
 * callbacks pause both. Tooltip CTA, timeout and outside-click callbacks, and the manual-sequence
 * action view, all end the step through dismissAndNotify, which hides everything and calls the
 * OnCompleteListener. The flags, lastRect and the pending delayed show are shared state, and reset
 * or resetFlags returns them to their start values.
 */
package com.teldalor.android.pointer;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.animation.AnimationSet2;
import com.teldalor.android.data.models.dialog.DialogInfo;
import com.teldalor.android.ui.tooltip.TooltipController;
import com.teldalor.android.ui.custom.DiscoveryHandView;
import com.teldalor.android.ui.custom.NegativeUIView;
import com.teldalor.android.ui.custom.TooltipNegativeUIBg;
import com.teldalor.android.ui.output.ArrowOutput;
import com.teldalor.android.ui.output.BaseOutput;
import com.teldalor.android.ui.output.FingerOutput;
import com.teldalor.android.ui.output.NegativeUIActionOutput;
import com.teldalor.android.ui.output.NegativeUIOutput;
import com.teldalor.android.ui.output.OutputFactory;
import com.teldalor.android.ui.output.PointerType;
import com.teldalor.android.ui.output.ProgressOverlay;
import com.teldalor.android.utils.AccessibilityHelper;
import com.teldalor.android.utils.AppUtils;

public class PointerController implements DiscoveryHandView.ActionPerformedListener, BaseOutput.ScrollListener, TooltipController.ClickListener,
        TooltipController.TimeoutListener, TooltipNegativeUIBg.OutsideClickListener, AccessibilityHelper.ClickCallback {

    /**
     * True between onBeforeScroll and onAfterScroll, and while it is true updatePosition keeps the
     * pointer hidden.
     */
    private boolean paused = false;
    private BaseOutput pointer;
    private OutputFactory pointerFactory;
    private OnCompleteListener listener;
    private BaseOutput arrowPointer;
    /**
     * Set once the pointer has scrolled the target into view through moveTo, so that later updates
     * show and place the pointer instead of scrolling again.
     */
    private boolean highlightShown = false;
    /**
     * Makes updateTarget bind clicks only once per step; showPointerDelayed and resetFlags clear
     * it.
     */
    private boolean positioned = false;
    private RequestHideListener tooltipListener;
    /**
     * Marks that the first edit text has been focused, so updatePosition does it only once;
     * showArrow also sets it.
     */
    private boolean arrowShown = false;
    /**
     * False from showPointerDelayed until showPointer runs, so that calls during the NORMAL delay
     * do nothing in updatePosition or showArrow.
     */
    private boolean started = false;
    /**
     * Comes from showPointerDelayed (StageManager passes true for native stages), and updateTarget
     * uses it to choose between binding the target view and using the pointer's own click
     * listener.
     */
    private boolean negative;
    private AccessibilityHelper.ClickCallback clickListener;

    /**
     * The rect where the pointer or arrow was last placed, used to skip repeat placement and as
     * the starting rect for placeNear. resetRect sets it to null.
     */
    private Rect lastRect;

    private Handler delayHandler;
    private Runnable pendingShow;

    /**
     * Removes a queued delayed show so that a pointer from a replaced step cannot appear later.
     * pendingShow is set to null even when no handler exists.
     */
    private void cancelPendingShow() {
        if (delayHandler != null && pendingShow != null) {
            delayHandler.removeCallbacks(pendingShow);
        }
        pendingShow = null;
    }

    PointerController(OnCompleteListener callback, RequestHideListener hideListener, AccessibilityHelper.ClickCallback clickCallback) {
        listener = callback;
        tooltipListener = hideListener;
        clickListener = clickCallback;
        pointerFactory = new OutputFactory();
    }

    /**
     * Destroys the old pointer and arrow, clears lastRect, then builds the output for the given
     * pointer kind. A kind not in the switch leaves pointer null, yet started still becomes true.
     */
    private void showPointer(String type, String pointer, boolean highlightClickable
            , AnimationSet2 animationSet, DialogInfo priorDialogInfo
    ) {
        hidePointer();

        resetRect();
        switch (pointer) {
            case "NORMAL":
                this.pointer = pointerFactory.create(PointerType.RIPPLE);
                break;
            case "TOOLTIP":
                this.pointer = pointerFactory.create(PointerType.TOOLTIP);
                setStyleData(priorDialogInfo);
                break;
            case "FINGER":
                this.pointer = pointerFactory.create(PointerType.FINGER);
                ((FingerOutput) this.pointer).setAnimationSequence(animationSet);
                break;
            case "FINGER_RIPPLE":
                // The V2 ripple needs both the feature flag and a device that is not pre-Nougat;
                // otherwise the plain ripple is used.
                if (Jiny.getPreferences().hasFeature("force_discovery_hand_ripple") && !AppUtils.isPreNougat()) {
                    this.pointer = pointerFactory.create(PointerType.FINGER_RIPPLE_V2);
                } else {
                    this.pointer = pointerFactory.create(PointerType.RIPPLE);
                }
                break;
            case "NEGATIVE_UI":
                // Manual sequences get the action variant. Its view reports finish requests back
                // here through onActionPerformed.
                if ("MANUAL_SEQUENCE".equals(type)) {
                    this.pointer = pointerFactory.create(PointerType.NEGATIVE_UI_ACTION);
                    DiscoveryHandView mNegativeUIView = ((NegativeUIActionOutput) this.pointer).attachPointerView();
                    mNegativeUIView.setActionPerformedListener(this);
                    if (highlightClickable) {
                        mNegativeUIView.setShouldHighlightAreaBeClickable(true);
                    }
                } else {
                    this.pointer = pointerFactory.create(PointerType.NEGATIVE_UI);
                    NegativeUIView mNegativeUIView = ((NegativeUIOutput) this.pointer).attachPointerView();
                    if (highlightClickable) {
                        mNegativeUIView.setShouldHighlightAreaBeClickable(true);
                    }
                }
                // Lets scrolling in the negative UI pause this controller through onBeforeScroll
                // and onAfterScroll.
                this.pointer.setScrollListener(this);
                break;
            case "NEGATIVE_LIGHT_BG_TOOLTIP":
                this.pointer = pointerFactory.create(PointerType.NEGATIVE_LIGHT_BG_TOOLTIP);
                setStyleData(priorDialogInfo);
                break;
            case "NEGATIVE_TOOLTIP":
                this.pointer = pointerFactory.create(PointerType.NEGATIVE_TOOLTIP);
                setStyleData(priorDialogInfo);
                break;
            case "NONE":
                this.pointer = null;
                break;
        }
        // Set even for NONE, so that showArrow can still place an arrow when there is no pointer.
        started = true;
        if (this.pointer != null)
            this.pointer.hide(); // hide until its moving
    }

    /**
     * The cast to ProgressOverlay holds only for the tooltip kinds that call this. The step's
     * dialog info is bound, and this controller is registered for clicks and outside taps so they
     * reach dismissAndNotify.
     */
    private void setStyleData(DialogInfo priorDialogInfo) {
        ProgressOverlay overlay = (ProgressOverlay) pointer;
        overlay.bindItem(priorDialogInfo);
        TooltipController view = overlay.getTooltipController();
        view.setClickListener(this);
        view.bind(this);
        view.setOutsideClickListener(this);
    }

    private void clearArrow() {
        if (arrowPointer != null) {
            arrowPointer.hide();
            arrowPointer.destroy();
            arrowPointer = null;
        }
    }

    /**
     * Runs once per step and only for dismissable pointers. In passive mode, a negative pointer
     * that does not consume touches binds to the target view, and every other case uses the
     * pointer click listener. In active mode, a negative or touch-consuming pointer binds to the
     * target view. Example: negative with consumesTouches true uses the pointer click listener in
     * passive mode but target binding in active mode. New bounds are set only when the rect
     * differs from lastRect.
     */
    private void updateTarget(View target, Rect priorTargetRect) {
        if (!positioned && pointer != null && pointer.isDismissable()) {
            if (Jiny.isPassive()) {
                if (negative && !pointer.consumesTouches()) {
                    pointer.bindClickListener(target, this);
                } else {
                    pointer.setPointerClickListener(this);
                    if (!AppUtils.areRectsEqual(lastRect, priorTargetRect))
                        pointer.setPointerBounds(priorTargetRect);
                }
            } else if (negative || pointer.consumesTouches()) {
                pointer.bindClickListener(target, this);
            } else {
                pointer.setPointerClickListener(this);
                if (!AppUtils.areRectsEqual(lastRect, priorTargetRect))
                    pointer.setPointerBounds(priorTargetRect);
            }
            positioned = true;
        }

    }

    private void moveTo(Rect priorTargetRect, View target) {
        pointer.scrollIntoRect(priorTargetRect, target);
    }

    /**
     * Used by every dismissal callback, so the pointer is destroyed before StageManager completes
     * the stage.
     */
    private void dismissAndNotify() {
        hidePointer();
        if (listener != null) listener.onComplete();
    }

    /**
     * Resets the per-step flags before anything else, so the new pointer is bound, positioned and
     * started again. Any queued show is cancelled first, so only the latest call can create a
     * pointer.
     */
    void showPointerDelayed(final String type, final AnimationSet2 animationSet, final String pointerType
            , final boolean highlightClickable, final DialogInfo priorDialogInfo, boolean isNegativeMode) {
        positioned = false;
        negative = isNegativeMode;
        started = false;
        cancelPendingShow();
        if ("NORMAL".equals(pointerType)) {
            // The Handler is bound to the calling thread's Looper, so the delayed show runs on
            // that thread.
            delayHandler = new Handler();
            pendingShow = new Runnable() {
                @Override
                public void run() {
                    // Cleared before showing, so a later cancelPendingShow does not try to remove
                    // a callback that has already run.
                    pendingShow = null;
                    showPointer(type, pointerType, highlightClickable, animationSet, priorDialogInfo);
                }
            };
            delayHandler.postDelayed(pendingShow, Jiny.getPreferences().getPointerDelay());
        } else {
            showPointer(type, pointerType, highlightClickable, animationSet, priorDialogInfo);
        }
    }

    void hidePointer() {
        // Cancelling first stops a queued show from recreating a pointer after this hide.
        cancelPendingShow();
        if (pointer != null) {
            pointer.hide();
            pointer.destroy();
            pointer = null;
        }
        clearArrow();
    }

    /**
     * Called with each new target rect. When Jiny.isPassive(), only click binding and lastRect are
     * updated, and nothing is shown, moved or cleared.
     */
    void updatePosition(Rect priorTargetRect, View target, View root, boolean shouldAnimate) {
        if (Jiny.isPassive()) {
            updateTarget(target, priorTargetRect);
            lastRect = priorTargetRect;
            return;
        }
        // Any arrow from showArrow is removed on each update, so the pointer takes its place.
        clearArrow();
        // Nothing happens before showPointer has run or when there is no pointer or rect, although
        // the arrow is still cleared.
        if (!started || pointer == null || priorTargetRect == null) return;
        updateTarget(target, priorTargetRect);
        // Click binding still happens while paused, but the pointer stays hidden until a later
        // update after the scroll ends.
        if (paused) {
            pointer.hide();
            return;
        }
        // The first animated update only scrolls the target into view; the pointer is shown on the
        // next update.
        if (shouldAnimate && !highlightShown) {
            moveTo(priorTargetRect, root);
            highlightShown = true;
            return;
        } else if (pointer.consumesTouches()) {
            tooltipListener.onRequestHide();
            if (!arrowShown) { // Focus first edit text only once
                AccessibilityHelper.focusFirstEditText(target);
                arrowShown = true;
            }
            if (!highlightShown) {
                moveTo(priorTargetRect, root);
                highlightShown = true;
                return;
            }
        }

        pointer.show();

        // Placement is skipped when the rect is unchanged; lastRect is still updated afterwards.
        if (!AppUtils.areRectsEqual(lastRect, priorTargetRect)) {
            pointer.placeNear(lastRect, priorTargetRect);
        }
        lastRect = priorTargetRect;
    }

    void resetRect() {
        lastRect = null;
    }

    /**
     * Shows the arrow and hides the main pointer. Does nothing when Jiny.isPassive(). When mode is
     * 1 and a touch-consuming pointer is already highlighted, it hides the keyboard and shows no
     * arrow.
     */
    void showArrow(Rect stageBounds, final Rect targetRect, int horizontalPosition, final int mode, View targetView, final View anchorView, boolean shouldAnimate) {
        if (Jiny.isPassive()) return;
        if (pointer != null) {
            // The scroll here uses targetRect, while the touch-consuming branch below scrolls to
            // stageBounds.
            if (shouldAnimate && !highlightShown) {
                moveTo(targetRect, anchorView);
                highlightShown = true;
            }
            if (pointer.consumesTouches()) {

                tooltipListener.onRequestHide();

                AccessibilityHelper.focusFirstEditText(targetView);
                arrowShown = true;

                if (!highlightShown) {
                    moveTo(stageBounds, anchorView);
                    highlightShown = true;
                    return;
                } else {
                    // Close the keyboard now
                    if (mode == 1) {
                        AppUtils.hideKeyboard(Jiny.getCurrentActivity());
                        return;
                    }
                }
            }
            // The main pointer is hidden, not destroyed, so a later updatePosition can show it
            // again.
            pointer.hide();
        }
        // Without a started step or stage bounds no arrow is made; the main pointer has already
        // been hidden.
        if (!started || stageBounds == null) return; // If still not started, or no bounds are known
        // One arrow output is reused across calls until clearArrow destroys it.
        if (arrowPointer == null) {
            arrowPointer = pointerFactory.create(PointerType.ARROW);
        }
        arrowPointer.show();
        arrowPointer.setScrollListener(this);
        final ArrowOutput arrow = (ArrowOutput) arrowPointer;
        // The listener is replaced on each call, so a tap acts on the mode, targetRect and
        // anchorView from the latest call.
        arrow.setArrowListener(new ArrowOutput.ArrowClickListener() {
            @Override
            public void onTapped() {
                arrow.handleArrowClick(mode, targetRect, anchorView);
            }
        });
        // The arrow is placed relative to the previous lastRect, and lastRect then holds
        // stageBounds for the next placement.
        arrowPointer.placeNearWithAlign(lastRect, stageBounds, horizontalPosition);
        lastRect = stageBounds;
    }

    @Override
    public void onActionPerformed() {
        dismissAndNotify();
    }

    /**
     * Both outputs are only hidden. onAfterScroll just clears paused, so they reappear on a later
     * updatePosition or showArrow.
     */
    @Override
    public void onBeforeScroll() {
        paused = true;
        if (pointer != null)
            pointer.hide();
        if (arrowPointer != null)
            arrowPointer.hide();
    }

    @Override
    public void onAfterScroll() {
        paused = false;
    }

    /**
     * Full teardown: destroys outputs, cancels any delayed show and clears lastRect, the pause and
     * every per-step flag.
     */
    public void reset() {
        hidePointer();
        resetRect();
        paused = false;
        resetFlags();
    }

    /**
     * Called by StageManager when the shown stage changes, so the next pointer scrolls, focuses
     * and binds clicks again.
     */
    void resetFlags() {
        highlightShown = false;
        arrowShown = false;
        positioned = false;
    }

    /**
     * A tooltip CTA tap ends the step.
     */
    @Override
    public void onCtaClick() {
        dismissAndNotify();
    }

    /**
     * A tooltip timeout ends the step the same way as a CTA tap.
     */
    @Override
    public void onTimeout() {
        dismissAndNotify();
    }

    /**
     * A tap outside the tooltip also ends the step.
     */
    @Override
    public void onOutsideClick() {
        dismissAndNotify();
    }

    /**
     * A dismissable pointer's view is removed and the click is passed to the external callback.
     * This does not call onComplete, so the stage is not completed here.
     */
    @Override
    public void onPointerClicked() {
        JinyLogger.logDebug("onPointerClicked called");
        if (pointer != null && pointer.isDismissable()) {
            pointer.removePointerView();
        }
        if (clickListener != null) {
            clickListener.onPointerClicked();
        }
    }

    /**
     * StageManager implements this to complete its current stage.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Called when a touch-consuming pointer is positioned or an arrow is shown for it.
     */
    public interface RequestHideListener {
        void onRequestHide();
    }
}
