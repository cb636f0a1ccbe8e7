package com.teldalor.android.detection;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.data.models.config.Trigger;

public interface DetectionListener {
    /**
     * Called when a new trigger is detected.
     *
     * @param trigger The trigger that was detected.
     */
    void onTrigger(Trigger trigger, boolean onetime);

    /**
     * Called when an anchored position is detected.
     */
    void onAnchoredPosition(Rect tooltipRect, View overlayView, View anchorView, boolean isAnchored);

    /**
     * Called when a rect lies mostly above or below its boundary.
     *
     * @param ablRect  The anchor rectangle computed from the boundary.
     * @param secRect  A copy of the detected rectangle.
     */
    void onRectPosition(Rect ablRect, Rect secRect, int percent, int position, View rect, View detectionPoint, boolean isCenter);

    /**
     * Called when a stage transition occurs.
     *
     * @param trigger      The trigger associated with the stage.
     */
    void onStageChange(boolean success, Trigger trigger, Integer currentStage, String currentFlow);

    /**
     * Called to reset the overlay state.
     */
    void onReset();

    /**
     * Called when position detection gets updated.
     */
    void onPosition(Rect globalRect, View targets, boolean isLayoutUpd);

    /**
     * Called when the overlay detection should stop.
     */
    void onStop();

    /**
     * Called when the detection result is available.
     */
    void onResult(boolean success, Trigger alreadyVerified);
}
