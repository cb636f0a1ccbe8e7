package com.teldalor.android.detection;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.teldalor.android.DetectionIds;
import com.teldalor.android.JinyEvents;
import com.teldalor.android.JinyHook;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.DebugListener;
import com.teldalor.android.SdkCore;
import com.teldalor.android.ServerSwitchListener;
import com.teldalor.android.StealthListener;
import com.teldalor.android.ToggleListener;
import com.teldalor.android.TooltipListener;
import com.teldalor.android.accessibility.ActivityUtils;
import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.Stage;
import com.teldalor.android.flow.FlowController;
import com.teldalor.android.flow.matcher.NativeViewLocator;
import com.teldalor.android.web.flow.WebDetector;
import com.teldalor.android.download.Callbacks;
import com.teldalor.android.download.DownloadTriggers;
import com.teldalor.android.ui.ExtendedDismissListener;
import com.teldalor.android.ui.FlowCoordinator;

// Detects triggers, native and web pages and stages, and anchored positions,
// and hands them to the UI on the main thread.
public class OverlayManager implements ToggleListener,FlowController.FlowCallback,WebDetector.Callback,Callbacks.ConfigReadyListener, DebugListener, ActivityUtils.Listener, TooltipListener, ServerSwitchListener, StealthListener, JinyHook, ExtendedDismissListener {
    /**
     * Set true by startDetection and false by stopDetection; volatile because isBlocked reads it
     * from the detector callbacks.
     */
    private final FlowController nativeDetector;
    private final WebDetector webDetector;
    private final FlowConfigManager dataStore;
    private final TriggerQueue triggerQueue;
    final FlowCoordinator uiPresenter;

    private volatile boolean active = true;
    private boolean configFetched = false;
    private Runnable pageCheckTask;
    /**
     * True while the periodic check last chose the web flow. It flips only when the choice
     * changes, so trigger state is cleared and the other detector is cancelled once per switch.
     */
    private boolean nullActivityShown = false;
    /**
     * Passed to both detectors on every check. Cleared once a page or stage other than
     * NULL_ACTIVITY is found, or by onReset; set again only by onSkip.
     */
    private boolean allowDetection = true;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last* ids drop repeat reports: the same id is ignored until clearMatches or a page
     * change resets it.
     */
    private Integer lastWebPage = null;
    private Integer lastWebStage = null;
    private Integer lastTrigger = null;

    private Integer lastNativePage;
    private Integer lastNativeStage;

    /**
     * Pending main-thread tasks are kept so cancelPendingTasks can remove them. Most set their own
     * field back to null after running.
     */
    private Runnable triggerTask;
    private Runnable positionTask;
    private Runnable nativePageTask;
    private Runnable nativeStageTask;
    private Runnable webPageTask;
    private Runnable webStageTask;
    private Runnable rectTask;
    private boolean webOverride;
    private Runnable triggerStageTask;
    private Runnable clearTask;

    public OverlayManager() {
        uiPresenter = new FlowCoordinator(this);
        nativeDetector = new FlowController(this,uiPresenter);
        webDetector = new WebDetector(this,uiPresenter);
        triggerQueue = new TriggerQueue();
        dataStore = FlowConfigManager.getInstance();
        dataStore.setStealthListener(this);
        dataStore.setTooltipListener(this);
        dataStore.setCallback(this);
        dataStore.setServerSwitchListener(this);
        dataStore.setToggleListener(this);
        dataStore.setDebugListener(this);
    }

