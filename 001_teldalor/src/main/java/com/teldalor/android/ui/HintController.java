/*
 * Builds, positions and removes one guidance pointer (tooltip, ripple, finger or negative-UI
 * overlay) for a step, plus a separate arrow pointer. show chooses the pointer type; the "NORMAL"
 * type is built after a delay posted on a Handler, and showPointer creates it hidden through
 * PointerFactory and sets pointerReady. Callers then invoke updatePosition or updateArrow
 * repeatedly with the target rect to show, relayout, scroll into view, or swap the main pointer
 * for the arrow. The flags shownOnce, clickHandled and highlightShown make one-time steps run once
 * until resetFlags or reset. Tooltip, action-view and accessibility callbacks end in dismiss
 * (clear, then onFinished) or in onAction, which is forwarded to clickListener.
 */
package com.teldalor.android.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.accessibility.PointerClickUtils;
import com.teldalor.android.accessibility.PointerClickUtils.PointerClickListener;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.animation.AnimationSet2;
import com.teldalor.android.data.models.tooltip.TooltipInfo;
import com.teldalor.android.ui.custom.ActionPointerView;
import com.teldalor.android.ui.custom.NegativeUIView;
import com.teldalor.android.ui.custom.TooltipNegativeUIBg;
import com.teldalor.android.ui.output.ArrowOutput;
import com.teldalor.android.ui.output.FingerOutput;
import com.teldalor.android.ui.output.NegativeUiActionOutput;
import com.teldalor.android.ui.output.NegativeUiOutput;
import com.teldalor.android.ui.output.OutputBase;
import com.teldalor.android.ui.output.PointerFactory;
import com.teldalor.android.ui.output.PointerType;
import com.teldalor.android.ui.output.TooltipOutput;
import com.teldalor.android.ui.tooltip.TooltipView;

