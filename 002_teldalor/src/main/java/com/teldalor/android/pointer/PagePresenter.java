/*
 * Drives guided flows on screen by joining three parts: pageStack holds the flow history,
 * pageQueue holds the native and web stages of the visible page and owns the pointer, and
 * discoveryController drives the trigger icon. Choosing a flow clears views and stage counts and
 * resets the history. showNativePage and showWebPage load a page's stages, and handleNativeStage
 * and handleWebStage count each handled stage in trackedCounts before sending analytics. The
 * shared discoveryActive flag is false while a chosen flow runs, and the track methods do nothing
 * until it is true again.
 */
package com.teldalor.android.pointer;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.teldalor.android.Defaults;
import com.teldalor.android.EventNames;
import com.teldalor.android.Jiny;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.Pointer;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.guide.PrefsStore;
import com.teldalor.android.ui.discovery.DiscoveryCallback;
import com.teldalor.android.ui.discovery.DiscoveryPresenter;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.AccessibilityHelper.ClickCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the callback for four listener interfaces, so events raised by discoveryController and
 * pageQueue come back to the override methods below.
 */
public class PagePresenter implements PointerDataListener, DiscoveryCallback, PointerController.RequestHideListener, ClickCallback {
    private final DiscoveryPresenter discoveryController;
    private ModelHistory pageStack;
    private final StageManager pageQueue;
    /**
     * Starts true. onStepChanged sets it false, and resumeDiscovery, onAction and resetDiscovery
     * set it back to true; trackNativeEvent and trackWebEvent return early while it is false.
     */
    private boolean discoveryActive = true;
    /**
     * The callback given to the constructor, told about flow actions and detection resets.
     */
    private PointerDismissListener session;
    /**
     * Keyed by buildTrackingKey and counting how many times each stage has been handled in the
     * current flow; onStepChanged, onAction and resetDiscovery clear it.
     */
    private Map<String, Integer> trackedCounts = new HashMap<>();
    /**
     * Last bottom-bar visibility seen by globalLayoutListener, so only changes are passed on.
     */
    private boolean layoutVisible = false;


    public PagePresenter(PointerDismissListener callback) {
        // Both collaborators receive this instance as their listener before the constructor
        // finishes.
        discoveryController = new DiscoveryPresenter(this, this);
        pageStack = new ModelHistory();
        pageQueue = new StageManager(this, this, this);
        session = callback;
    }

//    region onboarding flow
    @Override
    public void onTriggerClick() {
        // With no current flow the name stays null and is passed to the icon click as is.
        Flow flow = pageStack.getCurrent();
        String name = null;
        if (flow != null){
            name = flow.getFlowName();
        }
        WebPage webPage = pageQueue.getSequenceModel();
        NativePage nativePage = pageQueue.getNativeModel();
        discoveryController.onIconClick(discoveryActive, name, webPage, nativePage);
    }

    @Override
    public void onStepChanged(Flow flow) {
        // Trackers and counts are cleared first so the new flow starts every stage frequency from
        // zero.
        Jiny.getTracker().stopAll();
        trackedCounts.clear();
        session.onAction();

        PrefsStore preferences = Jiny.getSettings();
        // The first-time selection flag is cleared at most once; later selections find it already
        // unset.
        if (preferences.isFlowSelectedFirstTime()){
            preferences.resetFlowSelectedFirstTime();
        }

        // Marks a flow as running, which stops trackNativeEvent and trackWebEvent until discovery
        // resumes.
        discoveryActive = false;
        //remove all views
        pageQueue.reset();

        //show new Page
        pageStack.reset(flow);

        //fire event
        Map<String, Map<String, String>> map = EventNames.newEventBuilder()
                .setEventName(EventNames.flowOptInEvent)
                .putParam(EventNames.flowName, flow.getFlowName())
                .putParam(EventNames.lang, Jiny.getPreferences().getSelectedLocale())
                .putParams(EventNames.getCommonParams())
                .send();
        // The opt-in event map is built and sent above, then handed to whichever selection event
        // fits: an option selection while discovery is dismissible, otherwise a flow selection.
        if (discoveryController.isDismissible()){
            AnalyticsSender.sendOptionSelectionEvent(flow, null, false ,map);
        } else {
            AnalyticsSender.sendFlowSelectionEvent(flow, map);
        }
    }

