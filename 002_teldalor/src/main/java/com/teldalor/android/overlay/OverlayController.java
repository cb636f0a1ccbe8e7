/*
 * Keeps a once-per-second poll on the main thread that inspects the current activity's top root
 * view. When a web view is found, or a refresh is forced, the poll hands the scan to the web
 * detector; otherwise it goes to the native flow detector. Each scan gets the queued triggers, the
 * detect flag and the other detector's page id. The detectors call back into the synchronized
 * on…Detected/Identified methods, which drop repeats by comparing with the last accepted ids. They
 * then post a Runnable to the PagePresenter on the main handler and keep it in a pending field so
 * cancelPending can remove it. GuideState listeners reset these ids, restart polling or stop the
 * overlay.
 */
package com.teldalor.android.overlay;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.teldalor.android.Defaults;
import com.teldalor.android.BooleanListener;
import com.teldalor.android.EventNames;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.RefreshListener;
import com.teldalor.android.StateListener;
import com.teldalor.android.VisibilityListener;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.nativeflow.NativeFlowController;
import com.teldalor.android.nativeflow.NativeFlowController.FlowListener;
import com.teldalor.android.nativeflow.detect.NativeViewFinder;
import com.teldalor.android.network.ApiBase.ActionCallback;
import com.teldalor.android.network.ApiBase.ProgressCallback;
import com.teldalor.android.network.TriggerPages;
import com.teldalor.android.overlay.web.WebDetector;
import com.teldalor.android.overlay.web.WebDetector.Listener;
import com.teldalor.android.pointer.PagePresenter;
import com.teldalor.android.pointer.PointerDismissListener;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.WindowViewFinder;
import com.teldalor.android.utils.WindowViewFinder.WindowCallback;

