/*
 * Works out where a target rectangle sits against a boundary, tells a FlowController.FlowCallback
 * about targets lying mostly outside it, stores the chosen language in the FlowConfigManager
 * singleton, and limits when the NULL_ACTIVITY page is accepted. computeRectPosition drives both
 * isCenteredPosition and notifyRectPosition.
 */
package com.teldalor.android.detection;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.DetectionIds;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.flow.FlowController;
import com.teldalor.android.ui.output.CustomAnimationOutput;

public class PageUtils {
    public static boolean isCenteredPosition(Rect bounds, Rect boundaryRect) {
        int rectType = computeRectPosition(bounds, boundaryRect);
        return 5 == rectType;
    }

    // 5: mostly inside the boundary, 4: mostly below it, 2: mostly above it
    private static int computeRectPosition(Rect bounds, Rect boundaryRect){
        // default base
        int rectPosition = 5;
        // A target counts as below once 60% of its height passes the boundary's bottom; e.g. top
        // 900, height 200, bottom 1000 gives 1020 > 1000, so 4. Tested first, so it wins when both
        // cases hold.
        if ((bounds.top + bounds.height()*0.6) > boundaryRect.bottom) {
            rectPosition = 4;
        }else if((bounds.bottom - bounds.height()*0.4) < boundaryRect.top) {
            rectPosition = 2;
        }
        return rectPosition;
    }

    /**
     * Only a target mostly above or below fires the callback and returns false; a centred one
     * returns true silently. The callback gets the position (4 or 2) followed by a fixed 2.
     */
    public static boolean notifyRectPosition(Rect bounds, Rect outRect, View tooltip, View nodeView, FlowController.FlowCallback listener, boolean isAnchored) {
        Rect workingRect = new Rect(bounds);
        boolean isAllow = true;
        int rectPosition = computeRectPosition(bounds, outRect);
        switch (rectPosition) {
            case 4:
                isAllow = false;
                listener.onRectPosition(computeAnchorRect(outRect), workingRect,4,2,tooltip,nodeView,isAnchored);
                break;
            case 2:
                isAllow = false;
                listener.onRectPosition(computeAnchorRect(outRect), workingRect,2,2,tooltip,nodeView,isAnchored);
                break;
            default:
        }
        return isAllow;
    }

    public static void setLanguage(String languageId){

        String extractedLanguage = languageId;
        // A null id falls back to "ang", which sets the language code but leaves any earlier
        // selected language unchanged.
        if (extractedLanguage == null) {
            extractedLanguage = "ang";
        }

        FlowConfigManager dataStore = FlowConfigManager.getInstance();
        dataStore.setLanguageCode(extractedLanguage);

        if (!"ang".equals(extractedLanguage)){
            dataStore.setSelectedLanguage(extractedLanguage);
        }
    }

    public static boolean isNullActivityAllowed(Integer closeValue, boolean isCustomOtb) {
        if (!isCustomOtb){
            return true;
        }

        if(!DetectionIds.NULL_ACTIVITY.equals(closeValue)){
            return true;
        }

        int count = FlowConfigManager.getSeenIdCount();
        JinyLogger.debug("NullActivity Count " + count);
        // With the custom flag set, NULL_ACTIVITY passes only when the seen-id count is 1 or 2.
        return !(count > 2 || count <= 0);
    }

    public static Rect computeAnchorRect(Rect rect) {
        Rect out = new Rect();
        int innerMargin = DisplayUtils.dpToPx(SdkCore.getInstance().getContext(),8);
        int outerMargin = DisplayUtils.dpToPx(SdkCore.getInstance().getContext(),CustomAnimationOutput.marginPx);

        out.left = innerMargin;
        // Builds a strip outerMargin tall ending innerMargin above the bottom, using only the
        // boundary's size, so the result ignores its offset.
        out.top = rect.height() - outerMargin - innerMargin;
        out.right = rect.width() - innerMargin;
        out.bottom = rect.height() - innerMargin;
        return out;
    }
}
