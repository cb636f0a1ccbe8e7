/*
 * Receives page content from a WebView's JavaScript bridge, works out which flow page, stage or
 * trigger is on screen, and reports the result to a WebDetector.Listener. processHTML splits the
 * payload into page markup and two active-element parts, then either matches triggers (in trigger
 * mode) or walks the active flows from newest to oldest to find a page and stage. When a stage
 * with a UI type matches, scripts are loaded into the WebView on the main thread, and the page
 * calls back getPointerBounds, which turns element rectangles into screen coordinates and tells
 * the listener whether the pointer fits on screen. Trigger and flow lists are trimmed so the
 * matched entry ends up last, and Config holds the shared locale, flow-mode and redirect state.
 */
package com.teldalor.android.contextdetection.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.teldalor.android.JinySDKInternal;
import com.teldalor.android.Logger;
import com.teldalor.android.data.Config;
import com.teldalor.android.data.model.trigger.LanguageIdentifier;
import com.teldalor.android.data.model.trigger.Trigger;
import com.teldalor.android.data.model.trigger.TriggerConfig;
import com.teldalor.android.data.model.flow.ClientRects;
import com.teldalor.android.data.model.flow.Flow;
import com.teldalor.android.data.model.flow.MatchResult;
import com.teldalor.android.data.model.flow.StageAttributes;
import com.teldalor.android.data.model.flow.StageInfo;
import com.teldalor.android.data.model.flow.TriggerStage;
import com.teldalor.android.contextdetection.redirect.RedirectHandler;
import com.teldalor.android.contextdetection.web.matcher.PageMatcher;
import com.teldalor.android.contextdetection.web.matcher.StageMatcher;
import com.teldalor.android.Defaults;
import com.teldalor.android.util.JinyUtils;
import com.teldalor.android.ui.UiManager;
import com.teldalor.android.ui.view.UiConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** It is Javascript interface which receives the html from webview to evaluate */
public class JinyJavascriptWebInterface {

    /**
     * Name of the JavaScript object the page script calls as window.HTMLOUT, so this interface
     * must be registered on the WebView under this name for the getPointerBounds callback to
     * arrive.
     */
    static final String JINY_WEB_INTERFACE_HTMLOUT = "HTMLOUT";

    private final Config sdkState;
    private final Context context;
    private final WebView webView;
    private WebDetector.Listener listener;
    private UiManager uiManager;
    /**
     * Only copied in this class, never changed in place; updated versions reach the listener
     * through onTriggerListChanged.
     */
    private List<Trigger> triggeredList;
    /**
     * Read only when no flow page matches in single mode; false skips redirecting entirely.
     */
    private boolean shouldCheckRedirect;

    public JinyJavascriptWebInterface(WebView webView, WebDetector.Listener listener,
                                      UiManager uiManager, List<Trigger> triggeredList, boolean shouldCheckRedirect) {
        this.context = webView.getContext();
        this.webView = webView;
        this.listener = listener;
        this.uiManager = uiManager;
        this.triggeredList = triggeredList;
        this.shouldCheckRedirect = shouldCheckRedirect;
        this.sdkState = Config.getInstance();
    }

    /**
     * To send html from web page to match the stages/triggers
     *
     * @param html the html of the current page and the active element attributes
     */
    @JavascriptInterface
    public void processHTML(String html) {
        // The payload is page markup and two active-element parts joined by the
        // ::JINY_ACTIVE_ELEMENT:: marker, so fewer than three split pieces means it cannot be
        // matched and is ignored.
        if (html == null) {
            return;
        }
        if (html.split("::JINY_ACTIVE_ELEMENT::").length < 3) {
            return;
        }
        if (uiManager.isTriggerMode()) {
            detectTrigger(html);
            return;
        }
        detectPageAndStage(html);
    }

