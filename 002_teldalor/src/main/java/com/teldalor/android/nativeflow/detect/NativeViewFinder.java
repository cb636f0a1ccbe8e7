package com.teldalor.android.nativeflow.detect;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.ActivityFilter;
import com.teldalor.android.data.models.config.LanguageStage;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.RecyclerInfo;
import com.teldalor.android.data.models.nativemodels.ViewInfo;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.AppUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Finds stages and views inside the live view hierarchy, and inspects web
 * views in it.
 *
 * <p>Stage matching scores each candidate by the summed weight of its nodes
 * that resolve to a live view; the candidate with the highest score wins.
 * A candidate whose nodes do not all resolve is discarded outright.
 */
public class NativeViewFinder {

    /**
     * Returns the best-matching stage of a page, or {@code null} if none match.
     */
    public static NativeStage findBestStage(View mRootView, List<NativeStage> stages) {
        if (stages == null) return null;
        NativeStage bestStage = null;
        int bestScore = -1;

        for (NativeStage stage : stages) {
            // Null stages and stages without identifiers are skipped. A stage with an empty
            // identifier list scores 0 and can still win.
            if (stage == null || stage.getIdentifiers() == null) continue;
            int score = scoreStage(mRootView, stage);
            // Strict comparison keeps the earlier stage on ties, and a score of -1 never beats the
            // start value.
            if (score > bestScore) {
                bestScore = score;
                bestStage = stage;
            }
        }
        return bestStage;
    }

    /**
     * Returns the summed weight of {@code items}, or {@code -1} the moment one
     * of them fails to resolve in the hierarchy.
     */
    public static int scoreItems(View mRootView, List<NativeSearchNode> items) {
        // Starts at 0, unlike page scoring, which starts at 1. getMatches() must be non-null here.
        int weight = 0;

        for (NativeSearchNode item : items) {
            ViewInfo singleNode = ViewFinder.findElement(mRootView, item);
            if (singleNode == null || singleNode.getView() == null) {
                return -1;
            }
            int itemWeight = 1;
            Object matchWeight = item.getMatches().get("jiny_weight");
            if (matchWeight != null) {
                itemWeight = Integer.parseInt(matchWeight.toString());
            }
            weight += itemWeight;
        }
        return weight;
    }

    private static int scoreStage(View mRootView, NativeStage stage) {
        int weight = 0;
        for (NativeSearchNode item : stage.getIdentifiers()) {
            ViewInfo singleNode = ViewFinder.findElement(mRootView, item);
            if (singleNode == null || singleNode.getView() == null) {
                return -1; // if one of the elements fail to navigate its stage.
            }

            // This mutates the stage during scoring. The last node with an offset wins, and the
            // info stays even when a later node fails or another stage wins.
            if (singleNode.getOffset() != null) {
                stage.setRecyclerInfo(new RecyclerInfo(singleNode.getView(), singleNode.getOffset(), singleNode.getIndex()));
            }
            int itemWeight = 1;
            Object matchWeight = item.getMatches().get("jiny_weight");
            if (matchWeight != null) {
                itemWeight = Integer.parseInt(matchWeight.toString());
            }
            weight += itemWeight;
        }
        return weight;
    }

    /**
     * Returns the target's bounds relative to the root view, shifted by the
     * root view's left and top padding.
     */
    public static Rect getRelativeRect(View mRootView, View mTargetView) {
        if (mTargetView == null) return null;

        Rect viewBounds = ViewFinder.getViewBounds(mRootView, mTargetView);

        Rect relativeRect = new Rect();
        // Right and bottom are shifted by left and top padding too. Example: bounds
        // (100,200,300,260) with padding left 16 and top 24 give (84,176,284,236).
        relativeRect.left = viewBounds.left - mRootView.getPaddingLeft();
        relativeRect.top = viewBounds.top - mRootView.getPaddingTop();
        relativeRect.right = viewBounds.right - mRootView.getPaddingLeft();
        relativeRect.bottom = viewBounds.bottom - mRootView.getPaddingTop();
        return relativeRect;
    }

    public static View findActionTarget(View mRootView, PointerIdentifier action, RecyclerInfo cacheInfo, String region) {
        if (action == null || action.getPointerType() == null) {
            return null;
        }

        // A "NONE" target type has no view to point at.
        if ("NONE".equals(action.getSearchType())) {
            return null;
        }

        if (cacheInfo != null && cacheInfo.getPosition() != null && cacheInfo.getRelativePointerIndex() != null) {
            // The search runs under the cached row view. Example: relative index 2 at position 5
            // gives index 7.
            Integer index = cacheInfo.getRelativePointerIndex() + cacheInfo.getPosition();
            return ViewFinder.findView(mRootView, action, cacheInfo.getView(), index, region);
        }

        return ViewFinder.findView(mRootView, action, null, null, region);
    }

