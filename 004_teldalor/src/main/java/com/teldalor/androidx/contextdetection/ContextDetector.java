/*
 * Coordinates context detection for the current activity. A main-thread loop polls the visible
 * view once a second and hands it either to the web detector or to the single-mode native
 * detector. Those detectors report back through the listener callbacks implemented here. Each
 * page, stage, trigger and pointer callback first checks whether detection is blocked, drops a
 * repeat of the id it last recorded, stores the new id and posts the UI work to the main-looper
 * handler. The current page and stage ids, the last trigger id, the triggered list and the
 * redirect flag are shared between the poll loop and the callbacks. Stop, mute, flow completion
 * and SDK disable each reset that state.
 */
package com.teldalor.androidx.contextdetection;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.teldalor.androidx.AppState;
import com.teldalor.androidx.Constants;
import com.teldalor.androidx.DetectionListener;
import com.teldalor.androidx.FlowListener;
import com.teldalor.androidx.Logger;
import com.teldalor.androidx.PageListener;
import com.teldalor.androidx.ReadyListener;
import com.teldalor.androidx.SdkController;
import com.teldalor.androidx.analytics.EventTracker;
import com.teldalor.androidx.core.JinyCore;
import com.teldalor.androidx.core.model.trigger.Trigger;
import com.teldalor.androidx.session.listener.SessionListener;
import com.teldalor.androidx.contextdetection.nativeui.SingleModeDetector;
import com.teldalor.androidx.contextdetection.nativeui.util.ViewTypeChecker;
import com.teldalor.androidx.contextdetection.web.WebDetector;
import com.teldalor.androidx.util.ScreenBounds;
import com.teldalor.androidx.util.ViewFinder;
import com.teldalor.androidx.ui.UiListener;
import com.teldalor.androidx.ui.UiManager;

import java.util.ArrayList;
import java.util.List;