    /**
     * Unlike onStepChanged, this keeps the stage counts and the discovery state, and pushes the
     * flow with show() instead of reset().
     */
    public void showFlow(Flow flow) {
        //remove onboarding
        pageQueue.reset();
        //load selected flow
        pageStack.show(flow);
    }

    /**
     * Discovery resumes in three steps: swipe the discovery layout away, tell the session, then
     * raise the flag that re-enables page tracking.
     */
    public void resumeDiscovery(){
        discoveryController.onSwipeAway();
        session.onDetectionReset();
        discoveryActive = true;
    }

    @Override
    public void onAction() {
        //reset language state
        if (!discoveryController.isDismissible()) {
            // The chosen locale is cleared only when discovery is not dismissible.
            Jiny.getPreferences().setSelectedLocale(null);
        }

        //reset discovery layout
        discoveryController.onAcknowledged();
        session.onDetectionReset();
        //remove navigation icon
        pageStack.finish();
        //remove any existing overlay pages
        pageQueue.reset();

        //reset tracked page view counts
        trackedCounts.clear();
        discoveryActive = true;
    }

    /**
     * The history list is handed to pageStack; getStoredPages reads it back from there.
     */
    public void setStoredPages(ArrayList<Flow> history) {
        pageStack.setHistory(history);
    }

    public ArrayList<Flow> getStoredPages() {
        return pageStack.getHistory();
    }
//    endregion

    public boolean isActive(){
        return discoveryActive;
    }

    //    region native pages
    public List<NativeStage> getNativeStages(int flowId, int pageId) {
        // Falls back to a lookup when there is no current flow, the flow id differs, or the page
        // id is unset. Stored history is searched first, then saved preferences. Example: the
        // current flow has id 3 and id 5 is requested, so history is scanned for flow 5.
        Flow pageModel = pageStack.getCurrent();
        if (pageModel == null || pageModel.getFlowId() != flowId ||
                Defaults.UNSET_VALUE.intValue() == pageId) {
            List<Flow> pages = getStoredPages();
            for (Flow flow : pages) {
                if (flow.getFlowId() == flowId){
                    return findNativePages(pageId, flow);
                }
            }
            Flow savedModel = Jiny.getPreferences().getFlowById(flowId);
            if (savedModel == null){
                return new ArrayList<>();
            }
            // Only the preferences fallback replaces the history, leaving the saved flow as the
            // current one.
            pageStack.reset(savedModel);
            return findNativePages(pageId, new Flow(savedModel));
        }

        NativePage nativePage = pageQueue.getNativeModel();
        List<NativeStage> stages = pageQueue.getNativeStages(pageModel.getFlowName(), pageId);
        // Returns the queue's result unchanged when no native page is loaded or there are no
        // stages, which may be null.
        if (nativePage == null || stages == null || stages.isEmpty()) {
            return stages;
        }
        //check again to filter out any completed stages
        for (int i = stages.size() - 1; i >= 0; i--){
            NativeStage stage = stages.get(i);
            int maxCount = stage.getFrequencyPerFlow();
            String trackingKey = buildTrackingKey(pageModel.getFlowName(), nativePage.getId(), stage.getId(), "native");
            Integer trackedCount = trackedCounts.get(trackingKey);

            PointerIdentifier identifier = stage.getPointerIdentifier();
            if (maxCount == -1 || trackedCount == null){
                continue;
            }
            if (trackedCount >= maxCount && identifier != null &&
                    "CLICK".equals(identifier.getPointerType())){
                //remove task
                stages.remove(i);
            }
        }
        return stages;
    }

    /**
     * Returns a new list built from the first native page with a matching id, or an empty list
     * when none matches.
     */
    private List<NativeStage> findNativePages(int pageId, Flow flow) {
        List<NativePage> pages = flow.getNativePages();
        for (NativePage page : pages){
            if (page.getId() == pageId){
                return new ArrayList<>(page.getStages());
            }
        }
        return new ArrayList<>();
    }