    /**
     * Walks the view tree breadth-first looking for a visible {@link WebView}.
     * Ignored web views are skipped and the walk continues.
     */
    public static boolean detectWebView(View view, String canvasType) {

        Queue<View> queue = new LinkedList<>();
        queue.add(view);
        GuideState settings = Jiny.getPreferences();

        while (!queue.isEmpty()) {
            View iView = queue.remove();
            // An invisible view is skipped along with its whole subtree.
            if (iView.getVisibility() != View.VISIBLE) {
                continue;
            }
            // WebView extends ViewGroup, so leaf views can never be web views and are dropped.
            if (!(iView instanceof ViewGroup)) {
                continue;
            }
            // canvasType must be non-null. Only the first visible web view that is not ignored is
            // reported.
            if (canvasType.equals("WEB_VIEW") && iView instanceof WebView) {

                WebView ar = (WebView) iView;
                Activity activity = Jiny.getCurrentActivity();
                if (activity != null) {
                    JinyLogger.logDebug("jiny detected WebView in activity : " + activity.getClass().getCanonicalName());
                    JinyLogger.logDebug("jiny detected WebView : " + iView.getClass().getCanonicalName());
                }

                if (isIgnoredWebView(settings, iView, ar)) {
                    // Skipping an ignored web view also skips its children.
                    continue;
                }
                // The scale is captured only when a different instance is first seen.
                if (settings.getWebView() != ar) {
                    settings.setWebView(ar);
                    settings.setScale(ar.getScale());
                }
                return true;
            }
            ViewGroup viewGroup = (ViewGroup) iView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                queue.add(viewGroup.getChildAt(i));
            }
        }
        return false;
    }

    private static boolean isIgnoredWebView(GuideState settings, View iView, WebView ar) {
        // A web view without a URL, or with an empty one, is never reported.
        return ar.getVisibility() != View.VISIBLE || ar.getUrl() == null || ar.getUrl().isEmpty()
                || isAdOrBlockedWebView(settings, iView, ar);
    }

    /**
     * Returns true for ad web views (known ad canonical-name prefix), for web
     * views whose class name contains an entry of the configured list, and for
     * web views matched by a block rule.
     */
    private static boolean isAdOrBlockedWebView(GuideState settings, View iView, WebView ar) {
        String canonicalName = iView.getClass().getCanonicalName();
        String resourceName = AppUtils.getResourceName(iView);
        // getCanonicalName is null for anonymous and local classes. Both prefix checks are then
        // skipped, and rules receive a null name.
        boolean isBlockedByCanonicalName = canonicalName != null
                && (canonicalName.startsWith("com.google.android.gms.ads.internal.webview") || containsAny(settings.getNativeIgnored(), canonicalName));
        return isBlockedByCanonicalName || matchesBlockRule(settings.getIgnoredElements(), canonicalName, resourceName, ar.getUrl());
    }

    /**
     * Each rule has an {@code activityName} that must match the current screen
     * and at least one attribute (className / id). When the rule matches, the
     * web view is blocked.
     */
    private static boolean matchesBlockRule(List<ActivityFilter> rules, String canonicalName, String resourceName, String url) {
        if (rules == null || rules.isEmpty()) return false;

        Activity activity = Jiny.getCurrentActivity();
        for (ActivityFilter rule : rules) {
            // A rule applies only on the activity it names, and only if it sets className or id.
            if (rule.activityName == null) continue;
            if (activity == null || activity.getClass().getCanonicalName() == null) continue;
            if (!activity.getClass().getCanonicalName().equals(rule.activityName)) continue;
            if (rule.className == null && rule.id == null) continue;
            if (rule.matches(canonicalName, resourceName, url)) return true;
        }
        return false;
    }

    private static boolean containsAny(List<String> values, String target) {
        if (values == null || values.size() == 0) return false;
        for (String value : values) {
            // This is a substring test, not an exact match.
            if (target.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static View findViewForAction(View mRootView, PointerIdentifier action) {
        GuideState settings = Jiny.getPreferences();
        return ViewFinder.findView(mRootView, action, null, null, settings.getRegion());
    }

    public static View findActionView(View mRootView, PointerIdentifier action) {
        if (action == null) {
            return null;
        }

        return findViewForAction(mRootView, action);
    }

    public static String resolveLocaleTag(Trigger trigger, View mRootView) {

        LanguageStage languageIdentifier = trigger.getLanguageIdentifier();
        if (languageIdentifier == null || languageIdentifier.getLanguageOptions() == null || languageIdentifier.getLanguageOptions().isEmpty()) {
            // With no language options a fixed tag is returned. Null is returned only when the
            // language node is not on screen.
            return "ang";
        }

        NativeSearchNode nativeSearchNode = languageIdentifier.getNativeStageIdentifier();
        ViewInfo viewInfo = ViewFinder.findElement(mRootView, nativeSearchNode);
        if (viewInfo == null) {
            return null;
        }
        return ViewFinder.findKeyByText(viewInfo.getView(), languageIdentifier.getLanguageOptions());
    }
}