    /**
     * Starts the detection process for identifying triggers, stages, and flows.
     * <p>
     * Attaches the layout listener and sets up a periodic check, once a second, that decides
     * whether the current screen is handled as a native flow or a web flow and runs the
     * matching detector.
     *
     * @param activity The current activity from which detection starts.
     */
    public void startDetection(final Activity activity) {
        active = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                uiPresenter.attachLayoutListener();
            }
        });
        // Each run reposts itself after 1000 ms, so a single chain keeps running until it is
        // removed.
        if (pageCheckTask != null){
            mainHandler.removeCallbacks(pageCheckTask);
        }
        pageCheckTask = new Runnable() {
            @Override
            public void run() {

                // Returning here also skips the repost, so the loop stops while the feature is
                // inactive.
                if(!dataStore.isFeatureActive()){
                    return;
                }
                View rootView = ActivityUtils.findActivityView(activity, OverlayManager.this);

                // webOverride forces the web flow for one pass only; it is cleared below, so the
                // next tick goes back to inspecting the view tree.
                final boolean enableWebFlow = webOverride || NativeViewLocator.detectWebView(rootView, "WEB_VIEW");

                if (enableWebFlow){
                    if(!nullActivityShown){
                        clearTriggerState();
                        nativeDetector.cancelCheck();
                        nullActivityShown = true;
                    }

                    if(webOverride){
                        webOverride = false;
                    }

                    }else{
                    if(nullActivityShown){
                        clearTriggerState();
                        webDetector.cancelCheck();
                        nullActivityShown = false;
                    }

                }

                // Each detector receives the page id last seen by the other one.
                if (enableWebFlow){
                    webDetector.scheduleCheck(triggerQueue.getTriggers(), allowDetection, rootView, nativeDetector.getNativePageId());
                }else{
                    nativeDetector.scheduleCheck(triggerQueue.getTriggers(), allowDetection, rootView, webDetector.getWebPageId());
                }

                mainHandler.postDelayed(pageCheckTask, 1000);
            }
        };
        // The first check runs at once rather than after the one-second delay.
        mainHandler.post(pageCheckTask);
    }

    /**
     * Clears the current trigger-related state by resetting the last detected trigger
     * and clearing any visible flow.
     */
    private void clearTriggerState() {
        lastTrigger = null;
        uiPresenter.clearFlow();
    }

    /**
     * Stops ongoing detection operations and clears all relevant states and tasks.
     * <p>
     * - Sets the active flag to false.<br>
     * - Clears all matched targets.<br>
     * - Removes the layout listener.<br>
     * - Cancels pending tasks.
     */
    public void stopDetection() {
        active = false;
        clearMatches();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                uiPresenter.detachLayoutListener();
            }
        });
        cancelPendingTasks();
    }

    /**
     * Cancels all scheduled tasks related to detection,
     * except for the page check task if the app is in the background.
     */
    private void cancelPendingTasks() {
        // The page check chain is kept alive while the app is in the background; it is removed
        // only in the foreground.
        if (!SdkCore.getInstance().getLifecycleTracker().isBackground() && pageCheckTask != null){
            mainHandler.removeCallbacks(pageCheckTask);
        }

        if (triggerTask != null)
            mainHandler.removeCallbacks(triggerTask);

        if (nativePageTask != null)
            mainHandler.removeCallbacks(nativePageTask);

        if (nativeStageTask != null)
            mainHandler.removeCallbacks(nativeStageTask);

        if (webPageTask != null)
            mainHandler.removeCallbacks(webPageTask);

        if (webStageTask != null)
            mainHandler.removeCallbacks(webStageTask);

        if (rectTask != null)
            mainHandler.removeCallbacks(rectTask);

        if(positionTask != null)
            mainHandler.removeCallbacks(positionTask);

        if (triggerStageTask != null)
            mainHandler.removeCallbacks(triggerStageTask);

        if (clearTask != null)
            mainHandler.removeCallbacks(clearTask);
    }

    public void clearMatches() {
        lastTrigger = null;
        lastNativePage = null;
        lastNativeStage = null;
        lastWebPage = null;
        lastWebStage = null;
    }

    @Override
    public void onConfigReady(){
        JinyLogger.debug("Jiny onConfigFetched()");
        configFetched = true;
    }

    /**
     * Checks if the provided trigger matches the current context or conditions.
     * Delegates the actual matching logic to the DownloadTriggers utility class.
     *
     * @param trigger The trigger to be evaluated.
     * @return True if the trigger matches, false otherwise.
     */
    private boolean matchesTrigger(Trigger trigger) {
        Callbacks.ProgressCallback listener = buildProgressListener();
        return DownloadTriggers.triggerFlow(trigger, listener);
    }

    /**
     * Builds a progress callback for download progress updates.
     * Shows progress in UI if stealth mode is not active.
     *
     * @return the progress callback, or null if stealth mode is enabled.
     */
    private Callbacks.ProgressCallback buildProgressListener() {
        // In stealth mode no listener is passed, so downloads report no progress to the UI.
        return dataStore.isStealthMode() ? null : new Callbacks.ProgressCallback() {
            // Holds the last reported value, so a completion with failures leaves the bar at that
            // value instead of 100.
            int progress = 0;

            @Override
            public void onProgress(final int value) {
                progress = value;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JinyLogger.debug("Download Progress: " + value);
                        uiPresenter.setDiscoveryProgress(false, value);
                    }
                });
            }

            @Override
            public void onComplete(final int failedCount) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JinyLogger.debug("Download Progress failed count: " + failedCount);
                        if (failedCount == 0){
                            uiPresenter.setDiscoveryProgress(true, 100);
                        }else{
                            uiPresenter.setDiscoveryProgress(false, progress);
                        }
                    }
                });
            }
        };
    }

    /**
     * Determines whether the current operation should be blocked.
     *
     * Checks:<br>
     * - Whether detection is suppressed<br>
     * - Whether the configuration has been fetched<br>
     * - Whether the app is in the background<br>
     * - Whether detection is active
     *
     * @return true if operation is blocked, false otherwise.
     */
    private boolean isBlocked(){
        // Nothing is reported until onConfigReady has run once, because configFetched starts
        // false.
        return (dataStore.isSuppressed() || !configFetched || SdkCore.getInstance().getLifecycleTracker().isBackground() || !active);
    }

    /**
     * Callback triggered when a trigger is detected.
     * Delegates execution to the main thread for safe UI interaction.
     *
     * @param trigger   The trigger that occurred.
     * @param onetime   Passed on to the UI with the trigger.
     */
    @Override
    public synchronized void onTrigger(final Trigger trigger, final boolean onetime) {
        // The download-backed match runs last, so it runs only for unblocked triggers that differ
        // from the previous one.
        if (isBlocked() || trigger.getTriggerId().equals(lastTrigger) || !matchesTrigger(trigger)){
            return;
        }
        JinyLogger.debug("Trigger detected : "+ trigger.getTriggerId());
        // An empty trigger is not queued, but it still becomes lastTrigger and is still passed to
        // the UI.
        if (!trigger.isEmpty()) {
            triggerQueue.addTrigger(trigger);
        }
        lastTrigger = trigger.getTriggerId();
        triggerTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.applyFlowState(trigger, onetime);
                triggerTask = null;
            }
        };
        mainHandler.post(triggerTask);
    }

    /**
     * Called when an anchored position is detected; the pointer is shown on the main thread.
     */
    @Override
    public synchronized void onAnchoredPosition(final Rect tooltipRect, final View overlayView, final View anchorView, final boolean isRectAnchored){
        // Dropped while the presenter reports ready. Shares rectTask with onRectPosition, so only
        // the latest rect task can be cancelled.
        if (isBlocked() || uiPresenter.isReady()){
            return;
        }

        rectTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.showPointerAt(tooltipRect, overlayView, anchorView, isRectAnchored);
            }
        };
        mainHandler.post(rectTask);
    }

    /**
     * Called when a detection event occurs that includes position and boundary information;
     * the highlight is updated on the main thread.
     */
    @Override
    public synchronized void onRectPosition(final Rect original, final Rect working, final int horzPosition, final int vertPosition, final View overlayView, final View targetView, final boolean isRectAnchored){
        if (isBlocked() || uiPresenter.isReady()){
            return;
        }

        rectTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.updateHighlight(original, working, horzPosition, vertPosition, overlayView, targetView, isRectAnchored);
            }
        };
        mainHandler.post(rectTask);
    }

    /**
     * Called when the flow state changes.
     *
     * @param success On success the trigger is queued and the seen ids are cleared;
     *                otherwise the web bridge is reset and the current activity is recorded.
     * @param trigger Optional trigger data.
     */
    @Override
    public synchronized void onStageChange(final boolean success, final Trigger trigger, final Integer closeValue, final String dismiss){
        // On failure, the current activity's name is added to the seen ids that
        // PageUtils.isNullActivityAllowed counts.
        if (success) {
            if (trigger != null && !trigger.isEmpty()) {
                triggerQueue.addTrigger(trigger);
            }
            FlowConfigManager.clearSeenIds();
        } else {
            SdkCore.getInstance().getWebBridge().reset();
            recordCurrentActivity();
        }

        clearTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.finishFlow(success, trigger, closeValue, dismiss);
                clearTask = null;
            }
        };
        mainHandler.post(clearTask);
    }

    /**
     * Does nothing when no activity is current.
     */
    private void recordCurrentActivity() {
        Activity currentActivity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        FlowConfigManager.addSeenId(currentActivity.getClass().getCanonicalName());
    }

    @Override
    public void onReset() {
        setAllowDetection(false);
    }

    /**
     * Called to reposition the tooltip or modal based on updated rectangle and view.
     *
     * @param rect        The new display rectangle.
     * @param overlayView The target view that needs to be shown.
     */
    @Override
    public void onPosition(final Rect rect, final View overlayView, final boolean reverse) {
        positionTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.onRectChanged(rect, overlayView,  reverse);
            }
        };
        mainHandler.post(positionTask);
    }

    /**
     * Called when the overlay detection needs to stop.
     */
    @Override
    public void onStop() {
        clearMatches();
    }

    /**
     * Applies visibility of the stage to the user.
     *
     * @param tooltip On true the trigger is queued and the seen ids are cleared;
     *                otherwise the web bridge is reset and the current activity is recorded.
     * @param trigger Trigger object associated with this stage.
     */
    @Override
    public void onResult(final boolean tooltip, final Trigger trigger) {
        if (tooltip) {
            if (trigger != null && !trigger.isEmpty()) {
                triggerQueue.addTrigger(trigger);
            }
            FlowConfigManager.clearSeenIds();
        } else {
            SdkCore.getInstance().getWebBridge().reset();
            recordCurrentActivity();
        }


        triggerStageTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.applyVisibility(tooltip, trigger);
                triggerStageTask = null;
            }
        };
        mainHandler.post(triggerStageTask);
    }

    private void setAllowDetection(boolean allow) {
        this.allowDetection = allow;
    }

    public FlowCoordinator getUiPresenter() {
        return uiPresenter;
    }

    /**
     * Called when a native page view is detected and processed.
     */
    @Override
    public synchronized void onPageIdentified(final String element, final Integer closeValue){
        // closeValue must not be null. The page match runs last, after the block and repeat
        // checks.
        if (isBlocked() || closeValue.equals(lastNativePage) || !matchesNativePage(element, closeValue)){
            return;
        }

        // NULL_ACTIVITY adds to the seen-id count; any other page starts the count over.
        if (DetectionIds.NULL_ACTIVITY.equals(closeValue)){
            SdkCore.getInstance().getWebBridge().reset();
            recordCurrentActivity();
        }else{
            FlowConfigManager.clearSeenIds();
        }

        JinyLogger.debug("Native page detected : " + closeValue);
        lastNativePage = closeValue;
        // Order matters: the web page is forgotten, both stage ids are set to NULL_ACTIVITY so a
        // NULL_ACTIVITY stage on this page counts as a repeat, then detection is turned off for
        // real pages.
        resetPageState();
        setDefaultPageState();
        updateDetectionFlag(closeValue);

        nativePageTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.loadNativeFlow(element, closeValue);
                nativePageTask = null;
            }
        };
        mainHandler.post(nativePageTask);
    }

    private boolean matchesNativePage(String element, Integer closeValue) {
        Callbacks.ProgressCallback listener = buildProgressListener();
        return DownloadTriggers.triggerNativePage(element, closeValue, dataStore.getSelectedLanguage(), false, listener);
    }

    /**
     * NULL_ACTIVITY leaves allowDetection unchanged.
     */
    private void updateDetectionFlag(Integer closeValue){
        if (!DetectionIds.NULL_ACTIVITY.equals(closeValue)){
            setAllowDetection(false);
        }
    }

    /**
     * Forgets the last native page and resets the native detector's page. Called when a web page
     * is found.
     */
    private void clearLastWebPage(){
        if(lastNativePage != null){
            lastNativePage = null;
        }
        nativeDetector.resetNativePage();
    }

    /**
     * Forgets the last web page and resets the web detector's page. Called when a native page is
     * found.
     */
    private void resetPageState() {
        if(lastWebPage != null){
            lastWebPage = null;
        }
        webDetector.resetWebPage();
    }

    /**
     * Clears lastWebStage. A native stage calls this so a later web stage with the same id is
     * still reported.
     */
    private void clearNativeStage(){
        if(lastWebStage != null){
            lastWebStage = null;
        }
    }

    /**
     * Clears lastNativeStage. A web stage calls this for the same reason.
     */
    private void clearWebStage(){
        if(lastNativeStage != null){
            lastNativeStage = null;
        }
    }

    private void setDefaultPageState(){
        lastNativeStage = DetectionIds.NULL_ACTIVITY;
        lastWebStage = DetectionIds.NULL_ACTIVITY;
    }

    /**
     * Called when a native stage view is detected and processed.
     */
    @Override
    public synchronized void onStageIdentified(final Stage stage){
        Integer effectiveStageId = getEffectiveStageId(stage);
        if (isBlocked() || effectiveStageId.equals(lastNativeStage)){
            return;
        }

        JinyLogger.debug("Native stage detected : "+ effectiveStageId);
        lastNativeStage = effectiveStageId;

        updateDetectionFlag(effectiveStageId);

        clearNativeStage();

        nativeStageTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.onNativeStageDone(stage);
                nativeStageTask = null;
            }
        };
        mainHandler.post(nativeStageTask);
    }

    /**
     * An error stage that has a replacement is keyed by the replacement's id. For example, error
     * stage 7 with replacement 9 gives 9; without a replacement it gives 7.
     */
    private Integer getEffectiveStageId(Stage stage) {
        if (!stage.isError()) {
            return stage.getStageId();
        }

        Stage replaceStage = stage.getReplaceStage();
        if (replaceStage == null) {
            return stage.getStageId();
        }

        return replaceStage.getStageId();
    }

    private Integer getEffectiveStageId(WebStage stage) {
        if (!stage.isError()) {
            return stage.getStageId();
        }

        WebStage replaceStage = stage.getReplaceStage();
        if (replaceStage == null) {
            return stage.getStageId();
        }

        return replaceStage.getStageId();
    }

    /**
     * Called when a web page view is detected and processed.
     */
    @Override
    public synchronized void onWebPageIdentified(final String element, final Integer closeValue){
        // Mirrors onPageIdentified for web pages: closeValue must not be null, and the match runs
        // last.
        if (isBlocked() || closeValue.equals(lastWebPage) || !matchesWebPage(element, closeValue)){
            return;
        }

        if (DetectionIds.NULL_ACTIVITY.equals(closeValue)){
            SdkCore.getInstance().getWebBridge().reset();
            recordCurrentActivity();
        }else{
            FlowConfigManager.clearSeenIds();
        }

        JinyLogger.debug("Web page detected : "+ closeValue);
        lastWebPage = closeValue;

        // Forgets the native page so a later native report of the same id is handled again.
        clearLastWebPage();
        setDefaultPageState();
        updateDetectionFlag(closeValue);

        webPageTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.loadWebFlow(element, closeValue);
                webPageTask = null;
            }
        };
        mainHandler.post(webPageTask);
    }

    /**
     * Checks if the provided page matches the expected criteria for downloading.
     * @param element The page element or name.
     * @param closeValue The page ID to validate.
     * @return True if the page matches, false otherwise.
     */
    private boolean matchesWebPage(String element, Integer closeValue) {
        Callbacks.ProgressCallback listener = buildProgressListener();
        return DownloadTriggers.triggerWebPage(element, closeValue, dataStore.getSelectedLanguage(),false, listener);
    }

    /**
     * Called when a web stage view is detected and processed.
     */
    @Override
    public synchronized void onWebStageIdentified(final WebStage stage)
    {
        Integer effectiveStageId = getEffectiveStageId(stage);
        if (isBlocked() || effectiveStageId.equals(lastWebStage)){
            return;
        }

        JinyLogger.debug("Web stage detected : "+ effectiveStageId);
        lastWebStage = effectiveStageId;
        clearWebStage();

        updateDetectionFlag(effectiveStageId);

        webStageTask = new Runnable() {
            @Override
            public void run() {
                uiPresenter.onWebStageDone(stage);
                webStageTask = null;
            }
        };
        mainHandler.post(webStageTask);
    }

    /**
     * Called when the overlay detection needs to pause.
     */
    @Override
    public void onSuspend(boolean pause) {
        // A false argument does nothing.
        if (pause){
            suspend();
            FlowConfigManager.clearSeenIds();
        }

    }

    /**
     * Suspends ongoing detection state and clears all matched targets.
     */
    public void suspend()
    {
        uiPresenter.resetState();
        clearMatches();
    }

    @Override
    public void onClear() {
        clearMatches();
        // Removes at most one queued trigger.
        triggerQueue.removeHandledTrigger();
        FlowConfigManager.clearSeenIds();
    }

    @Override
    public void hideKeyboardIfVisible() {
        if (DisplayUtils.isKeyboardVisible()) {
            Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
            DisplayUtils.hideKeyboard(activity);
        }
    }

    /**
     * Called when the tooltip's visibility is changed.
     *
     * @param on True to turn the flow on; false to turn it off.
     */
    @Override
    public void onVisibilityChanged(final boolean on) {
        // Runs on the main thread, unlike onToggle, which applies visibility on the caller's
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                applyVisibility(on);
            }
        });
    }

    /**
     * Turning on restarts detection for the current activity. Turning off cancels queued tasks and
     * both detectors, then resets the bridge, matches, discovery UI and seen ids.
     */
    private void applyVisibility(final boolean on) {
        if(on){
            Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
            startDetection(activity);
        }else{
            cancelPendingTasks();

            if (webDetector != null)
                webDetector.cancelCheck();

            if (nativeDetector != null)
                nativeDetector.cancelCheck();

            teardown();
        }
    }

    private void teardown() {
        SdkCore.getInstance().getWebBridge().reset();
        suspend();
        uiPresenter.destroyDiscovery();
        uiPresenter.pauseDiscovery();
        FlowConfigManager.clearSeenIds();
    }

    /**
     * Toggles the flow on or off based on the provided value.
     *
     * @param on True to turn the flow on; false to turn it off.
     */
    @Override
    public void onToggle(final boolean on) {
        applyVisibility(on);
    }

    /**
     * Called when a skip action should be handled.
     */
    @Override
    public void onSkip() {
        setAllowDetection(true);
        clearMatches();
    }

    public void forceWebRecheck() {
        // Ignored while the web flow is already chosen.
        if (nullActivityShown){
            return;
        }
        webOverride = true;
        if (pageCheckTask != null){
            // The pending run is removed before reposting so that only one chain exists. If the
            // feature is inactive, nothing is reposted and the loop stays stopped.
            mainHandler.removeCallbacks(pageCheckTask);
            if (dataStore.isFeatureActive()) {
                mainHandler.post(pageCheckTask);
            }
        }
    }

    @Override
    public void onPilotMode(final boolean stealthMode) {
        if (stealthMode){
            JinyEvents.trackEvent(JinyEvents.pilotEvent,JinyEvents.pilotMode,JinyEvents.stealth);
        }else{
            JinyEvents.trackEvent(JinyEvents.pilotEvent,JinyEvents.pilotMode,JinyEvents.nonStealth);
        }

    }

    @Override
    public void onFinish(boolean onFinish) {
        clearMatches();
        uiPresenter.handleFinish(onFinish);
    }
}