    private List<WebStage> findWebPages(int pageId, Flow flow) {
        List<WebPage> pages = flow.getWebPages();
        for (WebPage page : pages){
            if (page.getPageId() == pageId){
                return new ArrayList<>(page.getStages());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns -1 for a stage never counted, so the >= frequency test in the show methods fails for
     * any frequency of zero or more.
     */
    private int getTrackedCount(String flowName, int pageId, Integer targetId, String type){
        String trackingKey = buildTrackingKey(flowName, pageId, targetId, type);
        Integer count = trackedCounts.get(trackingKey);
        if (count == null){
            return -1;
        }
        return count;
    }

    /**
     * Example: type "web", flow "Signup", page 12 and target 3 give "web_Signup_12_3"; a null
     * target appears as "null".
     */
    private String buildTrackingKey(String flowName, int pageId, Integer targetId, String pageType) {
        return pageType+"_"+flowName+"_"+pageId+"_"+targetId;
    }

    /**
     * The discovery controller is told the page id before anything else; an unset id only adds a
     * null-page event and does not stop the load.
     */
    public void showNativePage(String flowName, Integer pageId) {
        //reset locale on new page
        discoveryController.onDiscoveryStateChanged(pageId);

        if (Defaults.UNSET_VALUE.equals(pageId)) {
            AnalyticsSender.sendNullPageEvent(pageStack.getCurrent(), pageStack.hasMultiple());
        }

        NativePage view = Jiny.getPreferences().findNativePage(flowName, pageId);
        // Page event and stage filtering happen only when the queue accepts the new model.
        if (pageQueue.setNativeModel(view)){
            Map<String, Map<String, String>> params = buildPassiveParams(flowName, view.getName());
            AnalyticsSender.sendPageEvent(pageStack.getCurrent(),
                    pageStack.hasMultiple(), view.getId(), view.getName(), view.getType(), params);

            List<NativeStage> stages = new ArrayList<>();
            //skip stages that reached their frequency limit
            for (NativeStage stage : view.getStages()) {
                int frequency = stage.getFrequencyPerFlow();
                // Example: frequency 1 and a tracked count of 1 skip the stage; an untracked stage
                // gives -1 and is kept.
                if (frequency != -1 && getTrackedCount(flowName, pageId, stage.getId(), "native") >= frequency){
                    continue;
                }
                stages.add(stage);
            }
            pageQueue.setNativeStages(stages);
        }
    }

    /**
     * Steps run in order: swap in an error replacement, look the target up, update frequency
     * counts, request the show, then send analytics.
     */
    public void handleNativeStage(NativeStage stage) {
        Integer targetId = stage.getId();
        //hide optional view & show error stage
        if (stage.isError()) {
            // When the error stage has a replacement, the replacement is added to the queue so the
            // lookup below can find it, and it becomes the target; counting still uses the
            // original stage.
            NativeStage errorState = stage.getReplaceStage();
            if (errorState != null){
                targetId = errorState.getId();
                //process error views
                pageQueue.addNativeStage(errorState);
            }
        }

        //find a view to show
        NativeStage nextStage = pageQueue.findNativeStage(targetId);
        Flow current = pageStack.getCurrent();
        NativePage pageModel = pageQueue.getNativeModel();
        if (pageModel != null && !pageModel.isInvalidId()) {
            NativeStage previousStage = pageQueue.getCurrentNativeStage();
            // Uses reference comparison. When a different stage is handled, the previous one
            // leaves the queue once its count has reached its limit.
            if (previousStage != null && stage != previousStage) {
                int maxCount = previousStage.getFrequencyPerFlow();
                String trackingKey = buildTrackingKey(current.getFlowName(), pageModel.getId(), previousStage.getId(), "native");
                Integer trackedCount = trackedCounts.get(trackingKey);
                if (trackedCount != null && maxCount != -1 && trackedCount >= maxCount) {
                    pageQueue.removeNativeStage(previousStage);
                }
            }
            // Only limited stages are counted. Example: an absent key becomes 1, and the next call
            // makes it 2.
            if (stage.getFrequencyPerFlow() != -1) {
                String key = buildTrackingKey(current.getFlowName(), pageModel.getId(), stage.getId(), "native");
                Integer count = trackedCounts.get(key);
                if (count == null) {
                    count = 0;
                }
                trackedCounts.put(key, count + 1);
            }
        }

        // The stage is shown on screen only when Jiny.isPassive() is false. This matches the
        // "ACTIVE" state tag in buildActiveParams. The show request goes out before the null check
        // below, so it is sent even when the stage is not in the queue.
        if (!Jiny.isPassive()) {
            pageQueue.showNativeStage(targetId);
        }
        // No matching stage in the queue sends a null-stage event and skips the success handling
        // below.
        if (nextStage == null) {
            AnalyticsSender.sendNullNativeStageEvent(current, pageStack.hasMultiple(), pageModel);
            return;
        }

        // When passive, a success stage reports the stage event at most once per discovery id and
        // then resumes discovery. Otherwise, the event is sent every time and discovery is not
        // resumed. On success the flag is still set.
        if (Jiny.isPassive() && stage.isSuccess()) {
            GuideState preferences = Jiny.getPreferences();
            // The flag is keyed by the discovery trigger name, so each trigger reports its passive
            // success once.
            if (!preferences.isFlagSet(discoveryController.getTriggerName())) {
                Map<String, Map<String, String>> params = buildActiveParams(current.getFlowName(), nextStage.getName());
                AnalyticsSender.sendNativeStageEvent(current,
                        pageStack.hasMultiple(), pageModel, nextStage, params);
                preferences.setFlagSet(discoveryController.getTriggerName());
            }
            resumeDiscovery();
        } else {
            Map<String, Map<String, String>> params = buildActiveParams(current.getFlowName(), nextStage.getName());
            AnalyticsSender.sendNativeStageEvent(current,
                    pageStack.hasMultiple(), pageModel, nextStage, params);
            if (stage.isSuccess()){
                Jiny.getPreferences().setFlagSet(discoveryController.getTriggerName());
            }
        }
    }
    //endregion

//    region sequence model
    public List<WebStage> getWebStages(int flowId, int newPageId) {
        Flow pageModel = pageStack.getCurrent();
        if (pageModel == null || pageModel.getFlowId() != flowId ||
                Defaults.UNSET_VALUE.intValue() == newPageId) {
            List<Flow> pages = getStoredPages();
            for (Flow flow : pages) {
                if (flow.getFlowId() == flowId){
                    return findWebPages(newPageId, flow);
                }
            }
            Flow savedModel = Jiny.getPreferences().getFlowById(flowId);
            if (savedModel == null){
                return new ArrayList<>();
            }
            // As in the native path, only the preferences fallback resets the history to the saved
            // flow.
            pageStack.reset(savedModel);
            return findWebPages(newPageId, new Flow(savedModel));
        }

        WebPage currentPage = pageQueue.getSequenceModel();
        List<WebStage> stages = pageQueue.getWebStages(pageModel.getFlowName(), newPageId);
        if (currentPage == null || stages == null || stages.isEmpty()) {
            return stages;
        }
        //check again to filter out any completed stages
        for (int i = stages.size() - 1; i >= 0; i--){
            WebStage stage = stages.get(i);
            int maxCount = stage.getFrequencyPerFlow();
            String trackingKey = buildTrackingKey(pageModel.getFlowName(), currentPage.getPageId(), stage.getStageId(), "web");
            Integer trackedCount = trackedCounts.get(trackingKey);

            Pointer identifier = stage.getPointerIdentifier();
            if (maxCount == -1 || trackedCount == null){
                continue;
            }
            if (trackedCount >= maxCount && identifier != null &&
                    "CLICK".equals(identifier.getPointerType())){
                //remove task
                stages.remove(i);
            }
        }
        return stages;
    }

    /**
     * Mirrors showNativePage for web pages; unset ids still load after the null-page event.
     */
    public void showWebPage(String flowName, Integer pageId) {
        //reset locale on new page
        discoveryController.onDiscoveryStateChanged(pageId);

        if (Defaults.UNSET_VALUE.equals(pageId)) {
            AnalyticsSender.sendNullPageEvent(pageStack.getCurrent(), pageStack.hasMultiple());
        }

        WebPage view = Jiny.getPreferences().findWebPage(flowName, pageId);
        if (pageQueue.setSequenceModel(view)){
            Map<String, Map<String, String>> params = buildPassiveParams(flowName, view.getPageName());
            AnalyticsSender.sendPageEvent(pageStack.getCurrent(),
                    pageStack.hasMultiple(), view.getPageId(), view.getPageName(), view.getPageType(), params);

            List<WebStage> stages = new ArrayList<>();
            //skip stages that reached their frequency limit
            for (WebStage stage : view.getStages()) {
                int frequency = stage.getFrequencyPerFlow();
                // Example: frequency 3 with tracked count 3 skips the stage, and -1 always keeps
                // it.
                if (frequency != -1 && getTrackedCount(flowName, pageId, stage.getStageId(), "web") >= frequency){
                    continue;
                }
                stages.add(stage);
            }
            pageQueue.setWebStages(stages);
        }
    }

    /**
     * Same order as handleNativeStage, with web stage ids and "web" tracking keys.
     */
    public void handleWebStage(WebStage stage) {
        Integer targetId = stage.getStageId();
        //hide optional view & show error stage
        if (stage.isError()) {
            // An error stage with a replacement redirects the show and lookup to the replacement's
            // id.
            WebStage errorState = stage.getReplaceStage();
            if (errorState != null){
                targetId = errorState.getStageId();
                //process error views
                pageQueue.addWebStage(errorState);
            }
        }

        //find a view to show
        WebStage nextStage = pageQueue.findWebStage(targetId);
        WebPage webPage = pageQueue.getSequenceModel();
        Flow current = pageStack.getCurrent();
        if (webPage != null && !webPage.isPageIdUnset()) {
            WebStage previousStage = pageQueue.getCurrentWebStage();
            // The previous stage is removed only when it differs from this one and its limited
            // count is used up.
            if (previousStage != null && stage != previousStage) {
                int maxCount = previousStage.getFrequencyPerFlow();
                String trackingKey = buildTrackingKey(current.getFlowName(), webPage.getPageId(), previousStage.getStageId(), "web");
                Integer trackedCount = trackedCounts.get(trackingKey);
                if (trackedCount != null && maxCount != -1 && trackedCount >= maxCount) {
                    pageQueue.removeWebStage(previousStage);
                }
            }
            // Increments the count of the handled stage, not of the error replacement.
            if (stage.getFrequencyPerFlow() != -1) {
                String key = buildTrackingKey(current.getFlowName(), webPage.getPageId(), stage.getStageId(), "web");
                Integer count = trackedCounts.get(key);
                if (count == null) {
                    count = 0;
                }
                trackedCounts.put(key, count + 1);
            }
        }

        // The show request is sent only when not passive and goes out before the null check, as in
        // the native path.
        if (!Jiny.isPassive()) {
            pageQueue.showWebStage(targetId);
        }
        if (nextStage == null) {
            AnalyticsSender.sendNullWebStageEvent(current, pageStack.hasMultiple(), webPage);
            return;
        }

        // Passive success sends the stage event once per trigger name and always resumes
        // discovery; otherwise the event is sent each time and a success only sets the flag.
        if (Jiny.isPassive() && stage.isSuccess()) {
            GuideState preferences = Jiny.getPreferences();
            if (!preferences.isFlagSet(discoveryController.getTriggerName())) {
                Map<String, Map<String, String>> params = buildActiveParams(current.getFlowName(), nextStage.getStageName());
                AnalyticsSender.sendWebStageEvent(current,
                        pageStack.hasMultiple(), webPage, nextStage, params);
                preferences.setFlagSet(discoveryController.getTriggerName());
            }
            resumeDiscovery();
        } else {
            Map<String, Map<String, String>> params = buildActiveParams(current.getFlowName(), nextStage.getStageName());
            AnalyticsSender.sendWebStageEvent(current,
                    pageStack.hasMultiple(), webPage, nextStage, params);
            if (stage.isSuccess()){
                Jiny.getPreferences().setFlagSet(discoveryController.getTriggerName());
            }
        }
    }

    /**
     * Picks the alternate instruction event name only when the callbacks feature option is set and
     * stealth mode is on. Returns the map produced by send(), which callers pass to
     * AnalyticsSender.
     */
    private Map<String, Map<String, String>> buildActiveParams(String flowName, String instructionText) {
        String event = EventNames.instructionEvent;

        GuideState preferences = Jiny.getPreferences();
        if (preferences.hasFeatureOption("callbacks", "google_analytics_gtm")
        && preferences.isStealthMode()){
            event = EventNames.nonJinyInstructionEvent;
        }

        EventNames.EventBuilder builder = EventNames.newEventBuilder()
                .setEventName(event)
                .putParam(EventNames.flowName, flowName)
                .putParam(EventNames.lang, preferences.getSelectedLocale())
                .putParam(EventNames.instruction, instructionText)
                .putParams(EventNames.getCommonParams());
        // The state tag follows Jiny.isPassive(): "ACTIVE" when it is false, "PASSIVE" when it is
        // true.
        if (!Jiny.isPassive()){
            builder.putParam(EventNames.state, "ACTIVE");
        } else {
            builder.putParam(EventNames.state, "PASSIVE");
        }
        return builder.send();
    }

    /**
     * Same event-name switch and state tag rule as buildActiveParams, but for page events with the
     * page name instead of the instruction text.
     */
    private Map<String, Map<String, String>> buildPassiveParams(String flowName, String pageName) {
        String event = EventNames.jinyPageEvent;

        GuideState preferences = Jiny.getPreferences();
        if (preferences.hasFeatureOption("callbacks", "google_analytics_gtm")
        && preferences.isStealthMode()){
            event = EventNames.nonJinyPageEvent;
        }

        EventNames.EventBuilder builder = EventNames.newEventBuilder()
                .setEventName(event)
                .putParam(EventNames.flowName, flowName)
                .putParam(EventNames.pageName, pageName)
                .putParam(EventNames.lang, Jiny.getPreferences().getSelectedLocale())
                .putParams(EventNames.getCommonParams());
        if (!Jiny.isPassive()){
            builder.putParam(EventNames.state, "ACTIVE");
        } else {
            builder.putParam(EventNames.state, "PASSIVE");
        }
        return builder.send();
    }
//    endregion

//    region discovery
    public void applyTrigger(Trigger trigger, boolean active) {
        discoveryController.showDiscovery(trigger, active);
    }

    public void onTargetChanged(Rect targetRect, View toScroll, View container, boolean acquireFocus) {
        // The pointer is never moved in stealth mode or while the icon is hidden.
        if (Jiny.getPreferences().isStealthMode() || GuideState.iconHidden) {
            //hiding cursor in stealth mode
            return;
        }
        // The pointer controller owned by the stage queue moves to the new target rectangle.
        pageQueue.getPointerController()
                .updatePosition(targetRect, toScroll, container, acquireFocus);
    }

    /**
     * Overload that draws an arrow using a bounding rectangle and explicit scroll offsets; it is
     * skipped under the same stealth and hidden-icon condition.
     */
    public void onTargetChanged(Rect targetRect, Rect maxRect, int target_scroll_x, int target_scroll_y,
                                View container, View event_view, boolean does_target_take_focus) {
        if (Jiny.getPreferences().isStealthMode() || GuideState.iconHidden) {
            //hiding cursor in stealth mode
            return;
        }
        pageQueue.getPointerController()
                .showArrow(targetRect, maxRect, target_scroll_x, target_scroll_y,
                container, event_view, does_target_take_focus);
    }

    @Override
    public void onRequestHide() {
        // A hide request from the pointer controller closes the discovery view.
        discoveryController.closeDiscovery();
    }

    public void attachLayoutListener(){
        if (Jiny.getPreferences().isStealthMode() || GuideState.iconHidden) {
            //hiding cursor in stealth mode
            return;
        }
        // With no content view on the current activity, no listener is attached.
        Activity activity = Jiny.getCurrentActivity();
        View layout = AppUtils.getContentView(activity);
        if (null == layout) return;
        // The same listener instance is added here and removed in detachLayoutListener. Both steps
        // are skipped under the same stealth and hidden-icon condition.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Called on every layout pass but forwards only changes. The flag is set before reporting
     * visible and cleared after reporting hidden, so each change is reported once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!layoutVisible && AppUtils.isBottomBarVisible()) {
                        layoutVisible = true;
                        updateLayoutVisible(true);
                    }
                    if (layoutVisible && !AppUtils.isBottomBarVisible()) {
                        updateLayoutVisible(false);
                        layoutVisible = false;
                    }
                }
            };

    public void detachLayoutListener(){
        // Runs whatever the stealth state; the listener removal and pointer cleanup after it are
        // skipped in stealth mode or while the icon is hidden.
        discoveryController.onResumeDiscovery();
        if (Jiny.getPreferences().isStealthMode() || GuideState.iconHidden) {
            //hiding cursor in stealth mode
            return;
        }
        //remove listener
        Activity activity = Jiny.getCurrentActivity();
        View layout = AppUtils.getContentView(activity);
        // A missing content view skips the removal, but the pointer is still hidden and reset.
        if (null != layout) layout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

        PointerController controller = pageQueue.getPointerController();
        controller.hidePointer();
        controller.resetRect();
    }

    public void pauseDiscovery(){
        // Hides discovery and clears the pointer without touching the flow history or counts.
        discoveryController.hideDiscovery();

        PointerController controller = pageQueue.getPointerController();
        controller.hidePointer();
        controller.resetRect();
    }

    public void resetDiscovery() {
        // Does nothing when discovery is already active; otherwise it clears history, queued
        // stages and counts.
        if (discoveryActive) {
            return;
        }
        discoveryActive = true;
        discoveryController.showLayoutState();
        pageStack.clear();
        pageQueue.reset();
        trackedCounts.clear();
    }

    public void updateDiscoveryFor(boolean flowMatch, Trigger trigger, Integer pageId, String flowName) {
        // The pointer is cleared when the flow does not match. Tracking runs only when both the
        // page id and the flow name are present, and both native and web tracking are tried with
        // the same id.
        discoveryController.updateDiscovery(flowMatch, trigger);
        if (!flowMatch){
            PointerController controller = pageQueue.getPointerController();
            controller.hidePointer();
            controller.resetRect();
        }
        if (pageId == null || flowName == null){
            return;
        }
        trackNativeEvent(flowName, pageId);
        trackWebEvent(flowName, pageId);

    }

    private void trackNativeEvent(String flowName, Integer id) {
        // Works only while discovery is active and the id is set; unknown pages are ignored.
        if (!discoveryActive ||
                Defaults.UNSET_VALUE.equals(id)) {
            return;
        }
        GuideState preferences = Jiny.getPreferences();
        Flow model = preferences.getFlowByName(flowName);
        NativePage pageModel = preferences.findNativePage(flowName, id);
        if (pageModel == null){
            return;
        }
        // A page without a success stage only sends a plain page event.
        if (!pageModel.hasSuccessStage()) {
            //no success flag available
            Map<String, Map<String, String>> params = buildPassiveParams(flowName, pageModel.getName());
            AnalyticsSender.sendPageEvent(model, pageStack.hasMultiple(),
                    pageModel.getId(),
                    pageModel.getName(), pageModel.getType(), params);
            return;
        }

        //page has a success state
        if (!preferences.isFlagSet(discoveryController.getTriggerName())){
            Map<String, Map<String, String>> params = buildPassiveParams(flowName, pageModel.getName());
            AnalyticsSender.sendSuccessPageEvent(model,
                    pageModel.getId(),
                    pageModel.getName(),
                    "SUCCESS_NATIVE_PAGE", pageStack.hasMultiple(), params);

            NativeStage stage = pageModel.findSuccessStage();
            if (stage != null) {
                AnalyticsSender.sendNativeStageEvent(pageStack.getCurrent(),
                        stage.isBranch(), pageModel ,stage, params);
            }
        }
        if (Jiny.isPassive()){
            //mark check as complete
            preferences.setFlagSet(discoveryController.getTriggerName());
        }
        resumeDiscovery();
    }

    /**
     * Same entry checks as trackNativeEvent.
     */
    private void trackWebEvent(String flowName, Integer id) {
        if (!discoveryActive ||
                Defaults.UNSET_VALUE.equals(id)) {
            return;
        }
        GuideState preferences = Jiny.getPreferences();
        Flow model = preferences.getFlowByName(flowName);
        WebPage pageModel = preferences.findWebPage(flowName, id);
        if (pageModel == null){
            return;
        }
        if (!pageModel.isSuccessStage()) {
            //no success flag available
            Map<String, Map<String, String>> params = buildPassiveParams(flowName, pageModel.getPageName());
            AnalyticsSender.sendPageEvent(model, pageStack.hasMultiple(),
                    pageModel.getPageId(),
                    pageModel.getPageName(), pageModel.getPageType(), params);
            return;
        }

        //page has a success state
        if (preferences.isFlagSet(discoveryController.getTriggerName())){
            // task is set to done - accepted or not
            resumeDiscovery();
            return;
        }
        Map<String, Map<String, String>> params = buildPassiveParams(flowName, pageModel.getPageName());
        AnalyticsSender.sendSuccessPageEvent(model,
                pageModel.getPageId(),
                pageModel.getPageName(),
                "SUCCESS_WEB_PAGE", pageStack.hasMultiple(), params);

        // The flag is set before the stage event goes out, and only in passive mode.
        if (Jiny.isPassive()){
            //mark check as complete
            preferences.setFlagSet(discoveryController.getTriggerName());
        }
        WebStage stage = pageModel.findSuccessStage();
        if (stage != null) {
            AnalyticsSender.sendWebStageEvent(pageStack.getCurrent(),
                    stage.isBranch(), pageModel ,stage, params);
        }
        resumeDiscovery();
    }

    public void clearDiscovery() {
        // Stops trackers and clears queued views but keeps counts and history, unlike
        // onStepChanged.
        Jiny.getTracker().stopAll();
        //remove all views
        pageQueue.reset();
    }

    public void dismissDiscovery() {
        discoveryController.dismissDiscovery();
    }

    public void positionTutorial(Rect targetRect, View event_view, boolean does_target_take_focus) {
        discoveryController.applyTutorialPosition(targetRect, event_view, does_target_take_focus);
    }

    public void updateDiscovery(boolean mismatch, Trigger trigger) {
        // Clears the pointer when the argument is false, as updateDiscoveryFor does, but does no
        // page tracking.
        discoveryController.updateDiscovery(mismatch, trigger);
        if (!mismatch){
            //cleanup pointer
            PointerController controller = pageQueue.getPointerController();
            controller.hidePointer();
            controller.resetRect();
        }
    }

    public boolean isDiscoveryRunning() {
        // Guards against a null controller and reports true only while discovery is dismissible.
        return discoveryController != null && discoveryController.isDismissible();
    }

    @Override
    public void onPointerClicked() {
        // A native page and stage are checked first; the web page and stage are used only when the
        // native ones are missing or invalid, and if neither is valid nothing is sent.
        Flow pageModel = pageStack.getCurrent();
        boolean pageNavigated = pageStack.hasMultiple();

        //track click
        NativePage nativePage = pageQueue.getNativeModel();
        NativeStage currentStage = pageQueue.getCurrentNativeStage();
        if (nativePage != null && !nativePage.isInvalidId() &&
                currentStage != null && !currentStage.isInvalidId()){
            // The pointer type stays null when the stage has no identifier.
            PointerIdentifier identifier = currentStage.getPointerIdentifier();
            String pointerType = null;
            if (identifier != null){
                pointerType = identifier.getPointerType();
            }

            AnalyticsSender.sendStageEvent(pageModel,
                    pageNavigated,
                    nativePage.getId(),
                    nativePage.getName(), nativePage.getType(), currentStage.getSoundName(),
                    currentStage.getId(), currentStage.getName(), currentStage.getType(),
                    currentStage.isSuccess(), pointerType);
        } else {
            WebPage cachedPage = pageQueue.getSequenceModel();
            WebStage sequenceStage = pageQueue.getCurrentWebStage();
            if (cachedPage != null && !cachedPage.isPageIdUnset() &&
                    sequenceStage != null && !sequenceStage.isUnassigned()){
                Pointer identifier = sequenceStage.getPointerIdentifier();
                String pointerType = null;
                if (identifier != null){
                    pointerType = identifier.getPointerType();
                }

                AnalyticsSender.sendStageEvent(pageModel,
                        pageNavigated,
                        cachedPage.getPageId(),
                        cachedPage.getPageName(), cachedPage.getPageType(),
                        sequenceStage.getSoundName(),
                        sequenceStage.getStageId(), sequenceStage.getStageName(), sequenceStage.getStageType(),
                        sequenceStage.isSuccess(), pointerType);
                return;
            }
        }
    }

    public void updateLayoutVisible(boolean visible) {
        // Passes visibility straight to the discovery controller; globalLayoutListener calls it on
        // bottom-bar changes.
        discoveryController.setLayoutVisible(visible);
    }

    public void setLayoutVisible(boolean visible) {
        // Visible first resets discovery (a no-op when it is already active). Discovery is hidden
        // either way, and the controller is null-checked here before its reset.
        if (visible) {
            resetDiscovery();
        }
        discoveryController.hideDiscovery();
        PointerController controller = pageQueue.getPointerController();
        if (controller != null){
            controller.reset();
        }
    }

    /*
    * Helper method to track click an icon
    * */
    public void showDiscoveryEvents(){
        // Sends the stop event through the mute-button click sender; the flow name is added only
        // when a current flow exists.
        EventNames.EventBuilder builder = EventNames.newEventBuilder()
                .setEventName(EventNames.stopEvent)
                .putParam(EventNames.lang, Jiny.getPreferences().getSelectedLocale())
                .putParams(EventNames.getCommonParams());
        Flow current = pageStack.getCurrent();
        if (current != null){
            builder.putParam(EventNames.flowName, current.getFlowName());
        }

        AnalyticsSender.sendMuteButtonClickEvent(builder.send());
    }

    public void setLayoutState(boolean isTablet, int height) {
        discoveryController.setLayoutState(isTablet, height);
    }

    public void finishDiscovery() {
        // Clears the discovery controller's shown flags and nothing else.
        discoveryController.clearShownFlags();
    }
//    endregion
}
