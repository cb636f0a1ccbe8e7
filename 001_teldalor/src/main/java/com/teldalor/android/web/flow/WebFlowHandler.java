/*
 * Decides which guided flow step applies to each page snapshot that a WebView's script sends in,
 * and where its pointer should go. processHTML splits the snapshot on a separator marker and takes
 * one of two paths. When the UI host is ready, it matches trigger rules and stored flow steps
 * (tryActiveElement, searchFlows, matchStep). Otherwise it walks the host's stage stack
 * (matchWebPages) and falls back to trigger matching when no page matches. A matched element is
 * located by loading a bounds script and evaluating getBounds, and applyBoundsResult maps the
 * result to screen pixels for the callback. The pageId field carries the last matched page between
 * calls as a hint.
 */
package com.teldalor.android.web.flow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.teldalor.android.FlowConstants;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.web.HighlightUtils;
import com.teldalor.android.web.dialog.FlowDialogs;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.config.LanguageOptions;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.ElementBounds;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.PagePointerAttributes;
import com.teldalor.android.data.models.flow.Pointer;
import com.teldalor.android.data.models.flow.PointerAttributes;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.ui.FlowCoordinator;
import com.teldalor.android.util.DisplayUtils;
import com.teldalor.android.web.flow.matching.ElementMatcher;
import com.teldalor.android.web.flow.matching.WebPageMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFlowHandler {

    private final FlowConfigManager session;
    private final WebView webView;
    private WebFlowClient.FlowCallback callback;
    private FlowCoordinator uiHost;
    private List<Trigger> flowSteps;
    private boolean autoRun;

    /**
     * Last matched page id. It is passed to matchPage as a hint on the next snapshot and reset to
     * UNSET_PAGE_ID whenever a flow's pages fail to match.
     */
    private Integer pageId = FlowConstants.UNSET_PAGE_ID;

    public WebFlowHandler(WebView webView, WebFlowClient.FlowCallback callback, FlowCoordinator uiHost, List<Trigger> flowSteps, boolean autoRun) {
        this.webView = webView;
        this.callback = callback;
        this.uiHost = uiHost;
        this.flowSteps = flowSteps;
        this.autoRun = autoRun;
        this.session = FlowConfigManager.getInstance();
    }

    /**
     * Called from page script with the snapshot text. As a JavascriptInterface method it runs off
     * the main thread, so the WebView calls below are posted to a main-looper Handler.
     */
    @JavascriptInterface
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void processHTML(String input) {
        if (webView == null) return;
        if (input == null || input.isEmpty()) return;
        // Fewer than three parts means a field read later as elementData[0..2] is missing, and
        // indexing it would throw ArrayIndexOutOfBoundsException.
        if (input.split("::JINY_ACTIVE_ELEMENT::").length < 3) return;

        // A ready host uses trigger-driven matching. Otherwise stage-stack matching runs, and it
        // falls back to trigger matching itself when no page matches.
        if (uiHost.isReady()) {
            tryActiveElement(input);
        } else {
            matchWebPages(input);
        }
    }

    /**
     * Parses the getBounds JSON and routes the element rect to the callback. With independent set,
     * it only reports onRectChanged, and only when the element's middle is within the screen
     * height. Otherwise it shows the pointer when the element is in view, or asks for a highlight
     * move toward the rect when it is out of view or below the reported screen height.
     */
    private void applyBoundsResult(String rawJson, boolean independent, Pointer pointer) {
        // evaluateJavascript reports a null or undefined result as the text "null", so that case
        // is dropped along with empty input.
        if (rawJson == null || rawJson.isEmpty() || rawJson.equals("null")) return;
        ElementBounds bounds = null;
        try {
            bounds = ElementBounds.fromJson(new JSONObject(rawJson));
        } catch (JSONException ignored) {}
        // Malformed JSON or a null parse result ends here without any callback.
        if (bounds == null) return;

        Activity currentActivity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
        Rect contentRect = DisplayUtils.getContentRect(currentActivity);
        Rect screenRect = DisplayUtils.getScreenRect(currentActivity);
        // points[1] becomes the WebView's top edge on screen; it stays 0 when webView is null.
        int[] points = new int[2];
        if (webView != null) {
            webView.getLocationOnScreen(points);
        }
        Rect targetRect = computeElementRect(bounds, points);
        // Independent results pass no pointer, so autoScroll is false for them.
        boolean autoScroll = pointer != null && pointer.isAutoScroll();

        // Vertical middle in page coordinates, compared with the screen height the script
        // reported. For example, top 100 and bottom 300 give 200.
        float yMiddle = (bounds.getBottom() + bounds.getTop()) / 2.0F;
        if (yMiddle < bounds.getScreenHeight()) {
            // Independent triggers skip the out-of-view test and never move a highlight; they only
            // report the rect.
            if (independent || !isOutOfView(bounds, contentRect, screenRect)) {
                if (independent) {
                    callback.onRectChanged(targetRect, null, false);
                } else {
                    callback.showPointerAt(targetRect, null, webView, autoScroll);
                }
            } else {
                // Out of view: the current highlight is built from the content area and moved
                // toward targetRect. The two updateHighlight calls differ only in their fourth
                // argument.
                Rect currentHighlight = HighlightUtils.toHighlightRect(contentRect);
                callback.updateHighlight(currentHighlight, targetRect, 4, 1,
                        null, webView, autoScroll);
            }
        } else if (!independent) {
            // The element's middle is past the reported screen height. Only dependent pointers
            // react here, using the other updateHighlight code.
            Rect currentHighlight = HighlightUtils.toHighlightRect(contentRect);
            callback.updateHighlight(currentHighlight, targetRect, 4, 2,
                    null, webView, autoScroll);
        }
    }

    /**
     * Scales script coordinates to device pixels. x is multiplied by getAnchorY() over the
     * script's screen width, and y by getAnchorX() plus getMarginEnd() over its screen height. Top
     * and bottom are then shifted by the WebView's screen y; no x offset is added. For example,
     * left 50 with anchorY 1080 and screen width 360 gives 150.
     */
    private Rect computeElementRect(ElementBounds bounds, int[] points) {
        Rect targetRect = new Rect();
        targetRect.left = (int) (bounds.getLeft() *
                (session.getAnchorY() / bounds.getScreenWidth()));
        targetRect.top = (int) (bounds.getTop() *
                ((session.getAnchorX() + session.getMarginEnd()) / bounds.getScreenHeight())) + points[1];

        targetRect.right = (int) (bounds.getRight() *
                (session.getAnchorY() / bounds.getScreenWidth()));
        targetRect.bottom = (int) (bounds.getBottom() *
                ((session.getAnchorX() + session.getMarginEnd()) / bounds.getScreenHeight())) + points[1];
        return targetRect;
    }

    /**
     * The caller passes the content rect as targetRect. yIntended is the element's scaled bottom
     * plus marginStart, computed as in computeElementRect but without the WebView offset. The
     * element counts as out of view only when the screen is taller than content height plus
     * marginStart, and yIntended lies strictly between content height plus 100 and screen height.
     */
    private boolean isOutOfView(ElementBounds bounds, Rect targetRect, Rect screenRect) {
        float yIntended = bounds.getBottom() *
                ((session.getAnchorX() + session.getMarginEnd()) / bounds.getScreenHeight()) + session.getMarginStart();

        if (screenRect.height() > targetRect.height() + session.getMarginStart()) {
            if (yIntended > targetRect.height() + 100 &&
                    yIntended < screenRect.height()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a non-independent trigger was applied; without trigger rules it
     * returns false. When no element matches, it falls back to searchFlows over a copy of
     * flowSteps. A match that carries no trigger does the same, unless the session's flow id is
     * the invalid-language marker.
     */
    private boolean tryActiveElement(String pageData) {
        final ArrayList<Trigger> trySteps = new ArrayList<>(flowSteps);
        List<Trigger> ruleSet = session.getTriggerRules();
        if (ruleSet != null && !ruleSet.isEmpty()) {
            String[] elementData = pageData.split("::JINY_ACTIVE_ELEMENT::");
            PointerAttributes matched = ElementMatcher.findTriggerElement(
                    ruleSet, elementData[0], elementData[1], elementData[2]);
            if (matched == null) {
                return searchFlows(trySteps, pageData);
            }
            Trigger trigger = matched.getMatchedTrigger();
            if (trigger != null) {
                // A null group means none of the trigger's language options occur in the page. The
                // invalid-language marker is then stored, only if no flow id is set yet, and an
                // empty trigger state is applied.
                String localeGroup = findMatchingGroup(pageData, trigger.getLanguageOptions());
                if (localeGroup == null) {
                    if (session.getCurrentFlowId() == null) {
                        session.setCurrentFlowId(FlowConfigManager.invalidLangCode);
                    }
                    callback.applyFlowState(Trigger.createEmpty(), false);
                    return false;
                } else {
                    // A matching group is applied as a highlight script, and any stale flow id and
                    // bank-params flag are cleared before the mode checks below.
                    HighlightUtils.applyScript(localeGroup);
                    session.setCurrentFlowId(null);
                    session.setUseBankParams(false);
                }
                // Multi-flow triggers clear skipPointer, turn bank params on, queue the screen-id
                // update and store the current activity. handleFlowResult later relies on these to
                // show a dialog or redirect back.
                if ("MULTI_FLOW_TRIGGER".equals(trigger.getTriggerMode())) {
                    session.setSkipPointer(false);
                    session.setUseBankParams(true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Here at this condition update screenName as current url
                            session.setScreenId(webView.getUrl());
                        }
                    });
                    Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
                    session.setActivity(activity);
                } else if ("INDEPENDENT_TRIGGER".equals(trigger.getTriggerMode())) {
                    // Independent triggers need an active pointer on their stage. They update
                    // state and fetch the element rect asynchronously but return false, so
                    // handleFlowResult does not reset the host.
                    if (!Pointer.isActive(trigger.getWebStage())) return false;
                    syncFlowPosition(pageData, trigger);
                    final String elementQuery = ElementBoundsScripts.boundsScript(matched);
                    // isProcessed is a one-shot flag: it is passed as true once and then cleared,
                    // so later snapshots apply the trigger normally.
                    if (trigger.isProcessed()) {
                        callback.applyFlowState(trigger, true);
                        // As we have processed it, unset it so that it doesn't affect.
                        trigger.setProcessed(false);
                    } else {
                        callback.applyFlowState(trigger, false);
                    }
                    if (elementQuery != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void run() {
                                // loadUrl defines getBounds in the page before evaluateJavascript
                                // calls it. The result is handled as independent with no pointer.
                                if (webView == null) return;
                                webView.loadUrl(elementQuery);
                                String getNodeBounds = "javascript:getBounds();";
                                webView.evaluateJavascript(getNodeBounds, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String rawJson) {
                                        applyBoundsResult(rawJson, true, null);
                                    }
                                });
                            }
                        });
                    }
                    return false;
                }
                // Multi-flow and every other non-independent mode reach here; the step position is
                // synced before the state is applied.
                syncFlowPosition(pageData, trigger);
                if (trigger.isProcessed()) {
                    callback.applyFlowState(trigger, true);
                    trigger.setProcessed(false);
                } else {
                    callback.applyFlowState(trigger, false);
                }
                return true;
            } else {
                // A trigger-less match while the invalid-language marker is set keeps the flow
                // blank instead of searching stored steps.
                if (session.getCurrentFlowId() != null &&
                        FlowConfigManager.invalidLangCode.equals(session.getCurrentFlowId())) {
                    callback.applyFlowState(Trigger.createEmpty(), false);
                    return false;
                }
                return searchFlows(trySteps, pageData);
            }
        }
        return false;
    }

    /**
     * Returns the first tag, in the key set's iteration order, whose option value occurs in the
     * page data, or null if none occurs. Missing data or options yield the fixed tag "ang", so a
     * trigger without language options passes the locale check.
     */
    private String findMatchingGroup(String mutatestring, LanguageOptions localeGroup) {
        if (mutatestring == null || mutatestring.isEmpty() || localeGroup == null ||
                localeGroup.getOptions() == null || localeGroup.getOptions().isEmpty()) {
            return "ang";
        }
        Map<String, String> options = localeGroup.getOptions();
        Set<String> optTags = options.keySet();
        for (String optTag : optTags) {
            String optKey = options.get(optTag);
            if (optKey != null && mutatestring.contains(optKey)) {
                return optTag;
            }
        }
        return null;
    }

    /**
     * When the matched trigger is not the last stored step, re-checks that last step with sync
     * set, so it finishes only on a page marked successful. Does nothing if the core is inactive
     * or no steps exist.
     */
    private void syncFlowPosition(String pageData, Trigger trigger) {
        if (!SdkCore.isActive()) return;
        String[] elementData = pageData.split("::JINY_ACTIVE_ELEMENT::");
        int stepCount = flowSteps.size();
        if (stepCount < 1) return;
        final Trigger currentTrigger = flowSteps.get(stepCount - 1);
        if (!trigger.getTriggerId().equals(currentTrigger.getTriggerId())) {
            matchStep(currentTrigger, elementData, true);
        }
    }

    /**
     * Tries stored steps from newest to oldest. A multi-flow step ends the search at once: it
     * toggles visibility by native-page match alone, and an empty native-page list returns false
     * without finishing. Other steps go through matchStep, and the first hit wins. If nothing
     * matches, the flow is finished as unsuccessful.
     */
    private boolean searchFlows(List<Trigger> trySteps, String pageData) {
        if (trySteps.isEmpty() || pageData == null || pageData.isEmpty()) return false;
        for (int position = trySteps.size() - 1; position >= 0; position--) {
            Trigger trigger = trySteps.get(position);
            String[] elementData = pageData.split("::JINY_ACTIVE_ELEMENT::");
            if (trigger.isMultiFlow()) {
                List<String> activityNames = trigger.getStageIdentifiers().getNativePages();
                if (activityNames == null || activityNames.isEmpty()) return false;
                else {
                    if (WebPageMatcher.matches(activityNames, elementData[0], elementData[1])) {
                        callback.applyVisibility(true, trigger);
                        return true;
                    } else {
                        callback.applyVisibility(false, null);
                        return false;
                    }
                }
            } else if (matchStep(trigger, elementData, false)) {
                return true;
            }
        }
        callback.finishFlow(false, null, null, null);
        return false;
    }

    /**
     * Matches the step's flow pages, storing the page id or resetting it on a miss. A pending
     * processed flag is consumed and returns true. With sync false any matched page finishes the
     * flow; with sync true only a successful page does. After finishing, a dismissed trigger stops
     * there. Otherwise the stage whose element matches is reported, or an empty stage when none
     * does.
     */
    private boolean matchStep(Trigger trigger, String[] elementData, boolean sync) {

        Flow targetFlow = session.findStepById(trigger.getFlowIndex());
        WebPageMatcher matcher = new WebPageMatcher(targetFlow.getWebPages());
        PagePointerAttributes attributes = matcher.matchPage(elementData[0], elementData[1], pageId);

        if (attributes == null) {
            pageId = FlowConstants.UNSET_PAGE_ID;
            return false;
        }
        WebPage webPage = attributes.getPage();

        this.pageId = webPage.getPageId();
        if (trigger.isProcessed()) {
            callback.applyFlowState(trigger, true);
            trigger.setProcessed(false);
            return true;
        }
        if (!sync || webPage.isSuccessful()) {
            callback.recordWebPage(targetFlow.getFlowName(), pageId);
            callback.finishFlow(true, trigger, pageId, targetFlow.getFlowName());
            if (FlowConfigManager.getInstance().isDismissed(trigger.getTriggerName())) {
                return true;
            }

            List<WebStage> webStages = new ArrayList<>(uiHost.getWebStagesFor(
                    targetFlow.getFlowId(), pageId));
            PointerAttributes stageAttributes = ElementMatcher.findStageElement(webStages,
                    elementData[0], elementData[1], elementData[2]);

            if (stageAttributes == null) {
                WebStage webStage = WebStage.createEmpty();
                callback.onWebStageDone(webStage);
            } else {
                WebStage webStage = stageAttributes.getStage();
                callback.onWebStageDone(webStage);
            }

            return true;
        }
        return false;
    }

    /**
     * Walks the host's stage stack from the top (last index) down, looking for the first flow
     * whose pages match and whose stages contain a matching element. It then pops every flow above
     * that one. If no flow has a matching page at all, handleFlowResult takes over with trigger
     * matching.
     */
    private void matchWebPages(String pageData) {
        if (pageData == null || pageData.isEmpty()) {
            return;
        }

        boolean webPageFound = false;
        ArrayList<Flow> currentFlowState = uiHost.getStageStack();

        // stackSize is the top index. An empty stack gives -1, skips the loop and goes straight to
        // handleFlowResult.
        int stackSize = currentFlowState.size() - 1;

        // iFlow stays at the top index until a stage element is found, then holds the matching
        // flow's index; it decides how many flows are popped after the loop.
        int iFlow = stackSize;
        int jFlow = 0;

        for (jFlow = stackSize; jFlow >= 0; jFlow--) {
            final Flow currentFlow = currentFlowState.get(jFlow);
            // The post returns at once, so bank pages merged there are not guaranteed to be
            // present for the match just below.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    restoreStoredStages(currentFlow);
                }
            });

            WebPageMatcher matcher = new WebPageMatcher(currentFlow.getWebPages());
            String[] urls = pageData.split("::JINY_ACTIVE_ELEMENT::");

            PagePointerAttributes attributes = matcher.matchPage(urls[0], urls[1], pageId);
            String currentFlowName = currentFlow.getFlowName();
            // A flow whose pages miss resets the page id and records the unset id for that flow
            // before the flow beneath is tried.
            if (attributes == null) {
                pageId = FlowConstants.UNSET_PAGE_ID;
                callback.recordWebPage(currentFlowName, FlowConstants.UNSET_PAGE_ID);
                continue;
            }
            WebPage webPage = attributes.getPage();
            pageId = webPage.getPageId();
            String internalMsg = "Current flow " + currentFlowName +
                    " Web Page Identified: " + pageId;
            JinyLogger.debug(internalMsg);
            callback.recordWebPage(currentFlowName, pageId);
            webPageFound = true;
            final List<WebStage> stages = new ArrayList<>(uiHost.getWebStagesFor(
                    currentFlow.getFlowId(), pageId));
            // The loop breaks once a stage is found, so iFlow still equals the top index here and
            // this test holds exactly for flows below the top. Breaking right after the remove
            // keeps the for-each from iterating the modified list.
            if (jFlow != iFlow) {
                for (WebStage currentStage : stages) {
                    if (currentStage.isBranch()) {
                        // Flows below the top of the stack drop their first branch stage
                        stages.remove(currentStage);
                        break;
                    }
                }
            }
            final PointerAttributes stageAttr = ElementMatcher.findStageElement(stages, urls[0], urls[1], urls[2]);

            // A page matched but no stage element did: an empty stage is reported, iFlow is
            // unchanged, and the walk goes on to lower flows.
            if (stageAttr == null) {
                WebStage webStage = WebStage.createEmpty();
                callback.onWebStageDone(webStage);
            } else {
                // Recording this index makes the code after the loop pop the flows above it.
                iFlow = jFlow;
                final WebStage stage = stageAttr.getStage();
                Integer stageId = stage.getStageId();
                String message = "Web stage Identified: " + stageId;
                JinyLogger.debug(message);
                callback.onWebStageDone(stage);
                final Pointer pointer = stage.getPointer();
                // Only an active pointer gets its element located. The script is null when the
                // stage attributes carry child index -1.
                if (Pointer.isActive(pointer)) {
                    final String elementQuery = ElementBoundsScripts.boundsScript(stageAttr);
                    if (elementQuery != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                if (webView == null) return;
                                // The bounds script must define getBounds before the evaluation
                                // calls it. The result is handled as dependent, with this stage's
                                // pointer supplying auto-scroll.
                                webView.loadUrl(elementQuery);
                                String getNodeBounds = "javascript:getBounds();";
                                webView.evaluateJavascript(getNodeBounds, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String rawJson) {
                                        applyBoundsResult(rawJson, false, pointer);
                                    }
                                });
                                // NEGATIVE_UI pointers also focus the element, which focusScript
                                // allows only for input tags.
                                if ("NEGATIVE_UI".equals(pointer.getPointerType())) {
                                    String focusScript = ElementBoundsScripts.focusScript(stageAttr);
                                    if (focusScript != null) webView.loadUrl(focusScript);
                                }
                            }
                        });
                    }
                }
                // Stops at the first flow, counting from the top, that has a matching stage
                // element.
                break;
            }
        }

        // No page in any flow matched, so trigger matching takes over. If pages matched but no
        // stage did, iFlow stays at the top and the stack is left as it is.
        if (!webPageFound) {
            if (handleFlowResult(pageData)) return;
        } else if (iFlow != stackSize) {
            // Pops the flows above the matched one and hands the trimmed stack back to the host.
            // For example, top index 2 with a match at 0 removes indices 2 and then 1.
            for (int j = stackSize; j >= iFlow + 1; j--) {
                currentFlowState.remove(j);
            }
            uiHost.restoreStageStack(currentFlowState);
        }
    }

    /**
     * Returns true when the snapshot was handled: either a trigger was applied (host reset, flow
     * refreshed) or bank params are on. In the bank case nothing more happens without autoRun.
     * With skipPointer a flow dialog is shown. Otherwise the flow restarts and the WebView returns
     * to the stored screen id if one exists and differs from the current URL.
     */
    private boolean handleFlowResult(String pageData) {
        if (tryActiveElement(pageData)) {
            uiHost.resetState();
            callback.refreshFlow();
            return true;
        }
        if (session.isUseBankParams()) {
            if (!autoRun) {
                return true;
            }
            if (session.isSkipPointer()) {
                Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
                FlowDialogs.showFlowDialog(activity, callback);
                return true;
            } else {
                // WebView access has to happen on the main thread, so the restart and redirect run
                // through the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.restartFlow();
                        if (webView == null) return;
                        String currentUrl = webView.getUrl();
                        String previousScreen = session.getScreenId();
                        // Nothing to redirect to without a stored screen
                        if (previousScreen == null || previousScreen.isEmpty()) return;
                        // Only redirect if both are not equal
                        else if (currentUrl.equals(previousScreen)) return;
                        else {
                            webView.loadUrl(previousScreen);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the page hint so the next snapshot is matched without a previous page id.
     */
    public void resetPageId() {
        pageId = FlowConstants.UNSET_PAGE_ID;
    }

    /**
     * Controls whether handleFlowResult acts on bank params or only reports the snapshot as
     * handled.
     */
    void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
    }

    /**
     * Appends the stored bank pages for the current URL's bank key to the flow's pages, at most
     * once per key. isBankEntryShown blocks repeats, and the key is marked only after a merge.
     * Nothing happens when the bank isn't ready, the URL has no key, or the key has no pages.
     */
    @UiThread
    private void restoreStoredStages(Flow newFlow) {
        if (newFlow == null || !FlowConfigManager.isBankReady() || webView == null) {
            return;
        }
        String currentUrl = webView.getUrl();
        String dataKey = FlowConfigManager.findBankKeyIn(currentUrl);
        if (dataKey == null || dataKey.isEmpty()) {
            return;
        }
        if (FlowConfigManager.isBankEntryShown(dataKey)) {
            return;
        }
        List<WebPage> webPages = FlowConfigManager.getBankSteps(dataKey);
        if (webPages == null || webPages.isEmpty()) {
            return;
        }
        // The flow gets a new list rather than an in-place append; existing pages come first and
        // bank pages after.
        List<WebPage> pages = newFlow.getWebPages();
        if (pages == null) {
            newFlow.setWebPages(new ArrayList<>(webPages));
        } else {
            ArrayList<WebPage> merged = new ArrayList<>(pages);
            merged.addAll(webPages);
            newFlow.setWebPages(merged);
        }
        FlowConfigManager.markBankEntryShown(dataKey);
    }

    /**
     * Sets the page hint that the next matchPage call receives.
     */
    public void setPageId(Integer pid) {
        this.pageId = pid;
    }

    public Integer getPageId() {
        return pageId;
    }
}