public class HintController implements
        PointerClickListener,
        TooltipView.DismissListener,
        TooltipView.ClickListener,
        TooltipNegativeUIBg.OnOutsideTooltipClickListener,
        ActionPointerView.ActionPerformedListener,
        OutputBase.ScrollListener {

    /**
     * currentPointer is the main pointer built by showPointer. arrowPointer is the ARROW pointer
     * that only updateArrow creates, and updatePosition clears it whenever the SDK is not active.
     */
    private OutputBase currentPointer, arrowPointer;
    private PointerFactory pointerFactory;
    private OnFinishedListener listener;
    private OnHideRequestListener hideCallback;
    /**
     * Rect used for the last layout. It is compared with each new rect so an unchanged target is
     * not laid out again, and resetRect nulls it before a new pointer is built.
     */
    private Rect lastRect;
    /**
     * Set by onScrollStart and cleared by onScrollEnd. While it is set, updatePosition hides the
     * pointer instead of showing it.
     */
    private boolean paused = false;
    /**
     * Per-step one-time flags, cleared by resetFlags. shownOnce means the first scroll-to-visible
     * has happened, clickHandled means EditText focus was requested, and highlightShown means
     * updateHighlight has wired the click handling.
     */
    private boolean shownOnce = false;
    private boolean highlightShown = false;
    private boolean clickHandled = false;
    /**
     * Stays false from show until showPointer finishes, so updates that arrive during the NORMAL
     * delay are ignored.
     */
    private boolean pointerReady = false;
    /**
     * Chooses in updateHighlight whether the click listener goes on the targeted view or on the
     * pointer's own area.
     */
    private boolean clickable;
    private PointerClickListener clickListener;
    /**
     * Holds the delayed NORMAL show so cancelPendingShow can remove it before it runs.
     */
    private Handler delayHandler;
    private Runnable pendingShow;

    public interface OnFinishedListener {
        void onFinished();
    }

    public interface OnHideRequestListener {
        void onHideRequested();
    }

    HintController(
            OnFinishedListener listener,
            OnHideRequestListener hideCallback,
            PointerClickListener listener2
    ) {
        this.listener = listener;
        this.hideCallback = hideCallback;
        this.clickListener = listener2;
        pointerFactory = new PointerFactory();
    }

    /**
     * Creates the pointer for the given element type; "NORMAL" ones are created after the configured delay.
     */
    void show(
            final String sequenceType,
            AnimationSet2 surveyAnimationSet,
            final String elementType,
            boolean highlightClickable,
            TooltipInfo tooltipInfo,
            boolean clickable) {
        highlightShown = false;
        this.clickable = clickable;
        pointerReady = false;
        // Cancels a delayed show from an earlier call, so an old step's pointer is not built later
        // on top of this one.
        cancelPendingShow();

        if ("NORMAL".equals(elementType)) {
            final TooltipInfo tooltipInfo1 = tooltipInfo;
            final boolean highlightClickable1 = highlightClickable;
            final AnimationSet2 surveyAnimationSet1 = surveyAnimationSet;
            // A no-argument Handler posts to the Looper of the calling thread, so this must run on
            // a thread that has one, normally the UI thread.
            delayHandler = new Handler();
            pendingShow = new Runnable() {
                @Override
                public void run() {
                    // Clears the reference first, so cancelPendingShow, reached through
                    // showPointer and clearPointer, sees no pending show.
                    pendingShow = null;
                    showPointer(sequenceType, elementType, highlightClickable1, surveyAnimationSet1, tooltipInfo1);
                }
            };
            delayHandler.postDelayed(pendingShow, FlowConfigManager.getInstance().getPointerDelay());
        } else {
            showPointer(sequenceType, elementType, highlightClickable, surveyAnimationSet, tooltipInfo);
        }
    }

    private void showPointer(
            String sequenceType,
            String elementType,
            boolean highlightClickable,
            AnimationSet2 surveyAnimationSet,
            TooltipInfo tooltipInfo
    ) {
        clearPointer();
        resetRect();

        // An elementType that matches no case leaves currentPointer null after clearPointer, the
        // same result as "NONE".
        switch (elementType) {
            case "TOOLTIP":
                currentPointer = pointerFactory.create(PointerType.TOOLTIP);
                configurePointer(tooltipInfo);
                break;
            case "NEGATIVE_TOOLTIP":
                currentPointer = pointerFactory.create(PointerType.NEGATIVE_TOOLTIP);
                configurePointer(tooltipInfo);
                break;
            case "NEGATIVE_LIGHT_BG_TOOLTIP":
                currentPointer = pointerFactory.create(PointerType.NEGATIVE_LIGHT_BG_TOOLTIP);
                configurePointer(tooltipInfo);
                break;
            case "NORMAL":
                currentPointer = pointerFactory.create(PointerType.RIPPLE);
                break;
            case "FINGER":
                currentPointer = pointerFactory.create(PointerType.FINGER);
                ((FingerOutput) currentPointer).setSwipeConfig(surveyAnimationSet);
                break;
            case "FINGER_RIPPLE":
                // The V2 hand ripple is used only when the feature flag is on and the device is
                // Nougat or later. Otherwise this falls back to the plain ripple.
                if (FlowConfigManager.getInstance().isFeatureEnabled("force_discovery_hand_ripple") &&
                        !DisplayUtils.isBeforeNougat()) {
                    currentPointer = pointerFactory.create(PointerType.FINGER_RIPPLE_V2);
                } else {
                    currentPointer = pointerFactory.create(PointerType.RIPPLE);
                }

                break;
            case "NEGATIVE_UI":
                // In a manual sequence, the action variant reports user actions to
                // onActionPerformed, which dismisses. Other sequences use the plain negative-UI
                // view.
                if ("MANUAL_SEQUENCE".equals(sequenceType)) {
                    currentPointer = pointerFactory.create(PointerType.NEGATIVE_UI_ACTION);
                    ActionPointerView actionPointerView =
                            ((NegativeUiActionOutput) currentPointer).getRootFrame();
                    actionPointerView.setActionPerformedListener(this);

                    if (highlightClickable)
                        actionPointerView.setShouldHighlightAreaBeClickable(true);

                } else {
                    currentPointer = pointerFactory.create(PointerType.NEGATIVE_UI);

                    NegativeUIView negativeUIView = ((NegativeUiOutput) currentPointer).refreshLayout();

                    if (highlightClickable)
                        negativeUIView.setShouldHighlightAreaBeClickable(true);
                }

                // Negative-UI pointers report scrolls, so onScrollStart and onScrollEnd can pause
                // display.
                currentPointer.setScrollListener(this);
                break;
            case "NONE":
                currentPointer = null;
                break;
        }

        // Set even for "NONE". updatePosition still returns early on a null pointer.
        pointerReady = true;

        // The pointer is built hidden. The next updatePosition or updateArrow decides when it
        // appears.
        if (currentPointer != null) currentPointer.hide();
    }

    /**
     * Sends all three tooltip callbacks to this controller: clicks go to onClick2, dismissals to
     * onDismiss, and outside clicks to onOutsideTooltipClick, and each of them calls dismiss.
     */
    private void configurePointer(TooltipInfo tooltipInfo) {
        TooltipOutput pointer = ((TooltipOutput) currentPointer);
        pointer.setTooltipData(tooltipInfo);
        TooltipView tooltipView = pointer.getRootFrame();
        tooltipView.setClickListener(this);
        tooltipView.setDismissListener(this);
        tooltipView.setOutsideClickListener(this);
    }

    private void cancelPendingShow() {
        if (delayHandler != null && pendingShow != null) delayHandler.removeCallbacks(pendingShow);
        pendingShow = null;
    }

    /**
     * Hides the pointer, stops a finger animation before remove, then clears the arrow. It also
     * cancels a pending delayed show, so no pointer reappears afterward.
     */
    void clearPointer() {
        cancelPendingShow();

        if (currentPointer != null) {
            currentPointer.hide();

            if (isArrowPointer()) ((FingerOutput) currentPointer).stopAnimation();

            currentPointer.remove();
            currentPointer = null;
        }

        clearArrow();
    }

    private void clearArrow() {
        if (arrowPointer != null) {
            arrowPointer.hide();
            arrowPointer.remove();
            arrowPointer = null;
        }
    }

    /**
     * While the SDK is active, this only wires the highlight and records the rect, without showing
     * or laying out. Otherwise it clears any arrow, then scrolls into view, shows, or relays out
     * the main pointer.
     */
    void updatePosition(Rect rect, View targetedView, View anchorView, boolean fromUpdateList) {
        if (SdkCore.isActive()) {
            updateHighlight(targetedView, rect);
            lastRect = rect;

            return;
        }

        clearArrow();

        if (!pointerReady || currentPointer == null || rect == null) return;

        updateHighlight(targetedView, rect);

        if (paused) {
            currentPointer.hide();

            return;
        }

        // On the first call from the update list, the pointer only scrolls the target into view
        // and returns while still hidden. The next call shows it.
        if (fromUpdateList && !shownOnce) {
            positionPointer(rect, anchorView);
            shownOnce = true;

            return;
        }

        // For a negative pointer, this asks the owner to hide, focuses the target's EditText once,
        // and on the first pass only scrolls into view.
        if (currentPointer.isNegative()) {
            hideCallback.onHideRequested();

            if (!clickHandled) {
                PointerClickUtils.focusFirstEditText(targetedView);
                clickHandled = true;
            }

            if (!shownOnce) {
                positionPointer(rect, anchorView);
                shownOnce = true;
                return;
            }
        }

        currentPointer.show();

        // Relayout happens only when the rect changed. A finger animation is restarted so it plays
        // from the new position.
        if (!DisplayUtils.isSameRect(lastRect, rect)) {
            currentPointer.layoutPointer(lastRect, rect);

            if (isArrowPointer()) {
                ((FingerOutput) currentPointer).restartAnimation();
            }
        }

        lastRect = rect;
    }

    /**
     * Runs once per step, and only for blocking pointers. A null or non-blocking pointer returns
     * before highlightShown is set, so a later call retries. With the SDK active, a clickable
     * non-negative pointer attaches to the view; otherwise the pointer takes the click with bounds
     * set to rect. With the SDK inactive the rule is reversed: a non-clickable non-negative
     * pointer takes the click itself, and every other case attaches to the view.
     */
    private void updateHighlight(View targetedView, Rect rect) {
        if (highlightShown || currentPointer == null) return;

        if (!currentPointer.isBlocking()) return;

        if (SdkCore.isActive()) {
            if (clickable && !currentPointer.isNegative()) {
                currentPointer.attachClickListener(targetedView, this);
            } else {
                currentPointer.setClickListener(this);

                if (!DisplayUtils.isSameRect(lastRect, rect))
                    currentPointer.setBounds(rect);
            }
        } else {
            if (!clickable && !currentPointer.isNegative()) {
                currentPointer.setClickListener(this);

                if (!DisplayUtils.isSameRect(lastRect, rect))
                    currentPointer.setBounds(rect);
            } else {
                currentPointer.attachClickListener(targetedView, this);
            }
        }

        highlightShown = true;
    }

    private boolean isArrowPointer() {
        return currentPointer instanceof FingerOutput;
    }

    void resetRect() {
        lastRect = null;
    }

    /**
     * Swaps the main pointer for the arrow. Negative pointers first get the same hide-request,
     * focus and first-scroll handling as in updatePosition.
     */
    void updateArrow(Rect rect, final Rect progressIndicatorRect, int arrowDirection,
                     final int progressType, View targetedView, final View anchorView, boolean fromUpdateList) {
        if (SdkCore.isActive()) return;

        if (currentPointer != null) {
            if (fromUpdateList && !shownOnce) {
                positionPointer(progressIndicatorRect, anchorView);
                shownOnce = true;
            }

            if (currentPointer.isNegative()) {
                hideCallback.onHideRequested();
                PointerClickUtils.focusFirstEditText(targetedView);
                clickHandled = true;

                if (!shownOnce) {
                    positionPointer(rect, anchorView);
                    shownOnce = true;
                    return;
                }

                // When progressType is 1, a negative pointer hides the keyboard and returns, so no
                // arrow is shown.
                if (progressType == 1) {
                    DisplayUtils.hideKeyboard(SdkCore.getInstance().getLifecycleTracker().getCurrentActivity());
                    return;
                }
            }

            currentPointer.hide();
        }

        if (!pointerReady || rect == null) return;

        // The arrow is created once and reused until clearArrow runs.
        if (arrowPointer == null) {
            arrowPointer = pointerFactory.create(PointerType.ARROW);
        }

        arrowPointer.show();
        arrowPointer.setScrollListener(this);

        final ArrowOutput progressOutput = (ArrowOutput) arrowPointer;

        // The click callback is replaced on every call, so it uses this call's progressType,
        // progressIndicatorRect and anchorView.
        progressOutput.setArrowClickCallback(new ArrowOutput.ArrowClickCallback() {
            @Override
            public void onArrowClick() {
                progressOutput.handleClick(progressType, progressIndicatorRect,
                        anchorView);
            }
        });

        // When the rect is unchanged, the arrow keeps its current layout.
        if (!DisplayUtils.isSameRect(lastRect, rect))
            arrowPointer.layoutPointerAt(lastRect, rect, arrowDirection);

        lastRect = rect;
    }

    private void positionPointer(Rect rect, View view) {
        currentPointer.scrollToVisible(rect, view);
    }

    @Override
    public void onActionPerformed() {
        dismiss();
    }


    @Override
    public void onDismiss() {
        dismiss();
    }

    /**
     * Hides both pointers. onScrollEnd only clears paused, and the next updatePosition shows the
     * pointer again.
     */
    @Override
    public void onScrollStart() {
        paused = true;

        if (currentPointer != null) currentPointer.hide();
        if (arrowPointer != null) arrowPointer.hide();
    }

    @Override
    public void onScrollEnd() {
        paused = false;
    }

    /**
     * Fully resets the controller for a new flow by removing the pointers, forgetting the rect,
     * unpausing and clearing the per-step flags.
     */
    public void reset() {
        clearPointer();
        resetRect();
        paused = false;
        resetFlags();
    }

    /**
     * Clears only the one-time flags and leaves the current pointer in place.
     */
    void resetFlags() {
        shownOnce = false;
        clickHandled = false;
        highlightShown = false;
    }

    @Override
    public void onClick2() {
        dismiss();
    }

    /**
     * Removes the pointers before notifying, so the listener runs with nothing on screen.
     */
    private void dismiss() {
        clearPointer();

        if (listener != null) listener.onFinished();
    }

    @Override
    public void onOutsideTooltipClick() {
        dismiss();
    }

    /**
     * Reached from accessibility clicks and from listeners attached in updateHighlight. It removes
     * a blocking pointer's overlay, then forwards the click to the listener given at construction.
     */
    @Override
    public void onAction() {
        JinyLogger.debug("onPointerClicked called");

        if (currentPointer != null) {
            if (currentPointer.isBlocking()) {
                currentPointer.removeOverlay();
            }
        }

        if (clickListener != null)
            clickListener.onAction();
    }
}