public class ContextDetector implements DetectionListener, SessionListener, SingleModeDetector.SingleModeListener, WebDetector.WebListener, ViewFinder.ViewFinderListener, ReadyListener,
        FlowListener, PageListener, UiListener {

    private final UiManager uiManager;
    private final SingleModeDetector singleModeDetector;
    private final WebDetector webDetector;

    /**
     * Cleared by stop and set again by start; while false, every gated detection callback returns
     * early through isDetectionBlocked.
     */
    private volatile boolean enabled = true;
    /**
     * Stays false until JinyCore calls onReady, and nothing here sets it back, so callbacks that
     * arrive before that are dropped.
     */
    private boolean jinyReady = false;

    private Runnable periodicCheck;
    /**
     * Remembers which detector the poll loop used last, so the overlay is cleared and the other
     * detector reset only on a change between web and native views.
     */
    private boolean webPageActive = false;

    /**
     * True at first and again on onFlowStarted; turned off by onRedirect or by any detected page
     * or stage id other than NO_ID, and handed to the detectors on every poll.
     */
    private boolean redirectCheckEnabled = true;

    private Handler handler;
    private final JinyCore jinyCore;

    /**
     * Null means nothing has been recorded yet, and NO_ID is what resetStageIds stores; both
     * differ from a real id, so the next real detection counts as new.
     */
    private Integer webPageId = null;
    private Integer webStageId = null;
    private Integer lastTriggerId = null;
    private Integer nativePageId, nativeStageId;

    /**
     * Kept so stop can remove tasks that have not run yet; each context, page and stage task nulls
     * its own field once it has run.
     */
    private Runnable pendingContextTask, pendingNativePageTask, pendingNativeStageTask, pendingWebPageTask, pendingWebStageTask, pendingPointerTask;

    /**
     * Replaced wholesale by onTriggerListChanged and onFlowCompleted rather than changed in place
     * here, and passed to the detectors on each poll.
     */
    private List<Trigger> triggeredList = new ArrayList<>();

    /**
     * The handler is bound to the main looper, so every posted task runs on the UI thread whatever
     * thread delivered the callback. The instance registers with the JinyCore singleton under four
     * listener roles.
     */
    public ContextDetector() {
        handler = new Handler(Looper.getMainLooper());
        uiManager = new UiManager(this);
        singleModeDetector = new SingleModeDetector(this, uiManager);
        webDetector = new WebDetector(this, uiManager);

        jinyCore = JinyCore.getInstance();
        jinyCore.addListener((ReadyListener) this);
        jinyCore.addListener((PageListener) this);
        jinyCore.addListener((FlowListener) this);
        jinyCore.addListener((DetectionListener) this);
    }

    /**
     * Replaces any earlier poll loop before posting a new one, so calling start twice does not
     * double the polling rate.
     */
    public void start(final Activity currentActivity) {
        enabled = true;
        uiManager.initialize();
        if (periodicCheck != null) {
            handler.removeCallbacks(periodicCheck);
        }
        // Checks the current view once a second, switching between web and native detection
        periodicCheck = new Runnable() {
            @Override
            public void run() {
                // Returns without re-posting, so an inactive core ends the loop until start is
                // called again.
                if (!jinyCore.isActive()) return;
                final View view = ViewFinder.find(currentActivity, ContextDetector.this);
                // On the first poll that finds a web view, the overlay is cleared once; later
                // polls on the same web view skip that block and only update the web detector.
                if (ViewTypeChecker.matchesType(view, "WEB_VIEW")) {
                    if (!webPageActive) {
                        uiManager.clearOverlay();
                        singleModeDetector.start();
                        webPageActive = true;
                    }
                    webDetector.update(triggeredList, redirectCheckEnabled, view);
                } else {
                    // Mirror of the web case: leaving a web view clears the overlay and the web
                    // detector before native detection resumes.
                    if (webPageActive) {
                        uiManager.clearOverlay();
                        webDetector.clear();
                        webPageActive = false;
                    }
                    singleModeDetector.update(triggeredList, redirectCheckEnabled, view);
                }
                // Only reached while the core is active, which keeps the loop at one run per 1000
                // ms.
                handler.postDelayed(this,
                        1000);
            }
        };
        handler.post(periodicCheck);
    }

    /**
     * Disables first, so callbacks that arrive during teardown are already blocked. The release
     * task is a new runnable that none of the removals below target, so it still runs on the main
     * thread.
     */
    public void stop() {
        enabled = false;
        reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                uiManager.release();
            }
        });

        if (periodicCheck != null) {
            handler.removeCallbacks(periodicCheck);
        }
        if (pendingContextTask != null) {
            handler.removeCallbacks(pendingContextTask);
        }
        if (pendingNativePageTask != null) {
            handler.removeCallbacks(pendingNativePageTask);
        }
        if (pendingNativeStageTask != null) {
            handler.removeCallbacks(pendingNativeStageTask);
        }
        if (pendingWebPageTask != null) {
            handler.removeCallbacks(pendingWebPageTask);
        }
        if (pendingWebStageTask != null) {
            handler.removeCallbacks(pendingWebStageTask);
        }
        if (pendingPointerTask != null) {
            handler.removeCallbacks(pendingPointerTask);
        }
    }

    /**
     * Clears only the dedupe ids; the triggered list and the redirect flag survive, and the next
     * detection of any id is treated as new.
     */
    public void reset() {
        lastTriggerId = null;
        nativePageId = null;
        nativeStageId = null;
        webPageId = null;
        webStageId = null;
    }

    @Override
    public void onReady() {
        Logger.log("Download onReady()");
        jinyReady = true;
    }

    public boolean isJinyReady() {
        return jinyReady;
    }

    /**
     * Bridge callbacks from a WebView arrive on a background thread, so these callbacks are
     * synchronized and hand UI work to the main thread.
     */
    @Override
    public synchronized void onContextChanged(final Trigger trigger) {
        if (isDetectionBlocked()) {
            return;
        }
        // Repeated reports of the same trigger are ignored; for example, id 7 reported on every
        // poll shows once, until reset clears lastTriggerId.
        if (trigger.getId().equals(lastTriggerId)) return;
        Logger.log("Trigger detected : " + trigger.getId());
        lastTriggerId = trigger.getId();
        pendingContextTask = new Runnable() {
            @Override
            public void run() {
                uiManager.showTrigger(trigger);
                pendingContextTask = null;
            }
        };
        handler.post(pendingContextTask);

    }

    /**
     * Any one of four conditions blocks detection: the core is paused, the download is not ready,
     * the app is in the background, or stop has run.
     */
    private boolean isDetectionBlocked() {
        return jinyCore.isPaused()
                || !jinyReady
                || AppState.getInstance().getActivityHolder().isBackground()
                || !enabled;
    }

    @Override
    public synchronized void onTriggerListChanged(List<Trigger> triggerList) {
        // Stores a new ArrayList, so later changes the caller makes to its own list do not reach
        // the detectors.
        triggeredList = new ArrayList<>(triggerList);
    }

    @Override
    public synchronized void onPointerLocationInBound(final Rect pointerLocation, final View pointerView, final View scrollContainer) {
        if (isDetectionBlocked() || uiManager.isShowing()) return;
        pendingPointerTask = new Runnable() {
            @Override
            public void run() {
                uiManager.onPointerInBound(pointerLocation, pointerView, scrollContainer);
            }
        };
        handler.post(pendingPointerTask);
    }


    @Override
    public synchronized void onPointerLocationOutBound(final Rect pointerLocation, final Rect viewLocation,
                                          final int pointerOutBoundType, final int actionType, final View pointerView, final View scrollContainer) {
        if (isDetectionBlocked() || uiManager.isShowing()) return;
        pendingPointerTask = new Runnable() {
            @Override
            public void run() {
                uiManager.onPointerOutBound(pointerLocation, viewLocation, pointerOutBoundType, actionType, pointerView, scrollContainer);
            }
        };
        handler.post(pendingPointerTask);

    }

    @Override
    public synchronized void onSingleModeTriggerPage(boolean isDetected, Trigger detectedTrigger, Integer pageId, String flowName) {
        // Unlike the other callbacks, this one is not gated and not posted; it calls UiManager
        // directly on the caller's thread.
        uiManager.onSingleModeTrigger(isDetected, detectedTrigger, pageId, flowName);
    }

    @Override
    public void onRedirect() {
        setRedirectCheck(false);
    }

    private void setRedirectCheck(boolean redirectCheck) {
        redirectCheckEnabled = redirectCheck;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    @Override
    public synchronized void onNativePageDetected(final String flowName, final Integer pageId) {
        if (isDetectionBlocked()) return;
        if (pageId.equals(nativePageId)) return;
        if (uiManager.isShowing()) return;
        Logger.log("Native page detected : " + pageId);
        nativePageId = pageId;
        clearWebPage();
        resetStageIds();
        handleRedirectForPage(pageId);
        pendingNativePageTask = new Runnable() {
            @Override
            public void run() {
                uiManager.showNativePage(flowName, pageId);
                pendingNativePageTask = null;
            }
        };
        handler.post(pendingNativePageTask);
    }

    /**
     * NO_ID leaves the redirect check as it is; any real page or stage id turns it off until
     * onFlowStarted.
     */
    private void handleRedirectForPage(Integer pageId) {
        if (!Constants.NO_ID.equals(pageId)) {
            setRedirectCheck(false);
        }
    }

    /**
     * Also clears the single-mode detector, which is what makes a web page detection reset the
     * native side.
     */
    private void clearNativePage() {
        if (nativePageId != null) {
            nativePageId = null;
        }
        singleModeDetector.clear();
    }

    private void clearWebPage() {
        if (webPageId != null) {
            webPageId = null;
        }
    }

    private void clearWebStage() {
        if (webStageId != null) {
            webStageId = null;
        }
    }

    private void clearNativeStage() {
        if (nativeStageId != null) {
            nativeStageId = null;
        }
    }

    private void resetStageIds() {
        nativeStageId = Constants.NO_ID;
        webStageId = Constants.NO_ID;
    }

    @Override
    public synchronized void onNativeStageDetected(final Integer stageId) {
        if (isDetectionBlocked()) return;
        if (stageId.equals(nativeStageId)) return;
        if (uiManager.isShowing()) return;
        Logger.log("Native stage detected : " + stageId);
        nativeStageId = stageId;
        handleRedirectForPage(stageId);
        clearWebStage();
        pendingNativeStageTask = new Runnable() {
            @Override
            public void run() {
                uiManager.showNativeStage(stageId);
                pendingNativeStageTask = null;
            }
        };
        handler.post(pendingNativeStageTask);
    }

    @Override
    public synchronized void onWebPageDetected(final String flowName, final Integer pageId) {
        if (isDetectionBlocked()) return;
        if (pageId.equals(webPageId)) return;
        if (uiManager.isShowing()) return;
        Logger.log("Web page detected : " + pageId);
        webPageId = pageId;
        clearNativePage();
        resetStageIds();
        handleRedirectForPage(pageId);
        pendingWebPageTask = new Runnable() {
            @Override
            public void run() {
                uiManager.showWebPage(flowName, pageId);
                pendingWebPageTask = null;
            }
        };
        handler.post(pendingWebPageTask);
    }

    @Override
    public synchronized void onWebStageDetected(final Integer stageId) {
        if (isDetectionBlocked()) return;
        if (stageId.equals(webStageId)) return;
        if (uiManager.isShowing()) return;
        Logger.log("Web stage detected : " + stageId);
        webStageId = stageId;
        clearNativeStage();
        handleRedirectForPage(stageId);
        pendingWebStageTask = new Runnable() {
            @Override
            public void run() {
                uiManager.showWebStage(stageId);
                pendingWebStageTask = null;
            }
        };
        handler.post(pendingWebStageTask);
    }

    @Override
    public void onMuteChanged(boolean isMuted) {
        if (isMuted) {
            muteReset();
        }
    }

    /**
     * Clears the UI synchronously on the caller's thread, then drops the dedupe ids.
     */
    private void muteReset() {
        uiManager.clearAll();
        reset();
    }

    /**
     * Returns the live field, not a copy.
     */
    public List<Trigger> getTriggeredList() {
        return triggeredList;
    }

    public boolean shouldCheckRedirect() {
        return redirectCheckEnabled;
    }

    @Override
    public void onFlowCompleted() {
        reset();
        triggeredList = new ArrayList<>();
    }

    @Override
    public void onSDKDisabledTemporarily() {
        disableSdk();
    }

    @Override
    public void onNonActivityWindowDetected() {
        if (ScreenBounds.needsRefresh()) {
            ScreenBounds.refresh(AppState.getInstance().getActivityHolder().getCurrentActivity());
        }
    }

    @Override
    public void onServerSwitchDisabled() {
        disableSdk();
    }

    /**
     * Disables the controller first, then clears the UI and ids, then disables UiManager.
     */
    private void disableSdk() {
        SdkController.getInstance().disable();
        muteReset();
        uiManager.disable();
    }

    @Override
    public void onClientSwitchDisabled() {
        // Logs the disable event with a null value before running the shared disable path.
        EventTracker.logEvent("jiny_disable", (String) null);
        disableSdk();
    }

    @Override
    public void onFlowStarted() {
        setRedirectCheck(true);
    }
}
