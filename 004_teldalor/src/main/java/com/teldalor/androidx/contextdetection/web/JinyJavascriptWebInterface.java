/*
 * Bridge object exposed to page script as window.HTMLOUT. The page calls processHTML with a dump
 * of the document and getPointerBounds with the target element's client rectangle. processHTML
 * matches the dump against the pages and stages UiManager holds, newest page first, and reports
 * each result to the WebListener. When no page matches, it either redirects the WebView or falls
 * back to trigger detection; while a context is showing, only trigger detection runs. The dump is
 * split on the "::JINY_ACTIVE_ELEMENT::" marker into the sections the matchers take. WebView calls
 * are posted to the main looper, because bridge methods run on a background thread.
 */
package com.teldalor.androidx.contextdetection.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.teldalor.androidx.AppState;
import com.teldalor.androidx.Constants;
import com.teldalor.androidx.Logger;
import com.teldalor.androidx.core.JinyCore;
import com.teldalor.androidx.core.model.trigger.LanguageIdentifier;
import com.teldalor.androidx.core.model.trigger.Trigger;
import com.teldalor.androidx.core.model.detection.ClientRects;
import com.teldalor.androidx.core.model.detection.PageInfo;
import com.teldalor.androidx.core.model.detection.PageMatch;
import com.teldalor.androidx.core.model.detection.StageAttributes;
import com.teldalor.androidx.core.model.detection.StageInfo;
import com.teldalor.androidx.core.model.detection.StageMatch;
import com.teldalor.androidx.contextdetection.ContextUtils;
import com.teldalor.androidx.contextdetection.nativeui.SingleModeDetector;
import com.teldalor.androidx.contextdetection.web.matcher.PageMatcher;
import com.teldalor.androidx.contextdetection.web.matcher.StageMatcher;
import com.teldalor.androidx.util.ScreenBounds;
import com.teldalor.androidx.ui.UiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JinyJavascriptWebInterface {

    /**
     * Must equal the name the injected script calls, as in window.HTMLOUT.getPointerBounds.
     */
    static final String JINY_WEB_INTERFACE_HTMLOUT = "HTMLOUT";
    private final Context context;
    private final JinyCore jinyCore;

    private final WebView webView;
    private WebDetector.WebListener listener;
    private UiManager uiManager;
    private List<Trigger> triggeredList;
    /**
     * Decides whether a page miss may redirect; it starts from the constructor value and changes
     * only through setShouldCheckRedirect.
     */
    private boolean shouldCheckRedirect;

    public JinyJavascriptWebInterface(WebView webView, WebDetector.WebListener listener, UiManager uiManager, List<Trigger> triggeredList, boolean shouldCheckRedirect) {
        super();
        this.context = webView.getContext();
        this.webView = webView;
        this.listener = listener;
        this.uiManager = uiManager;
        this.triggeredList = triggeredList;
        this.shouldCheckRedirect = shouldCheckRedirect;
        jinyCore = JinyCore.getInstance();
    }

    /**
     * A null dump is ignored.
     */
    @JavascriptInterface
    public void processHTML(String html) {
        if (html == null) return;

        // While a context is showing, only a trigger is looked for
        if (uiManager.isShowing()) {
            detectTrigger(html);
            return;
        }

        detectPageAndStage(html);
    }

    @JavascriptInterface
    public void getPointerBounds(String data) {
        try {
            ClientRects clientRects = ClientRects.fromJson(new JSONObject(data));
            Activity currentActivity = AppState.getInstance().getActivityHolder().getCurrentActivity();
            Rect screen = ScreenBounds.getEffectiveBounds(currentActivity);
            Rect displayBounds = ScreenBounds.getDisplayBounds(currentActivity);
            int webViewLocation[] = new int[2];
            // If there is no WebView, the location stays {0, 0} and no vertical offset is added.
            if (webView != null) {
                webView.getLocationOnScreen(webViewLocation);
            }
            Rect pointerLocation = getExternalBoundDimensions(clientRects, webViewLocation);
            // The element counts as on screen when its vertical midpoint is above the reported
            // height; for example, top 100 and bottom 140 give 120, which is under a height of
            // 800.
            float pointerY = (clientRects.getBottom() + clientRects.getTop()) / 2f;
            boolean isScrolledToTop = pointerY < clientRects.getHeight();

            if (isScrolledToTop) {
                if (isPointerBehindKeyboard(clientRects, screen, displayBounds)) {
                    listener.onPointerLocationOutBound(ContextUtils.copyRect(screen), pointerLocation, 4, 1, null, webView);
                } else {
                    listener.onPointerLocationInBound(pointerLocation, null, webView);
                }
            } else {
                listener.onPointerLocationOutBound(ContextUtils.copyRect(screen), pointerLocation, 4, 2, null, webView);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales x by screen width over client width, and y by content height plus top offset over
     * client height, then adds the WebView's screen y. For example, with client width 360 and
     * screen width 1080 the factor is 3, so left 10 becomes 30.
     */
    private Rect getExternalBoundDimensions(ClientRects clientRects, int[] webViewLocation) {
        Rect tempBounds = new Rect();
        tempBounds.left = (int) (clientRects.getLeft() * (jinyCore.getScreenWidth() / clientRects.getWidth()));
        tempBounds.top = (int) (clientRects.getTop() * ((jinyCore.getContentHeight() + jinyCore.getTopOffset()) / clientRects.getHeight())) + webViewLocation[1];
        tempBounds.right = (int) (clientRects.getRight() * (jinyCore.getScreenWidth() / clientRects.getWidth()));
        tempBounds.bottom = (int) (clientRects.getBottom() * ((jinyCore.getContentHeight() + jinyCore.getTopOffset()) / clientRects.getHeight())) + webViewLocation[1];
        return tempBounds;
    }

    private boolean isPointerBehindKeyboard(ClientRects clientRects, Rect screen, Rect displayBounds) {
        // Scales the element's bottom like getExternalBoundDimensions and adds the keyboard
        // height.
        float pointerY = clientRects.getBottom() * ((jinyCore.getContentHeight() + jinyCore.getTopOffset()) / clientRects.getHeight()) + jinyCore.getKeyboardHeight();

        int activityHeight = displayBounds.height();
        int screenHeight = screen.height();
        // Only checked when the display is taller than the screen plus the keyboard. For example,
        // a display of 2000, a screen of 1200 and a keyboard of 600 give 2000 > 1800; a pointer at
        // 1500 lies between 1300 and 2000, so it counts as behind the keyboard.
        return activityHeight > screenHeight + jinyCore.getKeyboardHeight() ? pointerY > screenHeight + 100 && pointerY < activityHeight : false;

    }

    /**
     * Works on a copy of the triggered list, so trimming reaches the listener only through
     * onTriggerListChanged. Returns true when a trigger, or the page of an earlier trigger,
     * matched the dump.
     */
    private boolean detectTrigger(String html) {
        List<Trigger> triggeredList = new ArrayList<>(this.triggeredList);
        List<Trigger> initialTriggers = jinyCore.getTriggers();
        if (initialTriggers == null || initialTriggers.isEmpty()) {
            return false;
        }

        List<StageInfo> stageInfoList = new ArrayList<>();
        // Triggers without stage info are left out of the stage match.
        for (Trigger trigger : initialTriggers) {
            StageInfo stageInfo = trigger.getStageMatch().getStageInfo();
            if (stageInfo == null) {
                continue;
            }
            stageInfoList.add(stageInfo);

        }
        // The stage matcher gets the first three sections of the dump.
        StageMatch stageMatch = new StageMatcher(stageInfoList).match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1], html.split("::JINY_ACTIVE_ELEMENT::")[2]);
        if (stageMatch == null) {
            //no triggers found in screen
            return handleNullTrigger(triggeredList, html);
        } else {
            //context found in screen now check if it is enabled trigger & successfully changed
            Trigger trigger = fetchTriggerFromStageInfo(initialTriggers, stageMatch);
            if (trigger == null) {
                // An UNSET_ID pending id set by an earlier locale miss makes a stage match with no
                // trigger report an empty context, instead of walking back through earlier
                // triggers.
                if (jinyCore.getPendingId() != null && JinyCore.UNSET_ID.equals(jinyCore.getPendingId())) {
                    listener.onContextChanged(Trigger.createEmpty());
                    return false;
                } else {
                    return handleNullTrigger(triggeredList, html);
                }
            }
            String locale = findLocale(html, trigger.getLanguageIdentifier());
            // No locale marker from the trigger appears in the dump. The pending id becomes
            // UNSET_ID, unless another id is already pending, and the context is emptied.
            if (locale == null) {
                if (jinyCore.getPendingId() == null) {
                    jinyCore.setPendingId(JinyCore.UNSET_ID);
                }
                listener.onContextChanged(Trigger.createEmpty());
                return false;
            }
            // A full match clears the pending id and the redirect state before the trigger is
            // recorded.
            ContextUtils.setLocale(locale);
            jinyCore.setPendingId(null);
            jinyCore.setRedirecting(false);
            addToLastOfTriggeredList(triggeredList, trigger);
            // A multi-flow trigger turns redirecting back on right after it was cleared, and reads
            // the WebView's URL on the main thread, since getUrl must be called there.
            if ("MULTI_FLOW_TRIGGER".equals(trigger.getType())) {
                jinyCore.setMultiFlow(false);
                jinyCore.setRedirecting(true);
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        jinyCore.setCurrentUrl(webView.getUrl());
                    }
                };
                new Handler(Looper.getMainLooper()).post(task);
                Activity activity = AppState.getInstance().getActivityHolder().getCurrentActivity();
                jinyCore.onMultiFlowTrigger(activity);
            }

            // The listener ignores a trigger id it has already shown.
            listener.onContextChanged(trigger);
        }
        return true;
    }

    /**
     * Returns the default locale when there is no dump or no locale map. Otherwise it returns the
     * first key, in the map's iteration order, whose value occurs in the dump, or null if none
     * does.
     */
    private String findLocale(String html, LanguageIdentifier languageIdentifier) {
        if (html == null || html.isEmpty() || languageIdentifier == null || languageIdentifier.getLocaleMap() == null || languageIdentifier.getLocaleMap().isEmpty()) {
            return Constants.DEFAULT_LOCALE;
        }
        Map<String, String> localeMap = languageIdentifier.getLocaleMap();
        for (String locale : localeMap.keySet()) {
            String value = localeMap.get(locale);
            if (value == null) continue;
            if (html.contains(value)) {
                return locale;
            }
        }

        return null;
    }

    /**
     * Empties the current context, then walks the triggers from newest to oldest. The first
     * trigger whose page matches the dump is re-entered and the triggers after it are dropped; for
     * example, [A, B, C] with B's page matching leaves [A, B]. With an empty list nothing is
     * reported.
     */
    private boolean handleNullTrigger(List<Trigger> triggeredList, String html) {
        if (triggeredList.isEmpty()) {
            return false;
        }
        listener.onContextChanged(Trigger.createEmpty());
        int lastIndex = triggeredList.size() - 1;
        int indexOfTrigger = lastIndex;
        boolean flag = false;
        for (int i = lastIndex; i >= 0; i--) {
            Trigger trigger = triggeredList.get(i);
            PageInfo pageInfo = jinyCore.getPageInfo(trigger.getPageId());
            PageMatch pageMatch = new PageMatcher(pageInfo.getPageMatch()).match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1]);
            if (pageMatch == null) {
                continue;
            }
            PageInfo singlePageInfo = JinyCore.getInstance().getPageInfo(trigger.getPageId());
            listener.onSingleModeTriggerPage(true, trigger, pageMatch.getPageInfo().getId(), singlePageInfo.getFlowName());
            flag = true;
            indexOfTrigger = i;
            break;
        }
        if (flag) {
            //remove all triggers after the matched one
            if (indexOfTrigger != lastIndex) {
                for (int i = triggeredList.size() - 1; i >= indexOfTrigger + 1; i--) {
                    triggeredList.remove(i);
                }
                listener.onTriggerListChanged(triggeredList);
            }

        } else {
            // No earlier trigger's page matched, so the single-mode page is reported as not
            // detected.
            listener.onSingleModeTriggerPage(false, null, null, null);
            return false;
        }
        return true;
    }

    /**
     * Returns the first trigger, in getTriggers order, whose stage name equals the matched stage's
     * name, or null.
     */
    private Trigger fetchTriggerFromStageInfo(List<Trigger> initialTriggerList, StageMatch stageMatch) {
        for (Trigger trigger : initialTriggerList) {
            if (trigger.getStageName().equals(stageMatch.getMatchedStageInfo().getStageName())) {
                return trigger;
            }
        }
        return null;
    }

    /**
     * Walks the pages from the last to the first and reports NO_ID for each page that does not
     * match. A page match without a stage match goes on to earlier pages; the first page that also
     * matches a stage ends the walk.
     */
    private void detectPageAndStage(final String html) {
        List<PageInfo> pList = uiManager.getPages();

        int lastIndex = pList.size() - 1;
        int indexOfPage = lastIndex;
        boolean pageflag = false;
        for (int p = lastIndex; p >= 0; p--) {
            final PageInfo pageInfo = pList.get(p);
            PageMatch pageMatch = new PageMatcher(pageInfo.getPageMatch()).match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1]);
            if (pageMatch == null) {
                listener.onWebPageDetected(pageInfo.getFlowName(), Constants.NO_ID);
                continue;
            }
            pageflag = true;
            Integer webPageId = pageMatch.getPageInfo().getId();
            Logger.log("Web Page Identified: " + webPageId);
            listener.onWebPageDetected(pageInfo.getFlowName(), webPageId);

            List<StageInfo> stageList2 = new ArrayList<>(uiManager.getStages(pageInfo.getId(), webPageId));
            // For a non-top page the first excluded stage is dropped from this copy
            if (p != indexOfPage) {
                // Removing and then breaking at once avoids the ConcurrentModificationException
                // the for-each iterator would throw if it went on.
                for (StageInfo stageInfo : stageList2) {
                    if (stageInfo.isExcluded()) {
                        stageList2.remove(stageInfo);
                        break;
                    }
                }

            }

            StageMatch stageMatch = new StageMatcher(stageList2).match(html.split("::JINY_ACTIVE_ELEMENT::")[0], html.split("::JINY_ACTIVE_ELEMENT::")[1], html.split("::JINY_ACTIVE_ELEMENT::")[2]);
            if (stageMatch == null) {
                listener.onWebStageDetected(Constants.NO_ID);
                continue;
            }

            // Only a stage match moves indexOfPage, so a page matched without a stage leaves the
            // page list untrimmed.
            indexOfPage = p;
            final StageInfo stageInfo = stageMatch.getMatchedStageInfo();
            Integer stageId = stageInfo.getStageId();
            Logger.log("Web stage Identified: " + stageId);
            listener.onWebStageDetected(stageId);
            StageAttributes stageAttributes = stageInfo.getAttributes();
            // With invalid attributes the stage is still reported, but no script is injected.
            if (!StageAttributes.isValid(stageAttributes)) {
                break;
            }
            final String url = WebScripts.buildStageUrl(stageMatch);

            if (url == null) {
                break;
            }
            final StageAttributes attributes = stageAttributes;
            // Loads the stage script, then asks the page to pass getBounds() back through
            // getPointerBounds; a NEGATIVE_UI stage gets an extra script.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                    webView.loadUrl("javascript:window.HTMLOUT.getPointerBounds(getBounds());");
                    if ("NEGATIVE_UI".equals(attributes.getType())) {
                        String jsToLoad = WebScripts.buildNegativeUi(stageMatch);
                        if (jsToLoad != null) {
                            webView.loadUrl(jsToLoad);
                        }
                    }
                }
            };
            new Handler(Looper.getMainLooper()).post(task);
            break;
        }
        if (!pageflag) {
            //no page found in screen: redirect or look for a trigger

            if (jinyCore.canRedirect()) {
                // With redirect checks off, a page miss does nothing further, not even trigger
                // detection.
                if (!shouldCheckRedirect) {
                    return;
                }
                if (jinyCore.isSingleRedirect()) {
                    SingleModeDetector.launchRedirect(AppState.getInstance().getActivityHolder().getCurrentActivity(), listener);
                    return;
                }
                // onRedirect runs first, which turns redirect checks off in ContextDetector. The
                // redirect URL is then loaded unless it is empty or already the current URL.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        listener.onRedirect();
                        String currentUrl = webView.getUrl();
                        String redirectUrl = jinyCore.getRedirectUrl();

                        if (redirectUrl == null || redirectUrl.isEmpty() || currentUrl.equals(redirectUrl)) {
                            return;
                        }
                        webView.loadUrl(redirectUrl);
                    }
                };
                new Handler(Looper.getMainLooper()).post(task);
                return;
            } else {
                // The UI is cleared only when trigger detection found a trigger or an earlier
                // trigger's page.
                if (!detectTrigger(html)) {
                    return;
                }
            }
            uiManager.clearAll();


        } else {
            //removal of pages above the matched page
            if (indexOfPage != lastIndex) {
                for (int p = pList.size() - 1; p >= indexOfPage + 1; p--) {
                    pList.remove(p);
                }

                uiManager.setPages(pList);
            }

        }

    }

    /**
     * Affects only single-flow triggers. A new trigger is appended; a trigger already in the list
     * has every entry after it removed, so [A, B, C] with A becomes [A]. The listener is told only
     * when the list changes.
     */
    private void addToLastOfTriggeredList(List<Trigger> triggerList, Trigger trigger) {
        if (!"SINGLE_FLOW_TRIGGER".equals(trigger.getType())) {
            return;
        }
        int lastIndex = -1;
        for (int i = 0; i < triggerList.size(); i++) {
            if (triggerList.get(i).getId().equals(trigger.getId())) {
                lastIndex = i;
                break;
            }
        }
        if (lastIndex == -1) {
            triggerList.add(trigger);
            listener.onTriggerListChanged(triggerList);
            return;
        } else if (lastIndex == triggerList.size() - 1) {
            //trigger is already the last one
            return;
        }

        for (int i = triggerList.size() - 1; i >= lastIndex + 1; i--) {
            triggerList.remove(i);
        }
        listener.onTriggerListChanged(triggerList);
    }

    void setShouldCheckRedirect(boolean shouldCheckRedirect) {
        this.shouldCheckRedirect = shouldCheckRedirect;
    }
}
