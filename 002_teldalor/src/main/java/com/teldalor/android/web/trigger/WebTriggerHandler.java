/*
 * Receives page HTML posted from a webview's JavaScript bridge, matches it against trigger stages
 * and stored flow pages, and tells the listener to show, move or reset pointers. processHTML
 * splits the payload and routes it: while the presenter is active it runs triggerFlow, otherwise
 * processWebFlows walks the stored flows from newest to oldest to find the current page and stage.
 * Element positions arrive asynchronously: main-thread tasks install a getBounds function built by
 * ScriptBuilder, call it, and pass the JSON result to handleBounds, which converts it to screen
 * pixels. The pageId field carries the last matched page between calls and is passed into every
 * page match.
 */
package com.teldalor.android.web.trigger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.teldalor.android.Defaults;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.config.LanguageStage;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.onboarding.Dimensions;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.PageMatch;
import com.teldalor.android.data.models.onboarding.PagePointerAttributes;
import com.teldalor.android.data.models.onboarding.Pointer;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.overlay.web.WebDetector.Listener;
import com.teldalor.android.matcher.web.PageMatcher;
import com.teldalor.android.matcher.web.StageFinder;
import com.teldalor.android.nativeflow.NativeFlowController;
import com.teldalor.android.nativeflow.detect.NativeViewFinder;
import com.teldalor.android.overlay.RectPositioner;
import com.teldalor.android.pointer.PagePresenter;
import com.teldalor.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives page HTML from a webview and matches it against flows and triggers
 */
public class WebTriggerHandler {
    /**
     * Package-private so the nested tasks and callbacks can reach it; each of them returns early
     * when it is null.
     */
    final WebView webView;

    /**
     * The last element is treated as the most recent flow by reportPreviousFlow and handleNoMatch.
     */
    private List<Trigger> flows;
    private Listener listener;
    private PagePresenter flowManager;
    private View rootView;

    /**
     * Shared preference and state object; triggerFlow and handleNoMatch use its stealth, dismissed
     * and stored-URL fields to pass decisions between calls.
     */
    private final GuideState settings;
    private Handler handler;
    private boolean loadFallback; // Whether the fallback url may be reloaded when nothing matches
    /**
     * Starts unset, is passed to every matchPage call, and is reset to unset whenever a page match
     * fails.
     */
    private Integer pageId = Defaults.UNSET_VALUE;

    public WebTriggerHandler(WebView webView, Listener listener,
                             PagePresenter flowManager, List<Trigger> flows, boolean loadFallback) {
        // Bound to the main looper because processHTML runs on the JavaScript bridge thread, while
        // WebView and View calls must run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.webView = webView;
        this.listener = listener;
        this.flowManager = flowManager;
        this.flows = flows;
        this.loadFallback = loadFallback;
        this.settings = Jiny.getPreferences();
    }

    /**
     * Installs the bounds script in the webview and evaluates it
     */
    static class LoadUrlTask implements Runnable {

        /**
         * A javascript: URL that defines getBounds in the page; it must be loaded before getBounds
         * is evaluated.
         */
        final String testCode;
        final WebTriggerHandler owner;

        LoadUrlTask(WebTriggerHandler owner, String testCode) {
            this.owner = owner;
            this.testCode = testCode;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void run() {
            if (owner.webView == null) {
                return;
            }
            // Loading the URL installs the function first, so the evaluate call that follows can
            // invoke it and return its JSON result to the callback.
            owner.webView.loadUrl(testCode);
            owner.webView.evaluateJavascript("javascript:getBounds();",
                    new LoadBoundsCallback(this));
        }
    }

    /**
     * Passes the bounds reported by the webview on to handleBounds
     */
    static class LoadBoundsCallback implements ValueCallback<String> {

        /**
         * Gives the callback access to the owning handler through the task.
         */
        final LoadUrlTask loadUrlTask;

        LoadBoundsCallback(LoadUrlTask loadUrlTask) {
            this.loadUrlTask = loadUrlTask;
        }

