package com.teldalor.android.nativeflow.detect;

import android.view.View;

import com.teldalor.android.Defaults;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.ViewInfo;
import com.teldalor.android.overlay.RectPositioner;

import java.util.List;
import java.util.Map;

/**
 * Decides which page of a flow matches the current screen, by scoring each
 * page's {@link NativeSearchNode} groups against the live view hierarchy.
 *
 * <p>A <em>group</em> matches only when every one of its nodes resolves to a
 * live view. A <em>page</em> matches when any of its groups matches.
 */
public class NativeBundleMatcher {

    /**
     * Returns the best-matching page of a flow, or {@code null} if none match.
     */
    public static NativePage findBestBundle(View mRootView, List<NativePage> pages, Integer currentPage) {
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        NativePage bestMatching = null;
        int bestScore = -1;

        for (NativePage page : pages) {
            // Conflict checking is on here, so nodes tagged with another page id can reject a
            // page.
            int score = scoreGroupsStrict(mRootView, page.getIdentifierGroups(), true, page.hasMultipleIdentifierGroups(), currentPage, page.isShouldCheckPrevId());
            // The strict comparison keeps the earlier page when scores tie.
            if (score != -1 && score > bestScore) {
                bestScore = score;
                bestMatching = page;
            }
        }

        return bestMatching;
    }

    /**
     * Returns true when at least one node group matches the live hierarchy.
     */
    public static boolean matchesAnyGroup(View mRootView, List<List<NativeSearchNode>> groups) {
        return scoreGroups(mRootView, groups) != -1;
    }

    /** Scores a single page's node groups; a higher score means a better match. */
    public static int scoreGroups(View mRootView, List<List<NativeSearchNode>> groups) {
        // Conflict checking is off and no current page is passed.
        return scoreGroupsStrict(mRootView, groups, false, false, null, false);
    }

    /**
     * Scores a single page's node groups; a higher score means a better match.
     *
     * <p>Every node in a group must resolve to a live, non-conflicting view.
     * The score of the first matching group is returned: 1 plus the weight of
     * each node ({@code jiny_weight}, or 1).
     *
     * @return {@code -1} when no group sticks, or when the page is conflicting.
     */
    private static int scoreGroupsStrict(View mRootView, List<List<NativeSearchNode>> identifierNodes, boolean checkEnabled, boolean hasMultipleGroups, Integer currentPage, boolean checkPrevId) {
        if (identifierNodes == null || identifierNodes.isEmpty()) {
            return -1;
        }
        // The first group that matches wins, even if a later group would score higher. An empty
        // group matches with score 1.
        for (List<NativeSearchNode> nodeGroup : identifierNodes) {
            boolean nodeGroupMatched = true;
            // Starts at 1. Example: two nodes, one weighing 3 and one unweighted, score 1+3+1=5.
            int weight = 1;

            for (NativeSearchNode node : nodeGroup) {

                ViewInfo elementInfo = ViewFinder.findElement(mRootView, node);
                if (elementInfo == null || elementInfo.getView() == null) {
                    nodeGroupMatched = false;
                    break;
                }
                if (isConflicting(checkEnabled, hasMultipleGroups, currentPage, node)) {
                    nodeGroupMatched = false;
                    break;
                }
                // Depends only on currentPage and checkPrevId, so it gives the same result for
                // every node.
                if (!RectPositioner.isNullActivityAllowed(currentPage, checkPrevId)) {
                    nodeGroupMatched = false;
                    break;
                }
                Map<String, Object> matches = node.getMatches();
                int nodeWeight = 1;
                if (matches != null && matches.get("jiny_weight") != null) {
                    // jiny_weight must be integral text; anything else throws
                    // NumberFormatException.
                    nodeWeight = Integer.parseInt(matches.get("jiny_weight").toString());
                }
                weight += nodeWeight;
            }
            if (nodeGroupMatched) {
                return weight;
            }
        }
        return -1;
    }

    /**
     * A node tagged with a different page id is conflicting, i.e. it should not
     * be considered a match for the current screen.
     */
    private static boolean isConflicting(boolean checkEnabled, boolean hasMultipleGroups, Integer currentPage, NativeSearchNode node) {
        Integer pageId = node.getPageId();
        // Conflicts count only when checking is on, the page has several groups, a current page is
        // known, and the node's page id is set, not UNSET_VALUE, and different.
        return checkEnabled && hasMultipleGroups && currentPage != null
                && pageId != null && !Defaults.UNSET_VALUE.equals(pageId) && !currentPage.equals(pageId);
    }
}
