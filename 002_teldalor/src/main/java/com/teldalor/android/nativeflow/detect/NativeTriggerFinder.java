package com.teldalor.android.nativeflow.detect;

import android.view.View;

import com.teldalor.android.data.models.VisibilityConfig;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.nativemodels.ViewInfo;
import com.teldalor.android.utils.AppUtils;

import java.util.List;
import java.util.Map;

/**
 * Finds the best-matching trigger for the current screen.
 */
public class NativeTriggerFinder {

    /**
     * Returns the best-matching trigger for the current screen, or
     * {@code null} if none match.
     *
     * <p>A trigger is considered a match when every node of its native stage
     * resolves to a live view; the trigger with the highest accumulated weight
     * wins, each node counting its positive {@code jiny_weight}, or 1.
     */
    public static Trigger findBestTrigger(final View mRootView, List<Trigger> triggers) {
        if (triggers == null) return null;
        Trigger bestTrigger = null;
        int bestScore = -1;

        for (Trigger trigger : triggers) {
            VisibilityConfig visibilityConfig = trigger.getStageIdentifiers();
            // Triggers without stage identifiers or a native stage are skipped.
            if (visibilityConfig == null) continue;
            NativeStage nativeStage = visibilityConfig.getNativeStage();
            if (nativeStage == null || nativeStage.getIdentifiers() == null) continue;
            boolean properMatch = true;
            int weight = 0;

            for (NativeSearchNode item : nativeStage.getIdentifiers()) {
                ViewInfo singleNode = ViewFinder.findElement(mRootView, item, null);
                if (singleNode == null || singleNode.getView() == null) {
                    properMatch = false;
                    break;
                }

                int highWeight = 1;
                Map<String, Object> matchesInfo = item.getMatches();
                // Absent, empty or non-positive weights count as 1. Example: weights 3, absent and
                // -2 give 3+1+1=5.
                if (matchesInfo == null || matchesInfo.isEmpty() || matchesInfo.get("jiny_weight") == null || (highWeight = AppUtils.toInt(matchesInfo.get("jiny_weight"))) <= 0) {
                    highWeight = 1;
                }
                weight += highWeight;
            }

            // Ties keep the earlier trigger. A stage with no identifiers scores 0 and still beats
            // the start value of -1.
            if (!properMatch || weight <= bestScore) {
                continue;
            }
            bestScore = weight;
            bestTrigger = trigger;
        }
        return bestTrigger;
    }
}