        @Override
        public void onReceiveValue(String bounds) {
            // Passes true for didUrlLoad and no pointer, so handleBounds only reports through
            // onRectChanged and auto-scroll is always off on this path.
            loadUrlTask.owner.handleBounds(bounds, true, null);
        }
    }

    /**
     * Converts the JSON bounds from getBounds into a screen Rect and picks the listener call: a
     * target centred below the reported screen height gets onRectsChanged (only when didUrlLoad is
     * false), a target inside the viewport band gets onRectsChanged, and every other case gets
     * onRectChanged or onViewsChanged.
     */
    private void handleBounds(String bounds, boolean didUrlLoad, Pointer pointer) {

        // WebView hands a null or undefined script result to the callback as the text "null", so
        // that case is dropped along with null and empty input.
        if (bounds == null || bounds.isEmpty() || bounds.equals("null")) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(bounds);
            Dimensions displayDims = Dimensions.fromJson(jsonObject);

            Activity activity = Jiny.getCurrentActivity();
            final Rect visibleFrame = AppUtils.getVisibleFrame(activity);
            final Rect displayRect = AppUtils.getDisplayRect(activity);

            // Stays at {0, 0} when the webview is null, so the Rect is then left unshifted.
            int[] location = new int[2];

            if (webView != null) {
                webView.getLocationOnScreen(location);
            }

            // Page coordinates are scaled by density and shifted by the webview's vertical screen
            // offset only.
            Rect targetRect = toScreenRect(displayDims, location);
            // Only ClickBoundsCallback passes a pointer, so auto-scroll is never enabled for
            // bounds loaded by LoadUrlTask.
            boolean isAutoScrollEnabled = pointer != null && pointer.isAutoScroll();

            // Example: top 700 and bottom 900 give a centre of 800; with a reported screen height
            // of 780 the branch below is taken.
            float centreY = (displayDims.getBottom() + displayDims.getTop()) / 2.0F;
            // Target centre lies at or below the screen height reported by the page
            if (centreY >= displayDims.getHeight()) {
                // When didUrlLoad is true this case returns without calling the listener at all.
                if (!didUrlLoad) {
                    listener.onRectsChanged(RectPositioner.computeBounds(visibleFrame),
                            targetRect, 4, 2, null,
                            webView, isAutoScrollEnabled);
                }
                return;
            }

            // The viewport test is skipped entirely for bounds that came from LoadUrlTask.
            if (!didUrlLoad && isWithinViewport(displayDims, visibleFrame, displayRect)) {
                listener.onRectsChanged(RectPositioner.computeBounds(visibleFrame),
                        targetRect, 4, 1, null,
                        webView, isAutoScrollEnabled);
            } else {
                if (didUrlLoad) {
                    listener.onRectChanged(targetRect, null, false);
                } else {
                    listener.onViewsChanged(targetRect, null, webView, isAutoScrollEnabled);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: density 2.0, left 10, top 50, right 110, bottom 90 and a webview at screen y 200
     * give Rect(20, 300, 220, 380); the horizontal screen offset in location[0] is not applied.
     */
    private Rect toScreenRect(Dimensions dimens, int[] location) {
        float density = GuideState.scale;
        return new Rect((int) (dimens.getLeft() * density),
                (int) (dimens.getTop() * density) + location[1],
                (int) (dimens.getRight() * density),
                (int) (dimens.getBottom() * density) + location[1]);
    }

    /**
     * Scales the element bottom by (pointerX + ballYOffset) / page height, adds ballXOffset, and
     * tests whether the result falls between the visible frame height plus 100 and the display
     * height. Example: pointerX 300, ballYOffset 60, page height 720 give ratio 0.5; bottom 4000
     * gives point 2000; with display height 2200, visible height 1800 and offset 0 the result is
     * true.
     */
    private boolean isWithinViewport(Dimensions displayDims, Rect visibleFrame,
                                     Rect displayRect) {
        // A page-reported height of zero makes this division produce infinity or NaN in float
        // arithmetic instead of throwing.
        float ratio = (settings.getPointerX() + settings.getBallYOffset()) / displayDims.getHeight();

        float point = displayDims.getBottom() * ratio + settings.getBallXOffset();

        int top = displayRect.height();
        int height = visibleFrame.height();
        return (top > height + settings.getBallXOffset()
                && point > (float) (height + 100.0) && point < top);
    }

    /**
     * Matches the page against the configured trigger stages and returns a trigger for the caller
     * to switch to, or null. Independent triggers are handled in place and return null, and
     * unmatched pages fall back to findMatchingFlow over a copy of flows.
     */
    private Trigger triggerFlow(String html, String activeElement, String visibleElements) {
        List<Trigger> computedFlows = new ArrayList<>(flows);

        List stages = settings.getTriggers();
        // With no trigger stages configured, neither trigger matching nor the flow fallback runs.
        if (stages == null || stages.isEmpty()) {
            return null;
        }

        PageMatch match = StageFinder.findStageByHolders(rootView,stages, html, activeElement, visibleElements);
        if (match == null) {
            return findMatchingFlow(computedFlows, html, activeElement);
        }

        Trigger trigger = match.getMatchedTrigger();
        if (trigger == null) {
            // A stage matched but carries no trigger, so a default trigger is reported before the
            // flow fallback runs.
            listener.onTriggerDetected(Trigger.createDefault(), false);
            return findMatchingFlow(computedFlows, html, activeElement);
        }

        String locale = findLocale(html, trigger.getLanguageIdentifier());
        // While the presenter is active the language is set even when locale is null.
        if (flowManager.isActive() || locale != null) {
            RectPositioner.setLanguage(locale);
        }

        if (locale == null) {
            listener.onTriggerDetected(Trigger.createDefault(), false);
            return null;
        }

        if (!locale.equals(settings.getRegion())) {
            JinyLogger.logDebug("Web Trigger detected in locale - " + locale);
        }


        // Stealth is cleared here and set again only in the multi-flow branch, so after this point
        // the flag records whether the latest matched trigger was a multi-flow one; the earlier
        // returns leave it untouched.
        settings.setStealthEnabled(false);
        if ("MULTI_FLOW_TRIGGER".equals(trigger.getMode())) {
            // Clearing dismissed means handleNoMatch will later reload the stored URL instead of
            // launching the flow activity.
            settings.setDismissed(false);
            settings.setStealthEnabled(true);
            // getUrl must run on the main thread, so the URL is stored asynchronously, after
            // setActivity has been called.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The URL stored here is the fallback that handleNoMatch later compares with
                    // the current URL and reloads.
                    settings.setClassName(webView.getUrl());
                }
            });
            Activity activity = Jiny.getCurrentActivity();
            settings.setActivity(activity);
        } else if ("INDEPENDENT_TRIGGER".equals(trigger.getMode())) {
            Pointer pointer = trigger.getWebStage();
            // An inactive pointer stops the independent trigger before anything is reported.
            if (!Pointer.isPointerActive(pointer)) {
                return null;
            }
            reportPreviousFlow(html, activeElement, trigger);
            // The consumed flag is reported once and then cleared, so the next detection of the
            // same trigger is reported as not consumed.
            if (trigger.isConsumed()) {
                listener.onTriggerDetected(trigger, true);
                trigger.setConsumed(false);
            } else {
                listener.onTriggerDetected(trigger, false);
            }
            // Returns null when the match has no resolved child index, and then no bounds are
            // requested.
            String testCode = ScriptBuilder.getBoundsScript(match);
            if (testCode != null) {
                // Posted to the main thread because loadUrl and evaluateJavascript need the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new LoadUrlTask(this, testCode));
            }
            return null;
        }

        // Multi-flow and all other modes reach this point and return the trigger to the caller.
        reportPreviousFlow(html, activeElement, trigger);
        if (trigger.isConsumed()) {
            listener.onTriggerDetected(trigger, true);
            trigger.setConsumed(false);
        } else {
            listener.onTriggerDetected(trigger, false);
        }
        return trigger;
    }