    @JavascriptInterface
    public void getPointerBounds(String value) {
        try {
            // The JSON holds the element's client rectangle in page coordinates together with the
            // page's window width and height, used below for scaling.
            ClientRects clientRects = ClientRects.fromJson(new JSONObject(value));
            Activity activity = com.teldalor.android.JinySDKInternal.getInstance().getLifecycleCallbacks().getCurrentActivity();
            Rect boundRect = JinyUtils.getEffectiveScreenBounds(activity);
            Rect diameterRect = JinyUtils.getDisplayBounds(activity);

            int[] location = new int[2];
            // offsetVertical with the webView top location
            if (webView != null) {
                // If webView is null, location stays {0, 0} and no vertical offset is added.
                webView.getLocationOnScreen(location);
            }
            Rect rect = getExternalBoundDimensions(clientRects, location);

            // The element's vertical centre decides the case: a centre below the page window
            // height means the element is off the visible page, and the pointer goes to the
            // fallback rect with the second code 2 instead of 1.
            float middleYofElement = (clientRects.getBottom() + clientRects.getTop()) / 2.0F;

            if (middleYofElement < clientRects.getWindowHeight()) {
                if (isPointerBehindKeyboard(clientRects, boundRect, diameterRect)) {
                    listener.onPointerLocationOutBound(getNewPointerLocation(boundRect), rect,
                            4, 1, null, webView);
                } else {
                    listener.onPointerLocationInBound(rect, null, webView);
                }
            } else {
                listener.onPointerLocationOutBound(getNewPointerLocation(boundRect), rect,
                        4, 2, null, webView);
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed, so the listener gets no callback for that request.
            e.printStackTrace();
        }
    }

    /**
     * Builds a fallback strip 15 px in from each side whose bottom sits 100 px above the visible
     * area's bottom; with a 1080x1920 bound it spans x 15 to 1065 and ends at y 1820, with its top
     * POINTER_HEIGHT above that.
     */
    private Rect getNewPointerLocation(Rect boundRect) {
        Rect newRect = new Rect();
        newRect.left = 15;
        newRect.top = boundRect.height() - UiConstants.POINTER_HEIGHT - 100;
        newRect.right = boundRect.width() - 15;
        newRect.bottom = boundRect.height() - 100;
        return newRect;
    }

    /**
     * Scales page coordinates to screen pixels: horizontally by screenWidth over page window
     * width, vertically by screen height plus navigation bar over page window height, then shifts
     * down by the WebView's top on screen. For example, left 100 with screen width 1080 and window
     * width 360 gives 100 * 3 = 300.
     */
    private Rect getExternalBoundDimensions(ClientRects clientRects, int[] location) {
        Rect rect = new Rect();
        rect.left = (int) (clientRects.getLeft() * (sdkState.getScreenWidth() / clientRects.getWindowWidth()));
        rect.top = (int) (clientRects.getTop() * ((sdkState.getScreenHeight() + sdkState.getNavigationBarHeight()) / clientRects.getWindowHeight())) + location[1];
        rect.right = (int) (clientRects.getRight() * (sdkState.getScreenWidth() / clientRects.getWindowWidth()));
        rect.bottom = (int) (clientRects.getBottom() * ((sdkState.getScreenHeight() + sdkState.getNavigationBarHeight()) / clientRects.getWindowHeight())) + location[1];
        return rect;
    }

    /**
     * Reports true only when the display is taller than the visible area plus the status bar,
     * meaning something such as a keyboard covers the bottom, and the element's scaled bottom lies
     * in the covered zone. Example: display 2000, visible 1200, status bar 50, so 2000 > 1250; a
     * yBottom of 1400 is above 1300 and below 2000, so it returns true.
     */
    private boolean isPointerBehindKeyboard(ClientRects clientRects, Rect boundRect, Rect diameterRect) {
        float yBottom = clientRects.getBottom() * ((sdkState.getScreenHeight() + sdkState.getNavigationBarHeight()) / clientRects.getWindowHeight()) + sdkState.getStatusBarHeight();
        int actualScreenHeight = diameterRect.height();
        int screenHeightWithoutKeyboard = boundRect.height();
        if (actualScreenHeight > (screenHeightWithoutKeyboard + sdkState.getStatusBarHeight())) {
            return yBottom > (float) (screenHeightWithoutKeyboard + 100.0)
                    && yBottom < actualScreenHeight;
        }
        return false;
    }

    private boolean detectTrigger(String html) {

        // Works on a copy so trimming or appending to it does not disturb the field while
        // matching.
        List<Trigger> tempTriggeredList = new ArrayList<>(triggeredList);

        TriggerConfig triggerConfig = sdkState.getTriggerConfig();
        if(triggerConfig == null){
            return false;
        }

        List<Trigger> triggerList = triggerConfig.getTriggers();

        List<TriggerStage> triggerStageList = new ArrayList<>();
        // Triggers whose info carries no stage cannot be matched here and are skipped.
        for (Trigger trigger : triggerList) {
            TriggerStage triggerStage = trigger.getTriggerInfo().getStage();
            if (triggerStage == null) continue;
            triggerStageList.add(triggerStage);
        }

        StageMatcher stageMatcher = new StageMatcher(triggerStageList);
        StageAttributes stageAttributes = stageMatcher.match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1], html.split("::JINY_ACTIVE_ELEMENT::")[2]);

