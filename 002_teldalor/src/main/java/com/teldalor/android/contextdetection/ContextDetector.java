/*
 * Polls the current activity's view tree once a second on the main thread and hands it to a web
 * detector or a native RedirectHandler, depending on whether a web view is present. Those
 * detectors, and Config through the four listener types registered in the constructor, call back
 * into this class. Each detection callback is dropped when detection is paused, not ready,
 * backgrounded or stopped, and deduplicated against the last id seen. Accepted results are posted
 * as one-shot runnables that drive the UiManager. start begins the polling loop and stop cancels
 * it together with any pending display runnables.
 */
package com.teldalor.android.contextdetection;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.teldalor.android.Defaults;
import com.teldalor.android.FlowListener;
import com.teldalor.android.JinySDKInternal;
import com.teldalor.android.Logger;
import com.teldalor.android.SdkController;
import com.teldalor.android.SdkEventListener;
import com.teldalor.android.SdkStateListener;
import com.teldalor.android.SwitchListener;
import com.teldalor.android.analytics.Analytics;
import com.teldalor.android.data.Config;
import com.teldalor.android.data.model.trigger.Trigger;
import com.teldalor.android.download.Callbacks;
import com.teldalor.android.contextdetection.nativeview.RedirectHandler;
import com.teldalor.android.contextdetection.nativeview.views.ViewTypes;
import com.teldalor.android.contextdetection.web.WebDetector;
import com.teldalor.android.util.JinyUtils;
import com.teldalor.android.util.ViewFinder;
import com.teldalor.android.ui.PageListener;
import com.teldalor.android.ui.UiManager;

import java.util.ArrayList;
import java.util.List;

public class ContextDetector implements SdkStateListener, Callbacks.ReadyCallback, RedirectHandler.Listener, WebDetector.Listener, ViewFinder.Listener, SdkEventListener, SwitchListener, FlowListener, PageListener {


    public ContextDetector() {
        // Field initializers such as handler and triggeredList have already run here, even though
        // they appear below the constructor. uiManager is built first because both detectors take
        // it.
        uiManager = new UiManager(this);

        triggerDetector = new RedirectHandler(this, uiManager);
        webDetector = new WebDetector(this, uiManager);
        jinyCache = Config.getInstance();


        jinyCache.addListener((SdkEventListener) ContextDetector.this);
        jinyCache.addListener((FlowListener) ContextDetector.this);
        jinyCache.addListener((SwitchListener) ContextDetector.this);
        jinyCache.addListener((SdkStateListener) ContextDetector.this);

    }

    private final UiManager uiManager;

    /**
     * Volatile because start, stop and the detection callbacks may read and write it from
     * different threads.
     */
    private volatile boolean running = true;

    /**
     * Set by onReady once the download finishes; until then shouldSkipDetection drops every
     * detection callback.
     */
    private boolean jinyReady = false;

    private Runnable detectionRunnable;

    /**
     * Records whether the last tick used the web path, so the overlay is cleared only once when
     * the screen switches between web and native.
     */
    private boolean webPageActive = false;


    private final RedirectHandler triggerDetector;

    private final WebDetector webDetector;

    /**
     * Passed to both detectors on each tick. It is set true on any tick where UI is showing, and
     * false on a redirect or when a real page or stage id is detected.
     */
    private boolean checkRedirect = true;

    private Handler handler = new Handler(Looper.getMainLooper());

    private final Config jinyCache;

    /**
     * The last accepted ids, used to skip repeated reports. Null means nothing has been seen;
     * resetStageIds uses NO_ID instead.
     */
    private Integer lastWebPageId = null;
    private Integer lastWebStageId = null;
    private Integer lastTriggerId = null;
    private Integer lastNativePageId;
    private Integer lastNativeStageId;


    private Runnable triggerRunnable;
    private Runnable nativePageRunnable;
    private Runnable nativeStageRunnable;
    private Runnable webPageRunnable;
    private Runnable webStageRunnable;
    private Runnable pointerRunnable;

    /**
     * Always replaced with a new list rather than changed in place.
     */
    private List<Trigger> triggeredList = new ArrayList<>();


    //region Detection workflow

