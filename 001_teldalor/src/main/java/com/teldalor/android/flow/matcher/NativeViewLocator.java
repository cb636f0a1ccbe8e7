/*
 * Locates views and stages for native pointers and finds an eligible WebView in a view tree.
 * findBestStage picks the fully matching stage with the highest weight and stores any list-item
 * position on it; findViewForElement then uses that position to resolve a pointer inside a list.
 * getViewRect turns a found view into a rect adjusted for the root's padding. detectWebView walks
 * the tree breadth-first and records the first accepted WebView in FlowConfigManager, skipping ad
 * and ignore-listed ones; getTriggerKey reads the language key for a trigger.
 */
package com.teldalor.android.flow.matcher;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.TriggerRule;
import com.teldalor.android.data.models.config.LanguageOptions;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.Identifier;
import com.teldalor.android.data.models.nativemodels.NativeViewInfo;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.RecyclerInfo;
import com.teldalor.android.data.models.nativemodels.Stage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NativeViewLocator {

    /**
     * Weights start at 0 here, and each matched identifier adds its jiny_weight or 1; example:
     * weights unset and 2 give 3. Null stages and stages without identifiers are skipped, a stage
     * with an empty identifier list matches with weight 0, and ties keep the earlier stage.
     */
    public static Stage findBestStage(View root, List<Stage> stages) {
        if (stages == null) {
            return null;
        } else {
            Stage best = null;
            int bestWeight = -1;
            Iterator iterator = stages.iterator();

            while (true) {
                Stage stage;
                do {
                    if (!iterator.hasNext()) {
                        return best;
                    }

                    stage = (Stage)iterator.next();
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

                    Integer position = viewInfo.getPosition();
                    // Recycler info is written onto the stage as soon as one identifier is found
                    // inside a list, even if the stage later fails to match or loses on weight.
                    if (position != null) {
                        RecyclerInfo recyclerInfo = new RecyclerInfo(viewInfo.getView(), position, viewInfo.getViewId());
                        stage.setRecyclerInfo(recyclerInfo);
                    }

                    int weightval = 1;
                    // getMatches is dereferenced directly, so every identifier here must carry a
                    // matches map; a non-numeric weight makes parseInt throw.
                    Object weightObj = identifier.getMatches().get("jiny_weight");
                    if (weightObj != null) {
                        weightval = Integer.parseInt(weightObj.toString());
                    }

                    weight += weightval;
                }

                if (allMatched && weight > bestWeight) {
                    bestWeight = weight;
                    best = stage;
                }
            }
        }
    }

    /**
     * Both horizontal edges shift by the left padding and both vertical edges by the top padding;
     * example: bounds left 100, top 300 with padding 16 and 24 give left 84, top 276. A null
     * target gives null, which callers take as not placeable.
     */
    public static Rect getViewRect(View root, View target) {
        if (target == null) {
            return null;
        } else {
            Rect res = ViewFinder.getWindowBounds(root, target);
            Rect rect = new Rect();
            rect.left = res.left - root.getPaddingLeft();
            rect.top = res.top - root.getPaddingTop();
            rect.right = res.right - root.getPaddingLeft();
            rect.bottom = res.bottom - root.getPaddingTop();
            return rect;
        }
    }

    public static View findViewForElement(View root, PointerIdentifier pointer, RecyclerInfo recyclerInfo) {
        if (pointer != null && pointer.getPointerType() != null) {
            if ("NONE".equals(pointer.getAnchorType())) {
                return null;
            } else {
                // With complete recycler info the item index is the sum of the stored page id and
                // the relative pointer index, and the search uses the stored list view; otherwise
                // the whole tree is searched.
                if (recyclerInfo != null && recyclerInfo.getRelativePointerIndex() != null && recyclerInfo.getPageId() != null) {
                    Integer index = recyclerInfo.getPageId() + recyclerInfo.getRelativePointerIndex();
                    return ViewFinder.findView(root, pointer, recyclerInfo.getView(), index);
                } else {
                    return ViewFinder.findView(root, pointer, null, null);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Breadth-first walk in which only visible ViewGroups are tested or expanded, so children of
     * hidden groups and plain views are never reached. Any prop other than WEB_VIEW never matches,
     * so the whole tree is walked and false returned. An ignored WebView is passed over without
     * its children being queued; the first accepted one is stored in the config and ends the
     * search.
     */
    public static boolean detectWebView(View rootView, String webViewCheckProp) {
        Queue<View> viewQueue = new LinkedList();
        viewQueue.add(rootView);
        FlowConfigManager configManager= FlowConfigManager.getInstance();

        while(!viewQueue.isEmpty()) {
            View currentView = (View)viewQueue.remove();
            // WebView is itself a ViewGroup subclass, so it passes this test.
            if (currentView.getVisibility() == View.VISIBLE && currentView instanceof ViewGroup) {
                if (webViewCheckProp.equals("WEB_VIEW") && currentView instanceof WebView) {
                    WebView webView = (WebView)currentView;
                    Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
                    if (activity != null) {
                        JinyLogger.debug("orbit detected WebView in activity : " + activity.getClass().getCanonicalName());
                        JinyLogger.debug("orbit detected WebView : " + currentView.getClass().getCanonicalName());
                    }

                    if (isIgnoredWebView(configManager, currentView, webView)) {
                        continue;
                    }

                    if (configManager.getWebView() != webView) {
                        configManager.setWebView(webView);
                    }

                    return true;
                }

                ViewGroup viewGroup = (ViewGroup)currentView;

                for(int i = 0; i < viewGroup.getChildCount(); ++i) {
                    View child = viewGroup.getChildAt(i);
                    viewQueue.add(child);
                }
            }
        }

        return false;
    }

    /**
     * A WebView is ignored when hidden, when it has no loaded URL, or when it is classed as an ad
     * or ignore-listed view.
     */
    private static boolean isIgnoredWebView(FlowConfigManager configManager, View view, WebView webView) {
        if (webView.getVisibility() != View.VISIBLE) {
            return true;
        } else if (webView.getUrl() == null || webView.getUrl().isEmpty()) {
            return true;
        } else {
            return isAdWebView(configManager, view, webView);
        }
    }

    /**
     * Ignored when the class name starts with the Google Mobile Ads internal WebView package,
     * contains any configured ignored-class substring, or an ignore rule for the current activity
     * matches class, resource name or URL.
     */
    private static boolean isAdWebView(FlowConfigManager configManager, View view, WebView webView) {
        String canonicalName = view.getClass().getCanonicalName();
        String resourceName = DisplayUtils.getViewResourceName(view);
        return canonicalName != null && (canonicalName.startsWith("com.google.android.gms.ads.internal.webview") || containsAny(configManager.getIgnoredNativeClasses(), canonicalName)) || matchesRule(configManager.getIgnoreElements(), canonicalName, resourceName, webView.getUrl());
    }

    /**
     * A rule applies only when its activityName equals the current activity's canonical class name
     * and it names a class or an id; the first applicable rule whose matches call succeeds returns
     * true.
     */
    private static boolean matchesRule(List<TriggerRule> rules, String className, String resourceName, String url) {
        if (rules != null && !rules.isEmpty()) {
            Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
            Iterator ruleIterator = rules.iterator();

            while(true) {
                TriggerRule rule;
                do {
                    if (!ruleIterator.hasNext()) {
                        return false;
                    }

                    rule = (TriggerRule)ruleIterator.next();
                } while(rule.activityName == null || activity == null || activity.getClass().getCanonicalName() == null || !activity.getClass().getCanonicalName().equals(rule.activityName));

                if ((rule.className != null || rule.id != null) && rule.matches(className, resourceName, url)) {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Substring test: true when str contains any entry, so a short entry can match many class
     * names; a null or empty list gives false.
     */
    private static boolean containsAny(List<String> list, String str) {
        if (list != null && list.size() != 0) {
            Iterator valueIterator = list.iterator();

            String value;
            do {
                if (!valueIterator.hasNext()) {
                    return false;
                }

                value = (String)valueIterator.next();
            } while(!str.contains(value));

            return true;
        } else {
            return false;
        }
    }

    private static View findViewByElement(View root, PointerIdentifier pointer) {
        return ViewFinder.findView(root, pointer, null, null);
    }

    /**
     * Null-safe entry that searches the whole tree for the pointer's view.
     */
    public static View findView(View root, PointerIdentifier pointer) {
        if (pointer == null) {
            return null;
        }

        return findViewByElement(root, pointer);
    }

    /**
     * A trigger without language options gets the fixed key "ang". Otherwise the key comes from
     * findMatchingKey on the view at the stage path, and it is null when that view is not found;
     * FlowController treats null as an unreadable key.
     */
    public static String getTriggerKey(Trigger trigger, View root) {
        LanguageOptions languageOptions = trigger.getLanguageOptions();
        if (languageOptions != null && languageOptions.getOptions() != null && !languageOptions.getOptions().isEmpty()) {
            NativeViewInfo viewInfo = ViewFinder.findViewByPath(root, languageOptions.getNativeStageIdentifier());
            String value = null;
            if (viewInfo != null) {
                value = ViewFinder.findMatchingKey(viewInfo.getView(), languageOptions.getOptions());
            }

            return value;
        } else {
            return "ang";
        }
    }
}