        // No stage on the page: fall back to re-detecting pages of triggers already started.
        if (stageAttributes == null) {
            return handleNullTrigger(tempTriggeredList, html);

        } else {

            Trigger trigger = fetchTriggerFromStageInfo(triggerList, stageAttributes);
            if (trigger == null) {
                // A stage matched, but no trigger carries its trigger id; if the last match
                // already failed on locale, the listener is told about an empty context instead of
                // searching older triggers.
                if (sdkState.getLocaleStatus() != null) {
                    if (Config.LOCALE_NOT_MATCHED.equals(sdkState.getLocaleStatus())) {
                        listener.onContextChanged(Trigger.empty());
                        return false;
                    }
                }
                return handleNullTrigger(tempTriggeredList, html);
            }
            // The locale is checked against the whole payload, active-element parts included; null
            // means the trigger defines identifiers but none appears, so the context is cleared
            // and the status is set to not matched unless one is already recorded.
            String locale = findLocale(html, trigger.getLanguageIdentifier());
            if (locale == null) {
                if (sdkState.getLocaleStatus() == null) {
                    sdkState.setLocaleStatus(Config.LOCALE_NOT_MATCHED);
                }
                listener.onContextChanged(Trigger.empty());
                return false;
            }

            setLocaleFromView(locale);
            sdkState.setLocaleStatus(null);
            sdkState.setMultiFlowActive(false);
            addToLastOfTriggeredList(tempTriggeredList, trigger);
            // Multi-flow triggers switch Config from single-flow to multi-flow mode and record
            // where they fired; the WebView URL is read inside a main-thread post because WebView
            // methods must run on the UI thread, while bridge calls arrive on another thread.
            if ("MULTI_FLOW_TRIGGER".equals(trigger.getType())) {
                sdkState.setSingleFlowActive(false);
                sdkState.setMultiFlowActive(true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sdkState.setTriggerUrl(webView.getUrl());
                    }
                });

