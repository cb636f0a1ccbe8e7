/*
 * Chooses the configured trigger whose native stage identifiers are all present in the view tree,
 * preferring the highest total weight.
 */
package com.teldalor.android.flow.matcher;

import android.view.View;

import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.data.models.TriggerConfig;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.Identifier;
import com.teldalor.android.data.models.nativemodels.NativeViewInfo;
import com.teldalor.android.data.models.nativemodels.Stage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TriggerMatcher {

    /**
     * Skips triggers that lack stage config, a native stage or its identifier list; ties keep the
     * earlier trigger, and null input gives null. Weights start at 0, and each matched identifier
     * adds 1 unless jiny_weight parses to a positive value. Example: weights unset, 0 and 4 give
     * 1+1+4=6, because 0 is not positive and counts as 1.
     */
    public static Trigger findBestTrigger(View root, List<Trigger> triggerList) {
        if (triggerList == null) {
            return null;
        } else {
            Trigger bestTrigger = null;
            int bestWeight = -1;
            Iterator iterator = triggerList.iterator();

            while(true) {
                Trigger trigger;
                Stage stage;
                do {
                    TriggerConfig triggerConfig;
                    do {
                        if (!iterator.hasNext()) {
                            return bestTrigger;
                        }

                        trigger = (Trigger)iterator.next();
                        triggerConfig = trigger.getStageIdentifiers();
                    } while(triggerConfig == null);

                    stage = triggerConfig.getNativeStage();
                } while(stage == null || stage.getStageIdentifiers() == null);

                int weight = 0;
                boolean allMatched = true;
                Iterator iteratorIdentifier = stage.getStageIdentifiers().iterator();

                while(iteratorIdentifier.hasNext()) {
                    Identifier identifier = (Identifier)iteratorIdentifier.next();
                    NativeViewInfo viewInfo = ViewFinder.findViewMatch(root, identifier);
                    if (viewInfo == null || viewInfo.getView() == null) {
                        allMatched = false;
                        break;
                    }

                    int weightval = 1;
                    Map<String, Object> matches = identifier.getMatches();
                    if (matches != null && !matches.isEmpty()) {
                        Object weightObj = matches.get("jiny_weight");
                        if (weightObj != null) {
                            int weightObjval = DisplayUtils.parseIntOrDefault(weightObj);
                            if (weightObjval > 0) {
                                weightval = weightObjval;
                            }
                        }
                    }

                    weight += weightval;
                }

                // A trigger with an empty identifier list matches with weight 0, so it can still
                // win when nothing else matches.
                if (allMatched && weight > bestWeight) {
                    bestWeight = weight;
                    bestTrigger = trigger;
                }
            }
        }
    }
}