public class OverlayController implements ActionCallback,
        FlowListener, Listener,
        BooleanListener, PointerDismissListener, RefreshListener, WindowCallback, VisibilityListener, StateListener {
    /**
     * Taken from Jiny.getPreferences(); the constructor registers this controller on it as
     * boolean, refresh, visibility and state listener.
     */
    private final GuideState manager;
    private final WebDetector webDetector;
    private final NativeFlowController nativeDetector;
    final PagePresenter tracker;
    private final TriggerQueue triggerQueue;
    /**
     * Set true by startPolling and false by pauseOverlay; while false, shouldSkip drops every
     * detection callback.
     */
    private volatile boolean active = true;
    /**
     * The current self-reposting poll Runnable, kept so it can be removed from the handler or run
     * early by refreshPoll.
     */
    private Runnable pollTask;
    /**
     * True while the last poll took the web branch; a change of branch clears the discovery and
     * cancels the other detector's scan once.
     */
    private boolean overlayShown = false;
    /**
     * Passed into every scan. It is turned off once a page or stage with a real id is matched or
     * the flow's screen is relaunched, and only onDetectionReset (also at a flow's end) turns it
     * back on.
     */
    private boolean detectEnabled = true;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Last accepted ids; a callback repeating the same id is ignored, and null means nothing has
     * been accepted since the last resetState.
     */
    private Integer webPage = null;
    private Integer webStage = null;
    private Integer lastTrigger = null;
    private Integer nativePage,nativeStage, lastPageEvent;

    //pending tasks

    private Runnable pendingTrigger,pendingRect;
    private Runnable pendingNativePage,pendingNativeStage;
    private Runnable pendingWebPage,pendingWebStage,pendingSelection;
    /**
     * Set by refreshPoll to make the next poll take the web branch even without a web view; that
     * poll clears it.
     */
    private boolean forceRefresh;
    private Runnable pendingTriggerEvent;
    private Runnable pendingEvent;


    /**
     * The presenter is built first because both detectors take it, and the listeners are
     * registered on GuideState so its state, visibility and refresh changes reach this object.
     */
    private OverlayController() {
        tracker = new PagePresenter(this);
        nativeDetector = new NativeFlowController(this,tracker);
        webDetector = new WebDetector(this, tracker);
        triggerQueue = new TriggerQueue();
        this.manager = Jiny.getPreferences();
        this.manager.setBooleanListener(this);
        this.manager.setRefreshListener(this);
        this.manager.setVisibilityListener(this);
        this.manager.setStateListener(this);
    }

    public static OverlayController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Only tasks still queued are removed; a task already running is not affected.
     */
    private void cancelPending() {
        // the poll task is only removed while the bottom floater is not showing
        if (!Jiny.isBottomFloaterShowing() && pollTask != null) {
            mainHandler.removeCallbacks(pollTask);
        }
        if (pendingTrigger != null)
            mainHandler.removeCallbacks(pendingTrigger);
        if (pendingNativePage != null)
            mainHandler.removeCallbacks(pendingNativePage);
        if (pendingNativeStage != null)
            mainHandler.removeCallbacks(pendingNativeStage);
        if (pendingWebPage != null)
            mainHandler.removeCallbacks(pendingWebPage);
        if (pendingWebStage != null)
            mainHandler.removeCallbacks(pendingWebStage);
        if (pendingSelection != null)
            mainHandler.removeCallbacks(pendingSelection);
        if (pendingRect != null)
            mainHandler.removeCallbacks(pendingRect);
        if (pendingTriggerEvent != null)
            mainHandler.removeCallbacks(pendingTriggerEvent);
        if (pendingEvent != null)
            mainHandler.removeCallbacks(pendingEvent);
    }

    /**
     * A false result makes onTriggerDetected drop the trigger before it is queued or recorded.
     */
    private boolean matchesTrigger(Trigger trigger) {

        return TriggerPages.startTrigger(trigger, createListener());
    }

    /**
     * In stealth mode no progress callback is passed, so page downloads do not update the layout
     * state.
     */
    private ProgressCallback createListener() {
        return this.manager.isStealthMode() ? null : new ProgressListener(this);
    }

    /**
     * True drops the detection: guide paused, not yet sent, Jiny.isBottomFloaterShowing(), or controller paused.
     */
    private boolean shouldSkip() {
        return (this.manager.isPaused() || !this.manager.isSent()) || Jiny.isBottomFloaterShowing() || !this.active;
    }

    private void clearTrigger() {
        this.lastTrigger = null;
    }

    /**
     * Records the current activity's canonical class name in GuideState's shown ids, the count
     * RectPositioner.isNullActivityAllowed reads; does nothing with no current activity.
     */
    private void reportActivity() {
        final Activity activity = Jiny.getCurrentActivity();
        if (activity == null) return;
        GuideState.addShownId(activity.getClass().getCanonicalName());
    }

    private void setDetectEnabled(boolean enabled) {
        this.detectEnabled = enabled;
    }

    private boolean matchesNativePage(String page, Integer id) {
        final ProgressCallback listener =  createListener();
        return TriggerPages.loadNativePage(page, id,this.manager.getSelectedLocale(), false, listener);
    }

    /**
     * Any real id turns detection off; Defaults.UNSET_VALUE leaves detectEnabled as it was.
     */
    private void updateFlag(Integer id) {
        if (!Defaults.UNSET_VALUE.equals(id)) {
            setDetectEnabled(false);
        }
    }

    /**
     * Clears the id on the native detector too, so after a web page is accepted the native
     * detector no longer reports its old page.
     */
    private void clearNativePage() {
        if (this.nativePage != null) {
            this.nativePage = null;
        }
        nativeDetector.resetCurrentPageId();
    }

    private void clearWebPage() {
        if (this.webPage != null) {
            this.webPage = null;
        }
        webDetector.resetCurrentPageId();
    }

    private void clearWebStage() {
        if (this.webStage != null) {
            this.webStage = null;
        }
    }

    private void clearNativeStage() {
        if (this.nativeStage != null) {
            this.nativeStage = null;
        }
    }

    /**
     * Uses UNSET_VALUE rather than null, so right after a page change a stage whose id equals
     * UNSET_VALUE counts as a repeat and is dropped.
     */
    private void resetStages() {
        this.nativeStage = this.webStage = Defaults.UNSET_VALUE;
    }

    /**
     * An error stage is reported under its replacement stage's id when it has one, otherwise under
     * its own id.
     */
    private Integer nativeStageId(NativeStage stage) {
        return stage.isError() ? (stage.getReplaceStage() == null ? stage.getId()
                : stage.getReplaceStage().getId()) : stage.getId();
    }

    private Integer webStageId(WebStage stage) {
        return stage.isError() ? (stage.getReplaceStage() == null ? stage.getStageId()
                : stage.getReplaceStage().getStageId()) : stage.getStageId();
    }

    private boolean matchesWebPage(String page, Integer id) {
        final ProgressCallback listener = createListener();
        return TriggerPages.loadWebPage(page,id,this.manager.getSelectedLocale(), false, listener);
    }

    /**
     * Enabling clears pending tasks and ids and restarts polling on the current activity;
     * disabling also cancels both detectors' scheduled scans and tears the overlay down.
     */
    private void applyState(boolean enable) {
        if (enable) {
            cancelPending();
            resetState();
            final Activity activity = Jiny.getCurrentActivity();
            if (activity != null) {
                startPolling(activity);
            }
        } else {
            cancelPending();
            if (this.webDetector != null)
                this.webDetector.cancelScheduled();
            if (this.nativeDetector != null)
                this.nativeDetector.cancelScheduled();
            restartOverlay();
        }
    }

    /**
     * Shown ids are cleared at once, before the posted reset and dismiss run on the main thread.
     */
    private void restartOverlay() {
        Jiny.getTracker().stopAll();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopTracker();
                tracker.dismissDiscovery();
            }
        });
        GuideState.clearShownIds();
    }

    /**
     * Each call removes the queued task, then creates a new self-reposting task in pollTask, so
     * only one chain runs.
     */
    public void startPolling(final Activity activity) {
        // Reactivates detection callbacks that pauseOverlay turned off.
        active = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tracker.attachLayoutListener();
            }
        });
        if (pollTask != null) mainHandler.removeCallbacks(pollTask);
        pollTask = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the chain; only a new startPolling call
                // restarts it.
                if (!manager.isActive()) {
                    return;
                }
                // Passing this as WindowCallback lets the finder call onNonAppWindow.
                final  View root =  WindowViewFinder.getTopRootView(activity,OverlayController.this);
                final boolean isWebAvailable = forceRefresh || NativeViewFinder.detectWebView(root, "WEB_VIEW");
                if (isWebAvailable) {
                    if (!overlayShown) {
                        //remove native pending tasks and close popup
                        tracker.clearDiscovery();
                        nativeDetector.cancelScheduled();
                        //mark overlay shown
                        overlayShown = true;
                    }
                    if (forceRefresh) {
                        forceRefresh = false;
                    }
                    // The web scan gets the native detector's current page id, and the native scan
                    // below gets the web one.
                    webDetector.scheduleScan(triggerQueue.getTriggers(), detectEnabled,
                            root, nativeDetector.getCurrentPageId());

                } else {
                    if (overlayShown) {
                        //remove web pending tasks and close popup
                        tracker.clearDiscovery();
                        webDetector.cancelScheduled();
                        //mark overlay hidden
                        overlayShown = false;
                    }
                    nativeDetector.scheduleScan(triggerQueue.getTriggers(), detectEnabled,
                            root, webDetector.getCurrentPageId());
                }

                // Reposting itself keeps the one-second cycle alive.
                mainHandler.postDelayed(pollTask, 1000L);
            }
        };
        mainHandler.post(pollTask);
    }

    /**
     * Detections are dropped from now on; the poll task is removed by cancelPending only if the
     * bottom floater is not showing.
     */
    public void pauseOverlay() {
        active = false;
        resetState();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tracker.detachLayoutListener();
            }
        });
        cancelPending();
    }

    /**
     * Does not touch detectEnabled; only onDetectionReset and the id checks change that.
     */
    public synchronized void resetState() {
        this.lastTrigger = null;
        this.nativePage = null;
        this.nativeStage = null;
        this.webPage = null;
        this.webStage = null;
        this.lastPageEvent = null;
    }

    @Override
    public void onDone() {
        JinyLogger.logDebug("Jiny onConfigFetched()");
        AnalyticsSender.sendAnalyticsDetails(EventNames.newEventBuilder()
                .setEventName(EventNames.abEvent)
                .putParams(EventNames.getCommonParams())
                .send());
        final Activity activity = Jiny.getCurrentActivity();
        if (activity != null) {
            startPolling(activity);
        }
    }

    @Override
    public synchronized void onTriggerDetected(final Trigger trigger,final boolean force) {
        if (shouldSkip()) return;
        if (trigger.getId().equals(this.lastTrigger)) return;
        if (!matchesTrigger(trigger)) return;
        JinyLogger.logDebug("Trigger detected : " + trigger.getId());
        if (!trigger.isDefault()) {
            this.triggerQueue.addTrigger(trigger);
        }
        this.lastTrigger = trigger.getId();
        pendingTrigger = new Runnable() {
            @Override
            public void run() {
                tracker.applyTrigger(trigger,force);
                pendingTrigger = null;
            }
        };
        mainHandler.post(pendingTrigger);
    }

    @Override
    public synchronized void onViewsChanged(final Rect rect,final View parent,final View v,final boolean log) {
        if (shouldSkip() || tracker.isActive()) return;
        pendingSelection = new Runnable() {
            @Override
            public void run() {
                tracker.onTargetChanged(rect,parent,v,log);

            }
        };
        mainHandler.post(pendingSelection);
    }

    @Override
    public synchronized void onRectsChanged(final Rect scaledRect,
                               final Rect mainRect, final int arrowExtra, final int gravity, final View parent, final View v, final boolean isTooltip) {
        if (shouldSkip() || tracker.isActive()) return;
        pendingSelection = new Runnable() {
            @Override
            public void run() {
                tracker.onTargetChanged(scaledRect,mainRect,arrowExtra,gravity,parent,v,isTooltip);
            }
        };
        mainHandler.post(pendingSelection);
    }

    @Override
    public synchronized void onPageEvent(final boolean show,final  Trigger trigger,final Integer id,final String page) {
        if (id != null && id.equals(lastPageEvent)) return;
        lastPageEvent = id;
        if (show) {
            if (trigger != null && !trigger.isDefault()) {
                this.triggerQueue.addTrigger(trigger);
            }
            GuideState.clearShownIds();
        } else {
            Jiny.getTracker().stopAll();
            reportActivity();
            clearTrigger();
        }
        pendingEvent = new Runnable() {
            @Override
            public void run() {
                tracker.updateDiscoveryFor(show,trigger,id,page);
                pendingEvent = null;
            }
        };
        mainHandler.post(pendingEvent);
    }

    @Override
    public void onDismiss() {
        setDetectEnabled(false);
    }

    @Override
    public void onRectChanged(final Rect rect,final View parent,final boolean log) {
        pendingRect = new Runnable() {
            @Override
            public void run() {
                tracker.positionTutorial(rect,parent,log);
            }
        };
        mainHandler.post(pendingRect);
    }

    @Override
    public void onClear() {
        resetState();
    }

    @Override
    public void onTriggerEvent(final boolean show,final Trigger trigger) {
        if (show) {
            if (trigger != null && !trigger.isDefault()) {
                this.triggerQueue.addTrigger(trigger);
            }
            GuideState.clearShownIds();
        } else {
            Jiny.getTracker().stopAll();
            reportActivity();
            clearTrigger();
        }
        pendingTriggerEvent = new Runnable() {
            @Override
            public void run() {
                tracker.updateDiscovery(show,trigger);
                pendingTriggerEvent = null;
            }
        };
        mainHandler.post(pendingTriggerEvent);
    }

    public PagePresenter getTracker() {
        return tracker;
    }

    @Override
    public synchronized void onPageIdentified(final String page,final Integer id) {
        if (shouldSkip()) return;
        if (id.equals(this.nativePage)) return;
        if (!matchesNativePage(page, id)) return;
        if (Defaults.UNSET_VALUE.equals(id)) {
            Jiny.getTracker().stopAll();
            reportActivity();
        } else {
            GuideState.clearShownIds();
        }
        JinyLogger.logDebug("Native page detected : " + id);
        this.nativePage = id;
        clearWebPage();
        resetStages();
        updateFlag(id);
        pendingNativePage = new Runnable() {
            @Override
            public void run() {
                tracker.showNativePage(page,id);
                pendingNativePage = null;
            }
        };
        mainHandler.post(pendingNativePage);
    }

    @Override
    public synchronized void onStageIdentified(final NativeStage stage) {
        final Integer id = nativeStageId(stage);
        if (shouldSkip()) return;
        if (id.equals(this.nativeStage)) return;
        JinyLogger.logDebug("Native stage detected : " + id);
        this.nativeStage = id;
        updateFlag(id);
        clearWebStage();
        pendingNativeStage = new Runnable() {
            @Override
            public void run() {
                tracker.handleNativeStage(stage);
                pendingNativeStage = null;
            }
        };
        mainHandler.post(pendingNativeStage);
    }

    @Override
    public synchronized void onWebPageDetected(final String page, final Integer id) {
        if (shouldSkip()) return;
        if (id.equals(this.webPage)) return;
        if (!matchesWebPage(page, id)) return;
        if (Defaults.UNSET_VALUE.equals(id)) {
            Jiny.getTracker().stopAll();
            reportActivity();
        } else {
            GuideState.clearShownIds();
        }
        JinyLogger.logDebug("Web page detected : " + id);
        this.webPage = id;
        clearNativePage();
        resetStages();
        updateFlag(id);
        pendingWebPage = new Runnable() {
            @Override
            public void run() {
                tracker.showWebPage(page,id);
                pendingWebPage = null;

            }
        };
        mainHandler.post(pendingWebPage);


    }

    @Override
    public synchronized void onWebStageDetected(final WebStage stage) {
        final Integer id = webStageId(stage);
        if (shouldSkip()) return;
        if (id.equals(this.webStage)) return;
        JinyLogger.logDebug("Web stage detected : " + id);
        this.webStage = id;
        clearNativeStage();
        updateFlag(id);
        pendingWebStage = new Runnable() {
            @Override
            public void run() {
                tracker.handleWebStage(stage);
                pendingWebStage = null;
            }
        };
        mainHandler.post(pendingWebStage);
    }


    @Override
    public void onResult(final boolean show) {
        if (show) {
            tracker.showDiscoveryEvents();
            stopTracker();
            GuideState.clearShownIds();
        }
    }

    public void stopTracker() {
        tracker.resetDiscovery();
        resetState();
    }

    @Override
    public void onAction() {
        resetState();
        triggerQueue.removeDismissed();
        GuideState.clearShownIds();
    }

    @Override
    public void onRefresh() {
        restartOverlay();
    }

    @Override
    public void onNonAppWindow() {
        final boolean visible = AppUtils.isBottomBarVisible();
        if (visible) {
            final Activity activity = Jiny.getCurrentActivity();
            AppUtils.hideKeyboard(activity);
        }
    }

    @Override
    public void onStateChanged(final boolean state) {
        if (!state) {
            AnalyticsSender.sendSimpleEvent("jiny_disable");
        }
        applyState(state);
    }

    @Override
    public void onDetectionReset() {
        setDetectEnabled(true);
        resetState();
    }

    /**
     * Does nothing while the web branch is active. Otherwise it marks the next poll as forced and,
     * if a poll chain exists, runs it at once instead of after its delay. With no chain, the flag
     * waits for the next startPolling.
     */
    public void refreshPoll() {
        if (overlayShown) {
            return;
        }
        forceRefresh = true;
        if (pollTask != null) {
            mainHandler.removeCallbacks(pollTask);
            mainHandler.post(pollTask);
        }
    }

    /**
     * Works only while both the guide and the presenter are active; unknown names and
     * MULTI_FLOW_TRIGGER triggers are ignored. The trigger is marked consumed and queued, which
     * may cut later queue entries.
     */
    public void showTrigger(String triggerName) {
        if (!this.manager.isActive()) {
            return;
        }
        if(!tracker.isActive()){
            return;
        }
        final Trigger trigger = this.manager.getTriggerByName(triggerName);
        if (trigger == null) {
            return;
        }
        if ("MULTI_FLOW_TRIGGER".equals(trigger.getMode())) {
            return;
        }
        trigger.setConsumed(true);
        this.triggerQueue.addTrigger(trigger);
    }

    /**
     * Needs the guide and presenter active and a flow with that name; visible tooltips are hidden
     * before the flow is posted to the presenter.
     */
    public void startFlow(String flowName) {
        if (!this.manager.isActive()) {
            return;
        }
        if(!tracker.isActive()){
            return;
        }
        final GuideState pref = Jiny.getPreferences();
        if(pref.isTooltipShowing() ){
            pref.hideTooltips();
        }
        final Flow flow = this.manager.getFlowByName(flowName);
        if (flow == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tracker.onStepChanged(flow);
            }
        });
    }

    /**
     * Clearing ids makes the next detection after a visibility change count as new. Turning on
     * polls the current activity again.
     */
    @Override
    public void onVisibilityChanged(final boolean visible) {
        resetState();
        final Activity activity = Jiny.getCurrentActivity();
        if (visible && activity != null && manager.isActive() && manager.isSent()) {
            if (pollTask != null) mainHandler.removeCallbacks(pollTask);
            startPolling(activity);
        }
        // The presenter's layout visibility is updated whether or not polling restarted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tracker.setLayoutVisible(visible);
            }
        });
    }

    /**
     * Java class initialization creates the single instance on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final OverlayController instance = new OverlayController();
    }


    /**
     * Forwards TriggerPages download progress to the presenter's layout state on the main thread,
     * keeping the last progress for the completion handler.
     */
    class ProgressListener implements ProgressCallback {
        int progress;

        final OverlayController overlay;

        ProgressListener(OverlayController manager) {
            this.overlay = manager;
            this.progress = 0;
        }

        class ProgressUpdate implements Runnable {
            final int progress;
            final ProgressListener listener;

            ProgressUpdate(ProgressListener listener, int progress) {
                this.listener = listener;
                this.progress = progress;
            }

            @Override
            public void run() {
                JinyLogger.logDebug("Download Progress: " + this.progress);
                this.listener.overlay.tracker.setLayoutState(false,this.progress);
            }
        }

        class ProgressFailure implements Runnable {

            final int count;
            final ProgressListener listener;

            ProgressFailure(ProgressListener listener, int count) {
                this.listener = listener;
                this.count = count;
            }

            @Override
            public void run() {
                JinyLogger.logDebug("Download Progress failed count: " + this.count);
                // A count of 0 sets the layout state to true at 100; any other count sets it to
                // false at the last reported progress.
                if (this.count == 0) {
                    this.listener.overlay.tracker.setLayoutState(true,100);
                } else {
                    this.listener.overlay.tracker.setLayoutState(false,this.listener.progress);
                }
            }
        }

        @Override
        public void onProgress(int progress) {
            // Stored so a later onComplete with a nonzero count can reuse it.
            this.progress = progress;
            this.overlay.mainHandler.post(new ProgressUpdate(this, this.progress));
        }

        @Override
        public void onComplete(int count) {
            this.overlay.mainHandler.post(new ProgressFailure( this, count));
        }

    }

}