    public void start(final Activity currentActivity) {
        running = true;

        uiManager.prepare();

        // Removing the old tick before posting a new one keeps repeated start calls from running
        // two polling loops.
        if (detectionRunnable != null) handler.removeCallbacks(detectionRunnable);
        detectionRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop; polling resumes only when start is
                // called again.
                if (!jinyCache.isActive() ) return;

                if (uiManager.isShowing()) setCheckRedirect(true);
                View rootView = ViewFinder.find(currentActivity, ContextDetector.this);
                // Entering the web path clears the overlay and enables the RedirectHandler;
                // leaving it clears the overlay and exits the web detector.
                if (ViewTypes.hasType(rootView, "WEB_VIEW")) {
                    if (!webPageActive) {
                        uiManager.clearOverlay();
                        triggerDetector.enable();
                        webPageActive = true;
                    }
                    webDetector.detect(triggeredList,checkRedirect, rootView);
                } else {
                    if (webPageActive) {
                        uiManager.clearOverlay();
                        webDetector.exit();
                        webPageActive = false;
                    }
                    triggerDetector.detect(triggeredList,checkRedirect, rootView);
                }

                // Each tick schedules the next one 1000 ms later, so there is at most one pending
                // tick per start.
                handler.postDelayed(detectionRunnable, 1000);
            }
        };
        handler.post(detectionRunnable);
    }

    public void stop() {
        // Cleared first, so callbacks that arrive after this point are skipped by
        // shouldSkipDetection.
        running = false;
        reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                uiManager.hideAll();
            }
        });

        // The polling tick is removed only when the app is not in the background; otherwise it
        // stays scheduled.
        if (!JinySDKInternal.getInstance().getLifecycleCallbacks().isInBackground()) {
            if (detectionRunnable != null)
                handler.removeCallbacks(detectionRunnable);
        }
        // Pending one-shot display runnables are cancelled so nothing appears after stop.
        if (triggerRunnable != null) handler.removeCallbacks(triggerRunnable);
        if (nativePageRunnable != null) handler.removeCallbacks(nativePageRunnable);
        if (nativeStageRunnable != null) handler.removeCallbacks(nativeStageRunnable);
        if (webPageRunnable != null) handler.removeCallbacks(webPageRunnable);
        if (webStageRunnable != null) handler.removeCallbacks(webStageRunnable);
        if (pointerRunnable != null) handler.removeCallbacks(pointerRunnable);
    }

    /**
     * Clearing to null makes the next report of any id, even a repeated one, count as new.
     */
    public synchronized void reset() {
        lastTriggerId = null;
        lastNativePageId = null;
        lastNativeStageId = null;
        lastWebPageId = null;
        lastWebStageId = null;
    }

    @Override
    public void onReady() {
        Logger.log("Download onReady()");
        jinyReady = true;
    }
    //endregion

    //region Trigger methods
    public boolean isJinyReady() {
        return jinyReady;
    }

    @Override
    public synchronized void onContextChanged(final Trigger trigger) {
        // Example: trigger 7 reported on every tick is shown once, and shown again only after
        // another trigger or a reset.
        if (!shouldSkipDetection() && !trigger.getId().equals(lastTriggerId)) {
            Logger.log("Trigger detected : " + trigger.getId());
            lastTriggerId = trigger.getId();
            triggerRunnable = new Runnable() {
                @Override
                public void run() {
                    uiManager.showTrigger(trigger);
                    // The runnable clears its own field after running, so stop has nothing left to
                    // remove.
                    triggerRunnable = null;
                }
            };

            handler.post(triggerRunnable);
        }
    }

    private boolean shouldSkipDetection() {

        // Any one of the four conditions suppresses detection; it relies on getInstance and the
        // lifecycle callbacks already being set.
        return jinyCache.isPaused() || !jinyReady ||  JinySDKInternal.getInstance().getLifecycleCallbacks().isInBackground() || !running;
    }

    @Override
    public synchronized void onTriggerListChanged(List<Trigger> triggerList) {
        triggeredList = new ArrayList<Trigger>(triggerList);
    }

    @Override
    public synchronized void onPointerLocationInBound(final Rect pointerLocation, final View pointerView, final View scrollContainer) {

        // Unlike the page and stage callbacks, pointer reports are not deduplicated, so each one
        // posts while no UI is showing.
        if (!shouldSkipDetection() && !uiManager.isShowing()) {

            pointerRunnable = new Runnable() {
                @Override
                public void run() {
                    uiManager.showPointer(pointerLocation, pointerView, scrollContainer);
                }
            };
            handler.post(pointerRunnable);
        }
    }


    @Override
    public synchronized void onPointerLocationOutBound(final Rect pointerLocation, final Rect viewLocation, final int pointerOutBoundType, final int actionType, final View pointerView, final View scrollContainer) {


        if (!shouldSkipDetection() && !uiManager.isShowing()) {

            pointerRunnable = new Runnable() {
                @Override
                public void run() {
                    uiManager.showPointerOut(pointerLocation, viewLocation, pointerOutBoundType,actionType, pointerView, scrollContainer);
                }
            };
            handler.post(pointerRunnable);
        }
    }

    @Override
    public synchronized void onSingleModeTriggerPage(boolean isDetected,Trigger trigger, Integer pageId, String flowName) {
        // No skip check and no posting here: the UiManager is called directly on the caller's
        // thread.
        uiManager.showSingleModeTrigger(isDetected,trigger,  pageId, flowName);

    }




    //endregion

    //region RedirectHandler Methods
    @Override
    public void onRedirect() {
        setCheckRedirect(false);
    }

    private void setCheckRedirect(boolean check) {
        checkRedirect = check;
    }
    //endregion

    public UiManager getUiManager() {
        return uiManager;
    }


    //region NativePage/NativeStage Methods
    @Override
    public synchronized void onNativePageDetected(final String flowName, final Integer pageId) {

        // Example: native page 12 reported twice is shown once; page 13 then shows, and both stage
        // ids become NO_ID.
        if (!shouldSkipDetection() && !pageId.equals(lastNativePageId) && !uiManager.isShowing()) {
            Logger.log("Native page detected : " + pageId);

            lastNativePageId = pageId;
            resetWebPageId();
            resetStageIds();
            // A real page id turns off the redirect check.
            updateRedirectState(pageId);

            nativePageRunnable = new Runnable() {
                @Override
                public void run() {
                    uiManager.showNativePage(flowName, pageId);
                    nativePageRunnable = null;
                }
            };
            handler.post(nativePageRunnable);
        }

    }

    private void updateRedirectState(Integer id) {
        // Only ids other than NO_ID count as a real match that disables redirect checking.
        if (!Defaults.NO_ID.equals(id)) setCheckRedirect(false);
    }

    private void resetNativePage() {
        if (lastNativePageId != null) {
            lastNativePageId = null;
        }
        // The RedirectHandler is cleared even when no native page was recorded.
        triggerDetector.clear();
    }

    private void resetWebPageId() {
        if (lastWebPageId != null) lastWebPageId = null;
    }

    private void resetWebStageId() {
        if (lastWebStageId != null) lastWebStageId = null;
    }

    private void resetNativeStageId() {
        if (lastNativeStageId != null) lastNativeStageId = null;
    }

    private void resetStageIds() {
        // Uses NO_ID rather than null, so a later stage report of NO_ID is treated as a repeat and
        // ignored.
        lastNativeStageId = Defaults.NO_ID;
        lastWebStageId = Defaults.NO_ID;
    }

    @Override
    public synchronized void onNativeStageDetected(final Integer stageId) {


        if (!shouldSkipDetection() && !stageId.equals(lastNativeStageId) && !uiManager.isShowing()) {
            Logger.log("Native stage detected : " + stageId);
            lastNativeStageId = stageId;
            updateRedirectState(stageId);
            // The web stage id is forgotten, so returning to the same web stage shows it again.
            resetWebStageId();

            nativeStageRunnable = new Runnable() {
                @Override
                public void run() {
                    uiManager.showNativeStage(stageId);
                    nativeStageRunnable = null;
                }
            };
            handler.post(nativeStageRunnable);
        }
    }


    @Override
    public synchronized void onWebPageDetected(final String flowName, final Integer pageId) {

        if (!shouldSkipDetection() && !pageId.equals(lastWebPageId) && !uiManager.isShowing()) {
            Logger.log("Web page detected : " + pageId);


            lastWebPageId = pageId;
            // Switching to a web page also clears the RedirectHandler's state.
            resetNativePage();
            resetStageIds();
            updateRedirectState(pageId);

            webPageRunnable = new Runnable() {
                @Override
                public void run() {
                    uiManager.showWebPage(flowName, pageId);
                    webPageRunnable = null;
                }
            };
            handler.post(webPageRunnable);
        }

    }


    @Override
    public synchronized void onWebStageDetected(final Integer stageId) {


        if (!shouldSkipDetection() && !stageId.equals(lastWebStageId) && !uiManager.isShowing()) {
            Logger.log("Web stage detected : " + stageId);

            lastWebStageId = stageId;
            // The native stage id is forgotten, so the same native stage can show again later.
            resetNativeStageId();
            updateRedirectState(stageId);

            webStageRunnable = new Runnable() {
                @Override
                public void run() {
                    uiManager.showWebStage(stageId);
                    webStageRunnable = null;
                }
            };

            handler.post(webStageRunnable);
        }
    }

    //endregion

    //region SwitchListener Methods
    @Override
    public void onMuteChanged(boolean mute) {
        // Only muting clears detection; unmuting leaves state unchanged.
        if (mute) clearDetection();
    }

    private void clearDetection() {
        // The UI is dismissed before the ids are reset, so the same screens can be shown again
        // after resuming.
        uiManager.dismissAll();
        reset();
    }
    //endregion

    public List<Trigger> getTriggeredList() {
        return triggeredList;
    }

    public boolean shouldCheckRedirect() {
        return checkRedirect;
    }

    @Override
    public void onFlowCompleted() {
        reset();
        // Dropping the triggered list together with the ids lets finished triggers fire again.
        triggeredList = new ArrayList<>();
    }

    @Override
    public void onSDKDisabledTemporarily() {
        disableDetection();
    }

    @Override
    public void onNonActivityWindowDetected() {
        // Refreshes the activity held by the lifecycle callbacks only when the utility reports
        // that a refresh is needed.
        if (JinyUtils.needsRefresh()) JinyUtils.refresh(JinySDKInternal.getInstance().getLifecycleCallbacks().getCurrentActivity());
    }



    @Override
    public void onServerSwitchDisabled() {
        disableDetection();
    }

    private void disableDetection() {
        SdkController.getInstance().stop();
        clearDetection();
        // The UiManager is released last, after everything showing has been dismissed.
        uiManager.release();
    }

    @Override
    public void onClientSwitchDisabled() {
        // Only the client-side disable records the analytics event before shutting detection down.
        Analytics.track("jiny_disable", (String) null);
        disableDetection();
    }
}