    /**
     * Returns the default locale id if no trigger languages are set,
     * or null if none of them is found in the page.
     *
     * @param html page to check trigger locale
     * @param identifier contains languageIdentifiers for validation
     * @return locale id
     */
    private String findLocale(String html, LanguageStage identifier) {

        if (html == null || html.isEmpty() || identifier == null
                || identifier.getLanguageOptions() == null
                || identifier.getLanguageOptions().isEmpty()) {
            // Without page text or language options every trigger counts as matching, and a fixed
            // default locale id is returned.
            return "ang";
        }

        Map<String, String> options = identifier.getLanguageOptions();
        // Returns the first key, in the map's iteration order, whose value appears anywhere in the
        // page text.
        for (String key : identifier.getLanguageOptions().keySet()) {
            String value = options.get(key);
            if (value != null && html.contains(value)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Only in passive mode, gives the most recent flow a chance to report its page when a
     * different trigger has just matched; successPageRequired makes tryFlow report only success
     * pages unless the flow is consumed.
     */
    private void reportPreviousFlow(String html, String activeElement, Trigger trigger) {
        if (!Jiny.isPassive()) {
            return;
        }

        int length = flows.size();
        if (length < 1) {
            return;
        }

        Trigger flow = flows.get(length - 1);
        if (!trigger.getId().equals(flow.getId())) {
            tryFlow(flow, html, activeElement, true);
        }
    }

    /**
     * Walks flows from newest to oldest; the first multi-flow trigger met decides the result at
     * once, while other triggers are tried in turn until one matches a page.
     */
    private Trigger findMatchingFlow(List<Trigger> flows, String html, String activeElement) {
        if (flows.isEmpty() || html == null || html.isEmpty()) {
            return null;
        }

        for (int i = flows.size() - 1; i >= 0; i--) {
            Trigger trigger = flows.get(i);
            if (trigger.isMultiFlow()) {
                List nativePages =
                        trigger.getStageIdentifiers().getWebVisibilityIdentifiers();
                if (nativePages == null || nativePages.isEmpty()) {
                    // Returns without notifying the listener when the multi-flow trigger has no
                    // visibility identifiers.
                    return null;
                }
                if (PageMatcher.matchesAny(nativePages, html, activeElement)) {
                    listener.onTriggerEvent(true, trigger);
                    return trigger;
                }
                listener.onTriggerEvent(false, null);
                return null;
            } else {
                if (tryFlow(trigger, html, activeElement, false)) {
                    return trigger;
                }
            }
        }

        // Reached only when every trigger was tried without a match or a multi-flow trigger
        // stopped the loop earlier.
        listener.onPageEvent(false, null, null, null);
        return null;
    }

    /**
     * Matches the page against the trigger's flow pages and records the matched page id. A
     * consumed trigger returns true after reporting the consumption, skipping both the
     * success-page check and onPageEvent.
     */
    private boolean tryFlow(Trigger trigger, String html, String activeElement,
                            boolean successPageRequired) {
        Flow flow = settings.getFlowById(trigger.getFlowIndex());

        // Assumes getFlowById finds a flow for the trigger's index.
        PageMatcher matcher = new PageMatcher(flow.getWebPages());
        final PagePointerAttributes detected =
                matcher.matchPage(rootView, html, activeElement, pageId, settings.getRegion());

        if (detected == null) {
            pageId = Defaults.UNSET_VALUE;
            return false;
        }

        WebPage page = detected.getPage();
        final Integer pageId = page.getPageId();
        // The page id is stored even when the success-page check below rejects the page.
        this.pageId = pageId;

        if (trigger.isConsumed()) {
            listener.onTriggerDetected(trigger, true);
            trigger.setConsumed(false);
            return true;
        }
        if (successPageRequired && !page.isSuccessStage()) {
            return false;
        }
        listener.onPageEvent(true, trigger, pageId, flow.getFlowName());
        return true;
    }

    /**
     * Walks stored flows from newest to oldest and stops at the first flow whose page and stage
     * both match, then acts on that stage's native or web pointer. Afterwards, if the match was in
     * an older flow, the newer flow entries are trimmed from history.
     */
    private void processWebFlows(String html, String activeElement, String visibleElements) {
        if (html == null || html.isEmpty()) {
            return;
        }

        ArrayList<Flow> storedFlowPages = flowManager.getStoredPages();
        int lastFlowPosition = storedFlowPages.size() - 1;
        boolean isCurrentPageMatched = false;
        // Stays at the last index unless a stage matches, in which case no trimming happens.
        int currentPosition = lastFlowPosition;
        for (int i = lastFlowPosition; i >= 0; i--) {
            Flow one = storedFlowPages.get(i);
            PageMatcher matcher = new PageMatcher(one.getWebPages());
            final PagePointerAttributes detected =
                    matcher.matchPage(rootView, html, activeElement, pageId, settings.getRegion());

            String flowName = one.getFlowName();

            if (detected == null) {
                pageId = Defaults.UNSET_VALUE;
                // Each unmatched flow is still reported, with the unset page id.
                listener.onWebPageDetected(flowName, pageId);
                continue;
            }

            WebPage page = detected.getPage();
            final Integer pageId = page.getPageId();
            this.pageId = pageId;

            JinyLogger.logDebug("Current flow " + flowName +
                    " Web Page Identified: " + pageId);

            listener.onWebPageDetected(flowName, pageId);
            isCurrentPageMatched = true;


            List<WebStage> stages = new ArrayList<>(flowManager
                    .getWebStages(one.getFlowId(), pageId));

            // Older flows lose their first branch stage before matching; the break right after
            // removal stops iteration over the list that was just changed.
            if (i != lastFlowPosition) {
                for (WebStage stage : stages) {
                    if (stage.isBranch()) {
                        stages.remove(stage);
                        break;
                    }
                }
            }

            PageMatch match = StageFinder
                    .findStage(rootView, stages, html, activeElement,
                            visibleElements,
                            settings.getRegion());

            if (match == null) {
                listener.onWebStageDetected(WebStage.createEmpty());
                // The page matched but no stage did, so the search continues with the next older
                // flow.
                continue;
            }

            currentPosition = i;

            WebStage webStage = match.getStage();

            final Integer stageId = webStage.getStageId();

            JinyLogger.logDebug("Web stage Identified: " + stageId);

            listener.onWebStageDetected(webStage);

            PointerIdentifier pointerIds = webStage.getNativePointerIdentifier();

            // Native pointer on this stage
            if (pointerIds != null) {
                if (!PointerIdentifier.isValidPointer(pointerIds)) {
                    // Every outcome for a native pointer ends the loop, so older flows are not
                    // examined.
                    break;
                }

                Activity activity = Jiny.getCurrentActivity();
                View nativeTarget = NativeViewFinder.findActionTarget(rootView, pointerIds,
                        null, settings.getRegion());
                Rect targetBounds = NativeViewFinder.getRelativeRect(rootView, nativeTarget);

                if (targetBounds == null) {
                    break;
                }

                if ("CLICK".equals(pointerIds.getPointerType())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The anonymous class captures nativeTarget, which is why it must stay
                            // effectively final.
                            nativeTarget.performClick();
                        }
                    });
                    // Returning here also skips the no-match handling and the history trimming.
                    return;
                }

                View scrollView = NativeViewFinder
                        .findActionView(rootView, pointerIds.getScrollIdentifier());

                // checkEffectiveBounds chooses between the visible frame and the full display rect
                // as the frame the target must fit in.
                Rect targetVisibleFrame = GuideState.checkEffectiveBounds
                        ? AppUtils.getVisibleFrame(activity) :
                        AppUtils.getDisplayRect(activity);

                Rect decorViewFrame;
                // A root that is not the decor view uses its own bounds inset by its padding.
                if (AppUtils.isDecorView(activity, rootView)) {
                    decorViewFrame = AppUtils.getVisibleFrame(activity);
                } else {
                    decorViewFrame = new Rect(rootView.getLeft() + rootView.getPaddingLeft(),
                            rootView.getTop() + rootView.getPaddingTop(),
                            rootView.getRight() - rootView.getPaddingRight(),
                            rootView.getBottom() - rootView.getPaddingBottom());
                }

                // When a bottom bar is shown and the target lies outside the visible area, the
                // overlay is placed around the decor frame and no repositioning is attempted.
                if (AppUtils.isBottomBarVisible() &&
                        !AppUtils.isWithinVisibleArea(targetBounds)) {
                    Rect overlayBounds = new Rect(targetBounds);
                    listener.onRectsChanged(RectPositioner.computeBounds(decorViewFrame),
                            overlayBounds, 4, 1, nativeTarget, scrollView,
                            pointerIds.isAutoScroll());
                    break;
                }

                if (RectPositioner.positionViews(targetBounds, targetVisibleFrame,
                        decorViewFrame, nativeTarget, scrollView, listener,
                        pointerIds.isAutoScroll())) {

                    // Even after a successful reposition, the view update is skipped if the target
                    // is still hidden behind the bottom bar.
                    if (AppUtils.isBottomBarVisible() &&
                            !AppUtils.isWithinVisibleArea(targetBounds)) {
                        break;
                    }
                    listener.onViewsChanged(targetBounds, nativeTarget, scrollView,
                            pointerIds.isAutoScroll());
                }
                break;
            }

            Pointer pointer = webStage.getPointerIdentifier();

            if (!Pointer.isPointerActive(pointer)) {
                break;
            }

            if ("CLICK".equals(pointer.getPointerType())) {
                // Built off the main thread but evaluated in a posted task, since
                // evaluateJavascript needs the UI thread.
                final String clickTestCode = ScriptBuilder.getClickScript(match);
                handler.post(new Runnable() {

                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        if (webView == null) {
                            return;
                        }

                        webView.evaluateJavascript(clickTestCode, null);
                    }
                });
                // Like the native click, returns before the no-match handling and trimming.
                return;
            }
            String testCode = ScriptBuilder.getBoundsScript(match);
            if (testCode != null) {
                // ClickTask fetches bounds and passes them to handleBounds with this pointer and
                // didUrlLoad false.
                handler.post(new ClickTask(this, testCode, pointer, match));
            }
            break;
        }

