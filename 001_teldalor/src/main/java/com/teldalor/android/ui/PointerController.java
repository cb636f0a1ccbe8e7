/*
 * Owns at most one on-screen pointer output and reports its movement and closing to a
 * PointerListener. showPointer removes the old output, builds one for the given type name and
 * keeps it hidden. moveTo later supplies a target rectangle and shows it. Tooltip outputs send
 * their finish, dismiss and negative events back here, which removes the pointer and notifies the
 * listener.
 */
package com.teldalor.android.ui;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.data.models.animation.AnimationSet2;
import com.teldalor.android.data.models.tooltip.TooltipInfo;
import com.teldalor.android.ui.tooltip.TooltipView;
import com.teldalor.android.ui.custom.TooltipNegativeUIBg;
import com.teldalor.android.ui.output.FingerOutput;
import com.teldalor.android.ui.output.OutputBase;
import com.teldalor.android.ui.output.PointerFactory;
import com.teldalor.android.ui.output.PointerType;
import com.teldalor.android.ui.output.TooltipOutput;
import com.teldalor.android.util.DisplayUtils;

public class PointerController implements TooltipView.TooltipFinishListener, TooltipView.TooltipDismissListener, TooltipNegativeUIBg.NegativeListener {
    private OutputBase pointer;
    private PointerListener callback;
    private Rect lastRect;
    private PointerFactory pointerFactory;

    public PointerController(PointerListener callback) {
        this.callback = callback;
        pointerFactory = new PointerFactory();
    }

    /**
     * Type names map to PointerType values, and "NORMAL" gives a ripple. "NONE" or any unmatched
     * name leaves no pointer, because hidePointer already nulled it, so later moveTo calls do
     * nothing. Clearing lastRect makes the first moveTo always lay out and report a move.
     */
    public void showPointer(String pointerAnimationType, AnimationSet2 pointerAnimation, TooltipInfo tooltipInfo) {
        hidePointer();
        clearRect();
        switch (pointerAnimationType) {
            case "NONE":
                pointer = null;
                break;
            case "TOOLTIP":
                pointer = pointerFactory.create(PointerType.TOOLTIP);
                configureTooltip(tooltipInfo);
                break;
            case "NEGATIVE_TOOLTIP":
                pointer = pointerFactory.create(PointerType.NEGATIVE_TOOLTIP);
                configureTooltip(tooltipInfo);
                break;
            case "NEGATIVE_LIGHT_BG_TOOLTIP":
                pointer = pointerFactory.create(PointerType.NEGATIVE_LIGHT_BG_TOOLTIP);
                configureTooltip(tooltipInfo);
                break;
            case "NORMAL":
                pointer = pointerFactory.create(PointerType.RIPPLE);
                break;
            case "FINGER":
                pointer = pointerFactory.create(PointerType.FINGER);
                ((FingerOutput) this.pointer).setSwipeConfig(pointerAnimation);
                break;
        }
        if (pointer != null) {
            pointer.hide();
        }
    }

    /**
     * Expects pointer to hold a tooltip output from the factory. Registers this controller as the
     * tooltip view's dismiss, finish and negative listener.
     */
    private void configureTooltip(TooltipInfo tooltipInfo) {
        TooltipOutput tooltip = (TooltipOutput) pointer;
        tooltip.setTooltipData(tooltipInfo);
        TooltipView tipView = tooltip.getRootFrame();
        tipView.setOnDismissListener(this);
        tipView.setOnFinishListener(this);
        tipView.setOnNegativeListener(this);
    }

    public void hidePointer() {
        if (pointer != null) {
            pointer.hide();
            pointer.remove();
            pointer = null;
        }
    }

    /**
     * Always shows the pointer. Only when the rectangle differs from the last one does it call
     * onMove and animate the layout from the old rectangle to the new. The target is stored as the
     * next starting point.
     */
    public void moveTo(final Rect targetRect, final View targetView) {
        if (pointer == null || targetRect == null) {
            return;
        }
        pointer.show();
        if (!DisplayUtils.rectsEqual(lastRect, targetRect)) {
            callback.onMove();
            pointer.layoutPointer(lastRect, targetRect);
        }
        lastRect = targetRect;
    }

    private void clearRect() {
        lastRect = null;
    }

    @Override
    public void onTooltipFinished() {
        hidePointer();
        if (callback != null)
            callback.onFinished();
    }

    /**
     * Dismiss and negative events share this path and report onDismissed, while a finished tooltip
     * reports onFinished.
     */
    private void dismiss() {
        hidePointer();
        if (callback != null)
            callback.onDismissed();
    }

    @Override
    public void onTooltipDismissed() {
        dismiss();
    }

    @Override
    public void onNegativeDismissed() {
        dismiss();
    }

    public interface PointerListener {
        void onMove();

        void onDismissed();

        void onFinished();
    }
}