                Activity activity = com.teldalor.android.JinySDKInternal.getInstance().getLifecycleCallbacks().getCurrentActivity();
                sdkState.setTriggerActivity(activity.getLocalClassName());
            }
            listener.onContextChanged(trigger);
            return true;
        }
    }

    /**
     * The view locale is always stored, but the global locale changes only for a non-default
     * value, so a default match keeps any locale set earlier.
     */
    private void setLocaleFromView(String locale) {
        if (locale == null) {
            locale = Defaults.DEFAULT_LOCALE;
        }
        sdkState.setViewLocale(locale);

        if (Defaults.DEFAULT_LOCALE.equals(locale)) {
            return;
        }
        sdkState.setLocale(locale);
    }

    /**
     * Returns the default locale when there is nothing to compare, otherwise the first key whose
     * identifier text occurs in the html; which key wins when several match depends on the map's
     * iteration order.
     */
    private String findLocale(String html, LanguageIdentifier identifier) {
        if (html == null || html.isEmpty()
                || identifier == null || identifier.getIdentifiers() == null
                || identifier.getIdentifiers().isEmpty()) {
            return Defaults.DEFAULT_LOCALE;
        }

        Map<String, String> languageIdentifier = identifier.getIdentifiers();
        Set<String> iter = languageIdentifier.keySet();
        for (String key : iter) {
            String value = languageIdentifier.get(key);
            if (value == null) continue;

            if (html.contains(value)) {
                return key;
            }
        }
        return null;
    }

    /**
     * @param tempTriggeredList <br> It indicates the triggeredList before starting the match
     * @param html              <br> the html string from webview for the current live page
     */
    private boolean handleNullTrigger(List<Trigger> tempTriggeredList, String html) {
        // With no started triggers there is nothing to fall back to, and the listener is not
        // called at all.
        if (tempTriggeredList.isEmpty()) {
            return false;
        }
        // The empty context goes out first, even when an older trigger's page is then found below.
        listener.onContextChanged(Trigger.empty());

        int i = tempTriggeredList.size() - 1, pos = 0;
        boolean isMatchFound = false;
        // Walks from the most recent trigger backwards so the newest flow whose pages match wins.
        for (i = tempTriggeredList.size() - 1; i >= 0; i--) {
            Trigger trigger = tempTriggeredList.get(i);

            Flow flow = sdkState.getFlow(trigger.getFlowId());

            PageMatcher pageMatcher = new PageMatcher(flow.getPages());

            MatchResult result = pageMatcher.match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1]);
            if (result == null) {
                continue;
            }
            Flow flowUpdate = Config.getInstance().getFlow(trigger.getFlowId());

            listener.onSingleModeTriggerPage(true, trigger, result.getPage().getId(), flowUpdate.getName());
            pos = i;
            isMatchFound = true;
            break;
        }

        if (isMatchFound) {
            // Example: list [A, B, C] with the match on B (pos 1) removes C, leaving [A, B]; the
            // listener is told only when something was removed.
            if (pos != tempTriggeredList.size() - 1) {
                // Remove all triggers below the detected page trigger in triggeredList from the end till index pos+1
                for (int j = tempTriggeredList.size() - 1; j >= pos + 1; j--) {
                    tempTriggeredList.remove(j);
                }
                listener.onTriggerListChanged(tempTriggeredList);
            }
            return true;
        } else {
            listener.onSingleModeTriggerPage(false, null,null, null); // If none of the triggerPage is found
            return false;
        }
    }

    /**
     * Returns the first trigger whose id equals the matched stage's trigger id, or null when none
     * does.
     */
    private Trigger fetchTriggerFromStageInfo(List<Trigger> triggerList, StageAttributes stageAttributes) {
        for (Trigger trigger : triggerList) {
            if (!trigger.getId().equals(stageAttributes.getStage().getTriggerId())) {
                continue;
            }
            return trigger;
        }
        return null;
    }

    private void detectPageAndStage(String html) {

        ArrayList<Flow> flows = uiManager.getFlows();
        // pos starts at the last index and changes only when a stage matches, so trimming happens
        // only after a stage match in an older flow.
        int i = flows.size() - 1, pos = flows.size() - 1;
        boolean isMatchFound = false;
        // Searches from the newest flow back to the oldest; a flow whose page does not match
        // reports NOT_FOUND_ID and the search goes on.
        for (i = flows.size() - 1; i >= 0; i--) {
            Flow flow = flows.get(i);

            PageMatcher pageMatcher = new PageMatcher(flow.getPages());

            MatchResult result = pageMatcher.match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1]);
            if (result == null) {
                listener.onWebPageDetected(flow.getName(), Defaults.NOT_FOUND_ID);
                continue;
            }

            isMatchFound = true;
            Integer pageId = result.getPage().getId();
            Logger.debug("Web Page Identified: " + pageId);
            listener.onWebPageDetected(flow.getName(), pageId);

            List<TriggerStage> triggerStages = new ArrayList<>(uiManager.getStages(flow.getId(), pageId));

            // For any flow but the last, the first locked stage (only one) is dropped from the
            // copied list before matching; removing inside the for-each is followed straight away
            // by break, which keeps the iterator from failing.
            if (i != pos) {
                for (TriggerStage triggerStage : triggerStages) {
                    if (triggerStage.isLocked()) {
                        triggerStages.remove(triggerStage);
                        break;
                    }
                }
            }
            StageMatcher stageMatcher = new StageMatcher(triggerStages);
            StageAttributes stageAttributes = stageMatcher.match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1], html.split("::JINY_ACTIVE_ELEMENT::")[2]);

            // A page match without a stage match still counts as found, so the search continues
            // with older flows and the no-match redirect and trigger logic below is skipped.
            if (stageAttributes == null) {
                listener.onWebStageDetected(Defaults.NOT_FOUND_ID);
                continue;
            }
            pos = i;

            TriggerStage triggerStage = stageAttributes.getStage();
            Integer stageId = triggerStage.getId();
            Logger.debug("Web stage Identified: " + stageId);
            listener.onWebStageDetected(stageId);

            StageInfo stageInfo = triggerStage.getInfo();
            // Only stages with a real UI type get scripts; a null, empty or NONE type just reports
            // the stage id.
            if (stageInfo != null
                    && stageInfo.getType() != null && !stageInfo.getType().isEmpty()
                    && !"NONE".equals(stageInfo.getType())) {
                final String stringUrl = WebScriptBuilder.buildStageScript(stageAttributes);
                if (stringUrl != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(stringUrl);
                            // Loads go in this order so the stage script defines getBounds before
                            // the second load calls it and sends the rectangle back to
                            // getPointerBounds.
                            webView.loadUrl("javascript:window." + JINY_WEB_INTERFACE_HTMLOUT + ".getPointerBounds(getBounds());"); // call getBounds() from the injected javascript to get the execution with bounds immideatly.
                            if ("NEGATIVE_UI".equals(stageInfo.getType())) {
                                String hiddenUrl = WebScriptBuilder.buildNegativeUiScript(stageAttributes);
                                if(hiddenUrl != null) {
                                    webView.loadUrl(hiddenUrl);
                                }
                            }
                        }
                    });
                }
            }
            break;
        }


        if (!isMatchFound) { // If no flow page is found

            // In single mode an unmatched page leads to a redirect instead of trigger detection:
            // an activity redirect when Config asks for it, otherwise the WebView loads the
            // redirect URL unless it is null, empty or already the current URL.
            if(sdkState.isSingleMode()){ // Handle redirection when no flow page is found

                if(!shouldCheckRedirect){
                    return;
                }

                if(sdkState.isActivityRedirect()){
                    RedirectHandler.redirect(JinySDKInternal.getInstance().getLifecycleCallbacks().getCurrentActivity(), listener);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        listener.onRedirect();

                        String currentUrl = webView.getUrl();
                        String redirectUrl = sdkState.getRedirectUrl();
                        if(redirectUrl == null
                                || redirectUrl.isEmpty()
                                || currentUrl.equals(redirectUrl)){
                            return;
                        }
                        webView.loadUrl(redirectUrl);
                        return;
                    }
                });
                return;
            }

            // Outside single mode the page may start a new flow; onFlowTriggered runs only when
            // detectTrigger reports a real trigger.
            if (!detectTrigger(html)) {
                return;
            }
            // This code will get executed when a new context is detected
            uiManager.onFlowTriggered();
            return;
        }

        // Example: flows [F0, F1, F2] with the stage found in F1 (pos 1) removes F2, making F1 the
        // newest flow.
        if(pos != flows.size() - 1) {
            // Remove all listLevels below the detected page level from the end till index pos+1
            for (int j = flows.size() - 1; j >= pos + 1; j--) {
                flows.remove(j);
            }
            uiManager.setFlows(flows); // Updates the flows list with changes
        }
    }



    /**
     * Keeps the list ordered with the given trigger last: only single-flow triggers are handled,
     * entries are compared by name, an absent trigger is appended, and a present one has
     * everything after it removed. Example: [A, B, C] with B becomes [A, B]; with B already last
     * nothing changes and the listener is not called.
     */
    private void addToLastOfTriggeredList(List<Trigger> triggeredList, Trigger jinyInitialTrigger) {
        if(!"SINGLE_FLOW_TRIGGER".equals(jinyInitialTrigger.getType())){
            return;
        }
        int index = -1;
        for (int i = 0; i < triggeredList.size(); i++) {
            if (triggeredList.get(i).getName().equals(jinyInitialTrigger.getName())) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            triggeredList.add(jinyInitialTrigger);
            listener.onTriggerListChanged(triggeredList);
            return;
        }
        if (index == triggeredList.size() - 1) {
            return;
        }
        for (int i = triggeredList.size() - 1; i >= index + 1; i--) {
            triggeredList.remove(i);
        }

        listener.onTriggerListChanged(triggeredList);
    }

    /**
     * Lets the owner turn redirect checks on or off for later page detections without creating a
     * new interface.
     */
    void setShouldCheckRedirect(boolean shouldCheckRedirect) {
        this.shouldCheckRedirect = shouldCheckRedirect;
    }

}