        // No flow matched a page at all, so trigger matching gets a chance to switch flows or load
        // the fallback URL.
        if (!isCurrentPageMatched) {
            if (handleNoMatch(html, activeElement, visibleElements)) {
                return;
            }
        }

        if (currentPosition == lastFlowPosition) {
            return;
        }

        // Trim out flow history
        for (int i = storedFlowPages.size() - 1; i >= currentPosition + 1; i--) {
            storedFlowPages.remove(i);
        }
        flowManager.setStoredPages(storedFlowPages);
    }

    /**
     * Returns true when the caller should stop, which skips the history trimming: when a different
     * flow was triggered, when stealth is on but fallback loading is off, when the flow activity
     * is launched, or when a fallback reload is posted.
     */
    private boolean handleNoMatch(String html, String activeElement, String visibleElements) {
        Trigger previousFlow = null;
        if (flows.size() >= 1) {
            previousFlow = flows.get(flows.size() - 1);
        }

        Trigger newFlow = triggerFlow(html, activeElement, visibleElements);
        // A trigger with the same id as the latest flow is treated as no switch.
        if (newFlow != null && previousFlow != null
                && !newFlow.getId().equals(previousFlow.getId())) {
            flowManager.resetDiscovery();
            listener.onDetectionReset();
            return true;
        }

        if (!settings.isStealthEnabled()) {
            return false;
        }
        if (!loadFallback) {
            return true;
        }
        if (settings.isDismissed()) {
            Activity activity = Jiny.getCurrentActivity();
            NativeFlowController.launchFlowActivity(activity, listener);
            return true;
        }
        // Runs on the main thread because getUrl and loadUrl need it; the reload happens only when
        // a stored fallback URL exists and differs from the current one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDetectionReset();
                String webUrl = webView.getUrl();
                String fallbackUrl = settings.getClassName();
                if (fallbackUrl == null || fallbackUrl.isEmpty()
                        || webUrl.equals(fallbackUrl)) {
                    return;
                }
                webView.loadUrl(fallbackUrl);
            }
        });
        return true;
    }

    /**
     * Process html content and run discovery to switch flows or highlight elements
     *
     * @param html webpage content
     */
    @JavascriptInterface
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void processHTML(String html) {
        // Runs on the JavaScript bridge thread, so any WebView work further down is posted to the
        // main handler.
        if (this.webView == null) {
            return;
        }

        if (html == null || html.isEmpty()) {
            return;
        }

        // The payload is page HTML, the active element, and an optional visible-elements part,
        // joined by a marker string.
        String[] parts = html.split("::JINY_ACTIVE_ELEMENT::");
        String htmlContent = parts[0];

        if (htmlContent != null && !htmlContent.isEmpty()) {
            // Putting a line break after every closing marker leaves at most one per line, so the
            // greedy pattern, whose dot stops at line breaks, removes one comment at a time
            // instead of everything between the first opener and the last closer; the final step
            // strips every line break, including those already in the page.
            if (htmlContent.contains("<!--")) {
                htmlContent = htmlContent.replaceAll("-->", "-->\n")
                        .replaceAll("<!--.*-->", "")
                        .replaceAll("\n", "");
            }

            htmlContent = StageFinder.stripReactIds(htmlContent);

            String activeElement = parts[1];
            String visibleElements = "";
            if (parts.length > 2) {
                visibleElements = parts[2];
            }



            // While the presenter is active only trigger matching runs; otherwise stored flow
            // pages are matched first.
            if (flowManager.isActive()) {
                triggerFlow(htmlContent, activeElement, visibleElements);
            } else {
                processWebFlows(htmlContent, activeElement, visibleElements);
            }
        }
    }

    /**
     * Installs the bounds script, evaluates getBounds with a callback that carries the web
     * pointer, and for NEGATIVE_UI pointers also focuses the element.
     */
    static class ClickTask implements Runnable {

        final String testCode;
        final Pointer pointer;
        final PageMatch pageMatch;
        final WebTriggerHandler owner;

        ClickTask(WebTriggerHandler owner, String testCode, Pointer pointer,
                  PageMatch pageMatch) {
            this.owner = owner;
            this.testCode = testCode;
            this.pointer = pointer;
            this.pageMatch = pageMatch;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            if (owner.webView == null) {
                return;
            }
            // The install URL must load before getBounds is evaluated, or the function would not
            // yet exist in the page.
            owner.webView.loadUrl(testCode);
            owner.webView.evaluateJavascript("javascript:getBounds();",
                    new ClickBoundsCallback(this));

            if ("NEGATIVE_UI".equals(pointer.getPointerType())) {
                // Returns null when the element is not resolved or is not an input tag, in which
                // case nothing is focused.
                String script = ScriptBuilder.getFocusScript(pageMatch);
                if (script != null) {
                    owner.webView.loadUrl(script);
                }
            }
        }
    }

    static class ClickBoundsCallback implements ValueCallback<String> {

        final ClickTask clickTask;

        ClickBoundsCallback(ClickTask clickTask) {
            this.clickTask = clickTask;
        }

        @Override
        public void onReceiveValue(String bounds) {
            // Passes false for didUrlLoad and the stage's pointer, so the viewport test and
            // auto-scroll setting both apply.
            clickTask.owner.handleBounds(bounds, false, clickTask.pointer);
        }
    }

    /**
     * Sets the root view for use by PageMatcher
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void resetPageId() {
        // Clears the stored page id, so the next matchPage call is made with the unset value.
        pageId = Defaults.UNSET_VALUE;
    }

    public void setLoadFallback(boolean loadFallback) {
        this.loadFallback = loadFallback;
    }

    /**
     * Sets the current page ID for use by PageMatcher
     */
    public void setPageId(Integer pageId) {
        this.pageId = pageId;
    }

    /**
     * Gets current page ID
     */
    public Integer getPageId() {
        return pageId;
    }
}
