/*
 * Scores how well a view hierarchy matches groups of identifiers, both to pick a native page and
 * to test visibility. A group counts only when the view for every identifier in it is found.
 * findBestNativePage keeps the highest-scoring page, while matches only asks whether any group
 * matched.
 */
package com.teldalor.android.flow.matcher;

import android.view.View;

import com.teldalor.android.JinyConstants;
import com.teldalor.android.data.models.nativemodels.Identifier;
import com.teldalor.android.data.models.nativemodels.NativeViewInfo;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.detection.PageUtils;

import java.util.List;
import java.util.Map;

public class NativeMatcher {

    /**
     * Pages scoring -1 are skipped, and the strict comparison keeps the earlier page on ties; null
     * or empty input gives null.
     */
    public static Page findBestNativePage(View root, List<Page> pages, Integer currentPageId) {
        if (pages != null && !pages.isEmpty()) {
            int bestScore = -1;
            Page best = null;

            for (Page page : pages) {
                int score = computeWeight(root, page.getIdentifiers(), true, page.hasMultipleIdentifierGroups(), currentPageId, page.isShouldCheckPrevId());
                if (score != -1 && score > bestScore) {
                    bestScore = score;
                    best = page;
                }
            }

            return best;
        } else {
            return null;
        }
    }

    public static boolean matches(View root, List<List<Identifier>> identifierGroups) {
        return score(root, identifierGroups) != -1;
    }

    private static int score(View root, List<List<Identifier>> identifierGroups) {
        return computeWeight(root, identifierGroups, false, false, null, false);
    }

    // Returns the weight of the first group whose identifiers all match, or -1 if none does
    private static int computeWeight(View root, List<List<Identifier>> identifierGroups, boolean checkPage, boolean hasMultipleGroups, Integer currentPageId, boolean shouldCheckPrevId) {
        // Each group starts at 1, and each matched identifier adds its jiny_weight or 1; example:
        // identifiers weighted 3 and unset give 1+3+1=5. A group with no identifiers matches with
        // 1, and a non-numeric jiny_weight makes parseInt throw.
        int weight = 1;
        int weightval = 1;
        if (identifierGroups != null && !identifierGroups.isEmpty()) {
            for (List<Identifier> group : identifierGroups) {
                boolean allGood = true;

                for (Identifier identifier : group) {
                    NativeViewInfo viewInfo = ViewFinder.findViewMatch(root, identifier);
                    // Page exclusion applies only when called from findBestNativePage; matches
                    // passes checkPage as false, so isExcluded is false there.
                    if (viewInfo == null || viewInfo.getView() == null || isExcluded(checkPage, hasMultipleGroups, currentPageId, identifier) || !PageUtils.isNullActivityAllowed(currentPageId, shouldCheckPrevId)) {
                        allGood = false;
                        break;
                    }

                    Map<String, Object> matchObj = identifier.getMatches();
                    if (matchObj != null && matchObj.get("jiny_weight") != null) {
                        weightval = Integer.parseInt(matchObj.get("jiny_weight").toString());
                    }

                    weight += weightval;
                    // Reset per identifier so one weighted identifier does not raise the ones
                    // after it.
                    weightval = 1;
                }

                if (allGood) {
                    return weight;
                }

                weight = 1;
            }

            return -1;
        } else {
            return -1;
        }
    }

    // True when the identifier is bound to a page other than the current one
    private static boolean isExcluded(boolean checkPage, boolean hasMultipleGroups, Integer currentPageId, Identifier identifier) {
        Integer idenPageId = identifier.getPageId();
        return checkPage && hasMultipleGroups && currentPageId != null && idenPageId != null
                && !JinyConstants.UNSET_ID.equals(idenPageId) && !currentPageId.equals(idenPageId);
    }
}
