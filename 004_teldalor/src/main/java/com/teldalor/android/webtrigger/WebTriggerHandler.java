/*
 * Receives page HTML from the WebView's JavaScript bridge and decides what guidance to show for
 * it. processHTML strips HTML comments and extracts the text, then either resolves a trigger from
 * the settings' rules when the flow store is empty, or walks the stored flows to find the current
 * page and stage. A matched stage is acted on by clicking a native view or web element, or by
 * highlighting or pointing at it. Element bounds returned by page scripts as JSON are mapped to
 * screen rectangles in dispatchPosition. The pageId field carries the last matched page between
 * calls and falls back to the default whenever a page match fails.
 */
package com.teldalor.android.webtrigger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.teldalor.android.Constants;
import com.teldalor.android.Logger;
import com.teldalor.android.SdkContext;
import com.teldalor.android.data.models.nativemodels.NativeElement;
import com.teldalor.android.data.models.trigger.Trigger;
import com.teldalor.android.data.models.trigger.TriggerLocales;
import com.teldalor.android.data.models.web.Flow;
import com.teldalor.android.data.models.web.PageMatch;
import com.teldalor.android.data.models.web.Stage;
import com.teldalor.android.data.models.web.WebAction;
import com.teldalor.android.data.models.web.WebBounds;
import com.teldalor.android.data.models.web.WebMatch;
import com.teldalor.android.data.models.web.WebPage;
import com.teldalor.android.engine.EngineUtils;
import com.teldalor.android.engine.nativeview.NativeFallback;
import com.teldalor.android.engine.nativeview.finder.ElementFinder;
import com.teldalor.android.engine.webtrigger.detection.PageMatcher;
import com.teldalor.android.engine.webtrigger.detection.WebMatcher;
import com.teldalor.android.settings.AppSettings;
import com.teldalor.android.store.FlowStore;
import com.teldalor.android.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTriggerHandler {
    /**
     * Session trigger list. Its last element is treated as the most recent trigger by
     * notifyPrevious and handleNoMatch, and matchTrigger scans it from the end.
     */
    private List<Trigger> triggers;
    final WebView webView;
    /**
     * When false, fallback handling returns before it opens the native fallback or loads the
     * fallback URL.
     */
    private boolean allowNavigation;

    private View rootView;
    private WebTriggerManager.TriggerListener listener;
    private FlowStore flowStore;

    private final AppSettings settings;

    /**
     * Page id of the last matched page. It is passed to PageMatcher.match as context and reset to
     * the default on any failed match.
     */
    private Integer pageId = Constants.DEFAULT_PAGE_ID;

    /**
     * Main-thread handler. JavascriptInterface calls arrive off the UI thread, so clicks, scripts
     * and fallback navigation are posted through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public WebTriggerHandler(WebView webView, WebTriggerManager.TriggerListener listener, FlowStore flowStore, List<Trigger> triggers, boolean allowNavigation) {
        this.webView = webView;
        this.listener = listener;
        this.flowStore = flowStore;
        this.triggers = triggers;
        this.allowNavigation = allowNavigation;
        this.settings = SdkContext.getSettings();
    }

    /**
     * Parses JSON bounds from a page script and shows a pointer, a highlight or a highlight move.
     * When above is true, the call is a repositioning call: it only moves a highlight and never
     * shows a pointer. The trigger argument only supplies the mandatory flag, which is false when
     * it is null.
     */
    void dispatchPosition(String bounds, boolean above, WebAction trigger) {
        // The literal string "null" is treated the same as missing bounds.
        if(bounds == null || bounds.isEmpty() || bounds.equals("null")){
            return;
        }
        try {
            WebBounds webBounds = WebBounds.fromJson(new JSONObject(bounds));
            Activity activity = SdkContext.getCurrentActivity();
            Rect appRect = ScreenUtils.getAppRect(activity);
            Rect visiblePaneRect = ScreenUtils.getVisibleRect(activity);

            int[] wLocation = new int[2];
            // With no WebView the location stays {0,0}, so the rect is not shifted.
            if (webView != null) {
                webView.getLocationOnScreen(wLocation);
            }
            Rect webViewRect = this.calculateRect(webBounds, wLocation);

            final boolean mandatory = trigger != null && trigger.isMandatory();

            // Vertical midpoint in page pixels compared with the viewport height. For example, top
            // 100 and bottom 300 give 200, which is under a viewport of 800, so the element counts
            // as on screen.
            if ((webBounds.getBottom() + webBounds.getTop()) / 2.0f < webBounds.getViewportHeight()) {
                // For an on-screen element: a pointer if it fits between the app rect and the
                // visible pane, a highlight move on a repositioning call, otherwise a new
                // highlight.
                if (!above && fitsBetween(webBounds, appRect, visiblePaneRect)) {
                    this.listener.showPointer(EngineUtils.toPointerRect(appRect), webViewRect, 4, 1, null, webView, mandatory);
                } else if (above) {
                    this.listener.moveHighlight(webViewRect, null, false);
                } else {
                    this.listener.showHighlight(webViewRect, null, webView, mandatory);
                }
                return;
            }

            // An off-screen element is ignored on a repositioning call. Otherwise a pointer is
            // shown with 2 in place of 1 in the fourth argument.
            if (above) return;

            this.listener.showPointer(EngineUtils.toPointerRect(appRect), webViewRect, 4, 2, null, webView, mandatory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales page pixels by AppSettings.scaleFactor and shifts only the vertical edges by the
     * WebView's screen y. For example, factor 2.5, top 40 and WebView y 200 give top 300, while
     * left 10 gives 25 with no x shift.
     */
    private Rect calculateRect(WebBounds webPixelSize, int[] webViewLocation) {
        Rect webViewRect = new Rect();
        float tempFactor = AppSettings.scaleFactor;
        webViewRect.left = (int)(webPixelSize.getLeft() * tempFactor);
        webViewRect.top = (int)(webPixelSize.getTop() * tempFactor) + webViewLocation[1];
        webViewRect.right = (int)(webPixelSize.getRight() * tempFactor);
        webViewRect.bottom = (int)(webPixelSize.getBottom() * tempFactor) + webViewLocation[1];
        return webViewRect;
    }

    /**
     * True only when the visible pane is taller than the app rect plus the top offset, and the
     * element's scaled bottom lies between 100 px past the app rect's height and the visible
     * pane's height.
     */
    private boolean fitsBetween(WebBounds webPixelSize, Rect appRect, Rect visiblePaneRect) {
        // Ratio of content height plus padding to viewport height, used to convert the element's
        // page bottom into screen pixels.
        float renderingWidth = ((settings.getContentHeight() + settings.getHeightPadding().intValue()) / webPixelSize.getViewportHeight());
        float wHeight = webPixelSize.getBottom() * renderingWidth;
        float wBottom = wHeight + settings.getTopOffset().intValue();
        if (visiblePaneRect.height() > appRect.height() + settings.getTopOffset().intValue()) {
            int tempHeight = 100;
            // For example, with an app height of 1000 and a visible height of 1800, a bottom of
            // 1500 fits, while 1050 does not because it is not above 1100.
            return wBottom > appRect.height() + tempHeight && wBottom < visiblePaneRect.height();
        }
        return false;
    }


    /**
     * Matches the page against the settings' trigger rules. It falls back to matchTrigger over the
     * session list when no rule matches or the match carries no trigger. Only ordinary trigger
     * types are returned. Multi-flow triggers open the flow menu and independent triggers post a
     * highlight, and both of those return null.
     */
    private Trigger resolveTrigger(String text, String webUrl, String title) {
        // Snapshot of the session list handed to matchTrigger.
        List<Trigger> triggersCopy = new ArrayList<>(this.triggers);
        List detectionActions = this.settings.getTriggerRules();
        // Without rules, nothing is tried, not even the session fallback.
        if (detectionActions == null || detectionActions.isEmpty()) {
            return null;
        }
        WebMatch webResult = WebMatcher.matchTrigger(this.rootView, detectionActions, text, webUrl, title);
        if (webResult == null) {
            return this.matchTrigger(triggersCopy, text, webUrl);
        }
        final Trigger trigger = webResult.getTrigger();
        if (trigger == null) {
            this.listener.onTriggerDetected(Trigger.empty(), false);
            return this.matchTrigger(triggersCopy, text, webUrl);
        }

        // Null when the trigger defines locale texts but none of them appears in the page text.
        String locale = this.findLocale(text, trigger.getLocales());
        // The locale is applied when one matched, and also when no flow is running, in which case
        // it may be null.
        if (this.flowStore.isEmpty() || locale != null) {
            EngineUtils.setLocale(locale);
        }
        if (locale == null) {
            this.listener.onTriggerDetected(Trigger.empty(), false);
            return null;
        }
        if (!locale.equals(this.settings.getLocale())) {
            Logger.debug("Web Trigger detected in locale - " + locale);
        }
        // Cleared first, so only a MULTI_FLOW_TRIGGER leaves multi-flow mode set.
        this.settings.setMultiFlowMode(false);
        if ("MULTI_FLOW_TRIGGER".equals(trigger.getType())) {
            this.settings.setAutoStart(false);
            this.settings.setMultiFlowMode(true);

            // WebView methods must run on the main thread, so the URL is read in a posted task.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    settings.setTriggerUrl(webView.getUrl());
                }
            });

            Activity activity = SdkContext.getCurrentActivity();
            this.settings.showFlowMenu(activity);
        } else if ("INDEPENDENT_TRIGGER".equals(trigger.getType())) {
            // An independent trigger without a valid web action is dropped without notifying the
            // listener.
            if (!WebAction.isValid(trigger.getWebAction())) return null;
            this.notifyPrevious(text, webUrl, trigger);
            // The first detection passes true once. The flag is then cleared, so later detections
            // pass false.
            if (trigger.isFirstLaunch()) {
                this.listener.onTriggerDetected(trigger, true);
                trigger.setFirstLaunch(false);
            } else {
                this.listener.onTriggerDetected(trigger, false);
            }
            String url = WebScripts.getHighlightUrl(webResult);
            if (url != null) {
                new Handler(Looper.getMainLooper()).post(new UrlLoadRunnable(this, url));
            }
            // Returning null means handleNoMatch sees no new trigger. The highlight is driven by
            // the posted UrlLoadRunnable instead.
            return null;
        }
        this.notifyPrevious(text, webUrl, trigger);
        if (trigger.isFirstLaunch()) {
            this.listener.onTriggerDetected(trigger, true);
            trigger.setFirstLaunch(false);
        } else {
            this.listener.onTriggerDetected(trigger, false);
        }
        return trigger;
    }

    /**
     * Returns the first locale, in the map's key order, whose text occurs in the page, or null if
     * none does. Missing page text or missing locale texts yield a fixed code rather than null, so
     * resolveTrigger carries on.
     */
    private String findLocale(String text, TriggerLocales trigLocales) {
        if (text == null || text.isEmpty() || trigLocales == null || trigLocales.getTexts() == null || trigLocales.getTexts().isEmpty()) {
            return "ang";
        }
        for (String locale : trigLocales.getTexts().keySet()) {
            String str;
            if ((str = trigLocales.getTexts().get(locale)) == null) continue;
            if (text.contains(str)) return locale;
        }
        return null;
    }

    /**
     * When tracking is on and the new trigger differs from the last session trigger, re-runs the
     * previous trigger's page match in independent mode. This may report a page match for the
     * previous trigger before the new detection is reported.
     */
    private void notifyPrevious(String text, String webUrl, final Trigger trigger) {
        if (!SdkContext.isTrackingEnabled()) {
            return;
        }

        int sessionSize = this.triggers.size();
        if (sessionSize < 1) return;

        Trigger previousTrigger = this.triggers.get(sessionSize - 1);
        if (trigger.getId().equals(previousTrigger.getId())) {
            return;
        }

        this.tryTrigger(previousTrigger, text, webUrl, true);
    }

    /**
     * Scans the session newest first. The first rule-based trigger reached ends the scan: it is
     * returned if its rules match the text and URL, otherwise the scan returns null. Other
     * triggers are tried with tryTrigger. If every trigger fails, a negative page match is
     * reported.
     */
    private Trigger matchTrigger(List<Trigger> session, String text, String webUrl) {
        if (session.isEmpty() || text == null || text.isEmpty()) {
            return null;
        }
        for (int i = session.size() - 1; i >= 0; --i) {
            final Trigger trigger = session.get(i);

            if (trigger.isRuleBased()) {
                List triggers;
                if ((triggers = trigger.getCondition().getRules()) != null && !triggers.isEmpty()) {
                    if (PageMatcher.matchesRules(triggers, text, webUrl)) {
                        this.listener.onRuleTriggerMatched(true, trigger);
                        return trigger;
                    }
                    this.listener.onRuleTriggerMatched(false, null);
                }
                // Also reached when the rule list is null or empty, in which case no listener call
                // is made.
                return null;
            }

            if (this.tryTrigger(trigger, text, webUrl, false)) {
                return trigger;
            }
        }
        this.listener.onTriggerPageMatched(false, null, null, null);
        return null;

    }

    /**
     * Matches the trigger's flow pages against the page and updates pageId. On first launch it
     * reports detection and returns true. In independent mode a non-persistent page counts as no
     * match. Otherwise a positive page match is reported.
     */
    private boolean tryTrigger(Trigger trigger, String text, String webUrl, boolean independent) {
        final Flow flow = this.settings.getFlow(trigger.getFlowId());
        PageMatcher stageFinder = new PageMatcher(flow.getPages());
        final PageMatch stageWithState = stageFinder.match(this.rootView, text, webUrl, this.pageId, this.settings.getLocale());
        if (stageWithState == null) {
            this.pageId = Constants.DEFAULT_PAGE_ID;
            return false;
        }
        WebPage identifiedStage = stageWithState.getPage();
        this.pageId = identifiedStage.getId();
        if (trigger.isFirstLaunch()) {
            this.listener.onTriggerDetected(trigger, true);
            trigger.setFirstLaunch(false);
            return true;
        }
        if (independent && !identifiedStage.isPersistent()) {
            return false;
        }

        this.listener.onTriggerPageMatched(true, trigger, this.pageId, flow.getName());
        return true;
    }

    /**
     * Walks the stored flows from the last to the first, matching the page in each. It stops at
     * the first flow whose stage matches and carries out that stage's native or web action. If no
     * flow recognised the page, handleNoMatch tries a new trigger or a fallback. If a lower flow's
     * stage matched, the flows after it are dropped.
     */
    private void runFlows(String text, String webUrl, String title) {
        if (text == null || text.isEmpty()) {
            return;
        }
        boolean found = false;
        List<Flow> flows = this.flowStore.getFlows();
        int j = flows.size() - 1;
        int matchedIndex = j;
        for (int i = j; i >= 0; --i) {
            Flow flow = flows.get(i);
            final PageMatcher stageFinder = new PageMatcher(flow.getPages());
            // pageId set by the previous flow is the context here. A miss resets it before the
            // next flow is checked.
            PageMatch stageWithState = stageFinder.match(this.rootView, text, webUrl, this.pageId, this.settings.getLocale());
            String flowName = flow.getName();
            if (stageWithState == null) {
                this.pageId = Constants.DEFAULT_PAGE_ID;
                this.listener.onPageIdentified(flowName, this.pageId);
                continue;
            }

            final WebPage identifiedStage = stageWithState.getPage();
            this.pageId = identifiedStage.getId();
            Logger.debug("Current flow " + flowName + " Web Page Identified: " + this.pageId);
            this.listener.onPageIdentified(flowName, this.pageId);
            found = true;
            ArrayList<Stage> stages = new ArrayList<>(this.flowStore.getStages(flow.getId(), this.pageId));
            // For every flow except the last, the first entry stage is excluded from matching.
            // Breaking right after the removal keeps the for-each iterator from failing.
            if (i != j) {
                for (Stage stage : stages) {
                    if (!stage.isEntry()) continue;
                    stages.remove(stage);
                    break;
                }
            }

            WebMatch webResult = WebMatcher.matchStage(this.rootView, stages, text, webUrl, title, this.settings.getLocale());
            // Records the index of the matched flow for the trimming after the loop.
            if (webResult != null) {
                matchedIndex = i;
                final Stage runningStage = webResult.getStage();
                final Integer stageId = runningStage.getId();
                Logger.debug("Web stage Identified: " + stageId);
                this.listener.onStageIdentified(runningStage);

                final NativeElement nativeInfo = runningStage.getNativeElement();
                if (nativeInfo != null) {
                    // Every exit from the native branch breaks out of the flow loop, except a
                    // click, which returns and so skips flow trimming.
                    if (!NativeElement.isValid(nativeInfo)) {
                        break;
                    }
                    Activity activity = SdkContext.getCurrentActivity();
                    View elem = ElementFinder.findView(rootView, nativeInfo, null, settings.getLocale());
                    Rect elemRect = ElementFinder.getViewRect(rootView, elem);
                    if (elemRect == null) {
                        break;
                    }
                    if ("CLICK".equals(nativeInfo.getActionType())) {
                        final View clickView = elem;
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                clickView.performClick();
                            }
                        });
                        return;
                    }
                    View forCenterElem = ElementFinder.findCenterView(rootView, nativeInfo.getCenterElement());
                    // useAppBounds chooses the app rect or the visible rect as the bounds given to
                    // prepareHighlight.
                    Rect appRect = AppSettings.useAppBounds ? ScreenUtils.getAppRect(activity) : ScreenUtils.getVisibleRect(activity);
                    // Outside full screen, the parent rect is the root view's frame inset by its
                    // padding.
                    Rect viewParentRect = ScreenUtils.isFullScreen(activity, rootView) ? ScreenUtils.getAppRect(activity)
                            : new Rect(rootView.getLeft() + rootView.getPaddingLeft(),
                                    rootView.getTop() + rootView.getPaddingTop(), rootView.getRight() - rootView.getPaddingRight(),
                                    rootView.getBottom() - rootView.getPaddingBottom());
                    // When off-screen pointing is enabled, a target outside the visible area gets
                    // a pointer instead of a highlight.
                    if (ScreenUtils.shouldPointOffscreen() && !ScreenUtils.isVisible(elemRect)) {
                        Rect highlightRect = new Rect(elemRect);
                        this.listener.showPointer(EngineUtils.toPointerRect(viewParentRect), highlightRect, 4, 1, elem, forCenterElem, nativeInfo.isMandatory());
                        break;
                    }
                    if (EngineUtils.prepareHighlight(elemRect, appRect, viewParentRect, elem, forCenterElem, this.listener, nativeInfo.isMandatory())) {
                        if (!ScreenUtils.shouldPointOffscreen() || ScreenUtils.isVisible(elemRect)) {
                            this.listener.showHighlight(elemRect, elem, forCenterElem, nativeInfo.isMandatory());
                        }
                    }
                    break;
                }

                // Web stages: a click runs a script in the page, and any other valid action posts
                // a StageRunnable with the highlight URL.
                WebAction trigger = runningStage.getWebAction();
                if (!WebAction.isValid(trigger)) {
                    break;
                }
                if ("CLICK".equals(trigger.getType())) {
                    final String elemExpression = WebScripts.getClickScript(webResult);
                    this.handler.post(new Runnable() {
                        @Override
                        @SuppressLint("NewApi")
                        public void run() {
                            if (webView == null) {
                                return;
                            }
                            webView.evaluateJavascript(elemExpression, null);
                        }
                    });
                    // As with the native click, returning here skips flow trimming.
                    return;
                }
                String url = WebScripts.getHighlightUrl(webResult);
                if (url != null) {
                    this.handler.post(new StageRunnable(this, url, trigger, webResult));
                }
                break;
            }
            // Reached only when this flow's page matched but none of its stages did; the next flow
            // down is then tried.
            this.listener.onStageIdentified(Stage.empty());
        }
        // A page match without a stage match still sets found, so no trigger or fallback is tried.
        if (!found) {
            this.handleNoMatch(text, webUrl, title);
            return;
        }
        // Drop the flows stacked above the one whose stage matched
        if (matchedIndex == j) return;
        // matchedIndex stays at the last index unless a stage matched lower down. For example,
        // with flows 0 to 3 and a match in flow 1, indices 3 and 2 are removed, leaving 0 and 1.
        for (int k = flows.size() - 1; k >= matchedIndex + 1; --k) {
            flows.remove(k);
        }
        this.flowStore.setFlows(flows);
    }

    /**
     * Runs when no stored flow recognises the page. A resolved trigger that differs from the last
     * session trigger clears the flow store and signals a flow change. Otherwise, if fallback is
     * enabled and navigation is allowed, it shows the native fallback or loads the fallback URL.
     * It returns false only when there is no flow change and fallback is disabled.
     */
    private boolean handleNoMatch(String text, String webUrl, String title) {
        Trigger lastTrigger = null;
        // The last trigger is read before resolveTrigger runs its detection callbacks.
        int triggersSize = this.triggers.size();
        if (triggersSize >= 1) {
            lastTrigger = this.triggers.get(triggersSize - 1);
        }

        Trigger trigger = this.resolveTrigger(text, webUrl, title);
        // The same trigger as the last one, or no trigger at all, falls through to fallback
        // handling.
        if (trigger != null && lastTrigger != null && !trigger.getId().equals(lastTrigger.getId())) {
            this.flowStore.clear();
            this.listener.onFlowChanged();
            return true;
        } else {
            if (!this.settings.isFallbackEnabled()) {
                return false;
            }
            if (!this.allowNavigation) {
                return true;
            }

            if (this.settings.isNativeFallback()) {
                NativeFallback.show(SdkContext.getCurrentActivity(), this.listener);
                return true;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFallback();
                    String currentUrl = webView.getUrl();
                    String url2 = settings.getFallbackUrl();
                    // Navigates only when a fallback URL is set and differs from the current URL,
                    // so the same page is not reloaded.
                    if (url2 != null && !url2.isEmpty() && !currentUrl.equals(url2)) {
                        webView.loadUrl(url2);
                    }
                }
            });
            return true;
        }
    }



    /**
     * The root view is passed to every matcher and element lookup; it stays null until this is
     * called.
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Called from the page's script with the HTML, the URL and an optional title joined by a
     * marker. With no stored flows it only resolves a trigger; otherwise it runs the flows.
     */
    @RequiresApi(api = 19)
    @JavascriptInterface
    public void processHTML(String html) {
        if (webView == null) {
            return;
        }
        if (html == null || html.isEmpty()) return;

        // Page HTML, URL and optional title arrive joined by a marker
        String[] htmlParts = html.split("::JINY_ACTIVE_ELEMENT::");
        // The input must contain the marker at least once, because htmlParts[1] is read as the URL
        // without a length check.
        String pageHTML = htmlParts[0];
        if (pageHTML == null || pageHTML.isEmpty()) return;

        if (pageHTML.contains("<!--")) {
            // A newline after each closing marker keeps the greedy pattern inside one comment per
            // line. For example, "<!--a--> x <!--b-->" becomes " x " once the newlines are
            // removed.
            pageHTML = pageHTML.replaceAll("-->", "-->\n").replaceAll("<!--.*-->", "").replaceAll("\n", "");
        }
        String text = WebMatcher.extractText(pageHTML);
        String webUrl = htmlParts[1];
        String title = "";
        if (htmlParts.length > 2) {
            title = htmlParts[2];
        }
        if (this.flowStore.isEmpty()) {
            this.resolveTrigger(text, webUrl, title);
        } else {
            this.runFlows(text, webUrl, title);
        }


    }

    /**
     * Clears the page context, so the next match starts without a previous page.
     */
    public void resetPageId() {
        this.pageId = Constants.DEFAULT_PAGE_ID;
    }

    void setAllowNavigation(boolean allowNavigation) {
        this.allowNavigation = allowNavigation;
    }

    public void setPageId(Integer pageId) {
        this.pageId = pageId;
    }

    public Integer getPageId() {
        return this.pageId;
    }
}
