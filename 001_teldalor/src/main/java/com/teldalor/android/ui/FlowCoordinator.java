/*
 * Coordinates a guided flow's lifecycle between the discovery presenter, a stack of flows in
 * progress and the stage navigator. Starting a flow clears the per-flow stage counters, marks the
 * coordinator busy and pushes the flow onto the trigger stack. loadNativeFlow and loadWebFlow then
 * hand the navigator a page's stages, filtered by how often each stage was already completed. When
 * a stage finishes, onNativeStageDone or onWebStageDone pops the stack, bumps that stage's counter
 * and sends analytics. A success stage while the SDK core is active marks the trigger dismissed
 * and returns to idle. The idle flag and stageCounters are shared by all these paths, and
 * onFlowCleared and resetState reset both.
 */
package com.teldalor.android.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.teldalor.android.Constants;
import com.teldalor.android.JinyEvents;
import com.teldalor.android.SdkCore;
import com.teldalor.android.analytics.AnalyticsEvents;
import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.Pointer;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.Stage;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.ui.discovery.DiscoveryListener;
import com.teldalor.android.ui.discovery.DiscoveryPresenter;
import com.teldalor.android.util.DisplayUtils;
import com.teldalor.android.accessibility.PointerClickUtils.PointerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCoordinator
        implements PointerClickListener, StageListener, DiscoveryListener, NativeNavigator.NavigatorCallback {

    private final DiscoveryPresenter discoveryController;
    private FlowHost host;
    private Handler mainHandler;

    private final StageNavigator stageNavigator;
    /**
     * Flows in progress: the current flow is read from this stack and then popped each time a
     * stage finishes or a navigation action arrives.
     */
    private TriggerStack triggerStack;

    /**
     * True while no flow is running. startTrigger clears it, and resumeFlow, onFlowCleared and
     * resetState set it again. isReady exposes it, and both maybeFinish methods act only while it
     * is set.
     */
    private boolean idle = true;
    /**
     * Completion counts per stage for the current flow, keyed by buildCounterKey. A missing key
     * reads as -1 in getCounter, and every path that starts or tears down a flow clears the map.
     */
    private Map<String, Integer> stageCounters = new HashMap<>();

    /**
     * Last keyboard state seen by layoutListener, so discovery is toggled only when the state
     * changes rather than on every layout pass.
     */
    private boolean wasVisible = false;

    /**
     * Passes this object as every listener the presenter and navigator take, so their callbacks
     * all come back here. The handler is bound to the main looper so resetState can post UI work
     * to it.
     */
    public FlowCoordinator(FlowHost host) {
        this.discoveryController = new DiscoveryPresenter(this, this);
        triggerStack = new TriggerStack();
        mainHandler = new Handler(Looper.getMainLooper());
        this.stageNavigator = new com.teldalor.android.ui.StageNavigator(this, this, this);
        this.host = host;
    }

    @Override
    public void onDiscoveryTapped() {
        Flow currentTrigger = triggerStack.current();
        String triggerId = null;
        if (currentTrigger != null) {
            triggerId = currentTrigger.getFlowName();
        }
        WebPage currentFlowModel = stageNavigator.getFlowModel();
        Page currentNativeFlow = stageNavigator.getNativeFlow();
        discoveryController.updateDiscovery(idle, triggerId, currentFlowModel, currentNativeFlow);
    }

    @Override
    public void startTrigger(Flow trigger) {
        stageCounters.clear();
        host.onFlowStart();
        ConfigStore configStore = ConfigStore.getInstance();
        if (configStore.isLoaded()) {
            configStore.load();
        }

        idle = false;
        stageNavigator.clearSelection();
        triggerStack.push(trigger);

        if (discoveryController.hasTrigger()) {
            AnalyticsEvents.sendOptionSelectionEvent2(trigger);
        }

        SdkCore.getInstance().getWebBridge().stop();

        JinyEvents.newEvent()
                .setEventName(JinyEvents.flowUsedEvent)
                .addProperty(JinyEvents.flowUsed, trigger.getFlowName())
                .addProperty(JinyEvents.optIn, JinyEvents.trueValue)
                .addProperty(JinyEvents.lang, FlowConfigManager.getInstance().getSelectedLanguage())
                .send();
    }

    /**
     * Swaps the current flow for newTrigger after dropping the navigator's selection. Unlike
     * startTrigger, it leaves idle and the stage counters untouched.
     */
    public void restartWith(Flow newTrigger) {
        stageNavigator.clearSelection();
        triggerStack.replaceTrigger(newTrigger);
    }

    /**
     * Ends the flow on the discovery side and returns to idle. Unlike onFlowCleared, it leaves the
     * trigger stack, the navigator selection and the stage counters as they are.
     */
    public void resumeFlow() {
        discoveryController.onTriggerDismissed();
        host.onFlowCleared();
        idle = true;
    }

    @Override
    public void onFlowCleared() {
        discoveryController.onTriggerSnoozed();
        if (!discoveryController.hasTrigger()) {
            FlowConfigManager.getInstance().setLanguageCode(null);
        }
        host.onFlowCleared();
        triggerStack.reset();
        stageNavigator.clearSelection();
        stageCounters.clear();
        idle = true;
    }

    @Override
    public void onNavigationAction() {
        Flow activeTrigger = triggerStack.current();
        triggerStack.pop();
        Page currentPage = stageNavigator.getNativeFlow();
        Stage currentStage = stageNavigator.getCurrentNativeStage();
        boolean isNativePage = currentPage != null && !currentPage.isNew() && currentStage != null && !currentStage.isPlaceholder();
        if (isNativePage) {
            PointerIdentifier pointerIdentifier = currentStage.getPointerIdentifier();
            String pointerType = null;
            if (pointerIdentifier != null) {
                pointerType = pointerIdentifier.getPointerType();
            }
            AnalyticsEvents.sendStageEvent2(activeTrigger, currentPage.getPageName(), currentStage.getStageId(), currentStage.getStageName());
        } else {
            WebPage webPage = stageNavigator.getFlowModel();
            WebStage webStage = stageNavigator.getCurrentWebStage();
            boolean isWebPage = webPage != null && !webPage.isPlaceholder() && webStage != null && !webStage.isPlaceholder();
            if (isWebPage) {
                Pointer pointerData = webStage.getPointer();
                String pointerType = null;
                if (pointerData != null) {
                    pointerType = pointerData.getPointerType();
                }
                AnalyticsEvents.sendStageEvent2(activeTrigger, webPage.getPageName(), webStage.getStageId(), webStage.getStageName());
            }
        }
    }

    public boolean hasDiscovery() {
        return discoveryController != null && discoveryController.hasTrigger();
    }

    public void destroyDiscovery() {
        if (discoveryController != null) {
            discoveryController.clearShownFlags();
        }
    }

    public ArrayList<Flow> getStageStack() {
        return triggerStack.getStack();
    }

    public boolean isReady() {
        return idle;
    }

    public void addFlows(ArrayList<Flow> trigger) {
        triggerStack.setTriggers(trigger);
    }

    /**
     * Resolves stages in three steps. First, if flowId is the current flow and stageId is a real
     * id, the navigator loads them. Next, the first stack entry with that flow id is searched.
     * Last, the flow is looked up in the config, pushed and searched. An unknown flow yields an
     * empty list, and stageId is matched against page ids.
     */
    public List<Stage> getNativeStagesFor(int flowId, int stageId) {
        Flow activeTrigger = triggerStack.current();
        
        if (activeTrigger != null && activeTrigger.getFlowId() == flowId && Constants.NO_ID.intValue() != stageId) {
            return stageNavigator.loadNativeStages(activeTrigger.getFlowName(), stageId);
        }
        
        for (Flow flow : getStageStack()) {
            if (flow.getFlowId() == flowId) {
                return findNativeStages(stageId, flow);
            }
        }
        
        Flow nextTrigger = FlowConfigManager.getInstance().findStepById(flowId);
        if (nextTrigger == null) {
            return new ArrayList<>();
        }
        
        // Pushing the looked-up flow lets later calls find it in the stack; the page search then
        // runs on a new Flow built from it.
        triggerStack.push(nextTrigger);
        Flow newFlow = new Flow(nextTrigger);
        return findNativeStages(stageId, newFlow);
    }

    /**
     * Returns a new list holding the matching page's stages, so callers can change the list
     * without altering the page. It is empty when no page id matches.
     */
    private List<Stage> findNativeStages(int stageId, Flow flow) {
        for (Page nativePage : flow.getNativePages()) {
            if (nativePage.getPageId() == stageId) {
                return new ArrayList<>(nativePage.getStages());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Same three-step lookup as getNativeStagesFor, over web pages and the navigator's web stage
     * list.
     */
    public List<WebStage> getWebStagesFor(int flowId, int stageId) {
        Flow activeTrigger = triggerStack.current();
        
        if (activeTrigger != null && activeTrigger.getFlowId() == flowId && Constants.NO_ID.intValue() != stageId) {
            return stageNavigator.loadWebStages(activeTrigger.getFlowName(), stageId);
        }
        
        for (Flow flow : getStageStack()) {
            if (flow.getFlowId() == flowId) {
                return findWebStages(stageId, flow);
            }
        }
        
        Flow nextTrigger = FlowConfigManager.getInstance().findStepById(flowId);
        if (nextTrigger == null) {
            return new ArrayList<>();
        }
        
        triggerStack.push(nextTrigger);
        Flow newFlow = new Flow(nextTrigger);
        return findWebStages(stageId, newFlow);
    }

    private List<WebStage> findWebStages(int stageId, Flow flow) {
        for (WebPage webPage : flow.getWebPages()) {
            if (webPage.getPageId() == stageId) {
                return new ArrayList<>(webPage.getStages());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Yields -1 for a stage never counted, which is below any frequency of zero or more.
     */
    private int getCounter(String flowId, int pageId, Integer stageId, String platform) {
        Integer counter = stageCounters.get(buildCounterKey(flowId, pageId, stageId, platform));
        return counter == null ? -1 : counter.intValue();
    }

    /**
     * Example: platform "native", flow "f", page 3 and stage 7 give the key "native_f_3_7". The
     * platform part keeps a native and a web stage with equal ids apart.
     */
    private String buildCounterKey(String flowId, int pageId, Integer stageId, String platform) {
        return platform + "_" + flowId + "_" + pageId + "_" + stageId;
    }

    public void applyFlowState(Trigger trigger, boolean hasFlow) {
        discoveryController.setTriggerState(trigger, hasFlow);
    }

    /**
     * The presenter's selection is updated first. Stages are installed only when the navigator
     * accepts the page as a new one, and it rejects the same page id or a success stage still
     * selected.
     */
    public void loadNativeFlow(String flowId, Integer stageId) {
        discoveryController.selectStage(stageId);
        Page page = FlowConfigManager.getInstance().findNativeElement(flowId, stageId);
        if (stageNavigator.updateNativeFlow(page)) {
            List<Stage> filteredStages = new ArrayList<>();
            // Skip stages that were already shown as often as their per-flow frequency allows
            for (Stage stage : page.getStages()) {
                int frequency = stage.getFrequencyPerFlow();
                // A frequency of -1 means unlimited. With a frequency of 2, a stage never
                // completed reads -1 and is kept, after one completion it reads 1 and is kept, and
                // after two it reads 2 and is dropped.
                boolean frequencyAllowed = frequency == -1 || getCounter(flowId, stageId, stage.getStageId(), "native") < frequency;
                if (frequencyAllowed) {
                    filteredStages.add(stage);
                }
            }
            stageNavigator.setNativeStages(filteredStages);
        }
    }

    /**
     * Acts only while idle and with a real page id. If the stack's page for this flow has a
     * success stage, the trigger is marked dismissed (only while the SDK core is active) and
     * resumeFlow runs.
     */
    private void maybeFinishNative(String flowName, Integer stageId) {
        if (!idle || Constants.NO_ID.equals(stageId)) return;
        Page currentPage = triggerStack.findPage(flowName, stageId);
        if (currentPage != null && currentPage.isHasSuccessStage()) {
            if (SdkCore.isActive()) {
                FlowConfigManager.getInstance().markDismissed(discoveryController.currentTriggerId());
            }
            resumeFlow();
        }
    }

    private void maybeFinishWeb(String flowName, Integer stageId) {
        if (!idle || Constants.NO_ID.equals(stageId)) return;
        WebPage webFlow = triggerStack.findFlow(flowName, stageId);
        if (webFlow != null && webFlow.isSuccessful()) {
            if (SdkCore.isActive()) {
                FlowConfigManager.getInstance().markDismissed(discoveryController.currentTriggerId());
            }
            resumeFlow();
        }
    }

    /**
     * An error stage with a replacement puts the replacement first in the navigator's list, and
     * the method continues with the replacement's id. The counter rises only for a real page and a
     * stage with a frequency limit. Outside active SDK mode the navigator moves to the resolved
     * id. An id not found in the list only sends a null-stage event.
     */
    public void onNativeStageDone(Stage nativeStage) {
        Integer stageId = nativeStage.getStageId();
        
        if (nativeStage.isError()) {
            Stage replaceStage = nativeStage.getReplaceStage();
            if (replaceStage != null) {
                stageId = replaceStage.getStageId();
                stageNavigator.addNativeStage(replaceStage);
            }
        }

        Stage resolvedStage = stageNavigator.findNativeStage(stageId);
        Flow activeTrigger = triggerStack.current();
        // The flow is read before popping so the counter key and events name the flow the stage
        // belonged to.
        triggerStack.pop();
        Page currentPage = stageNavigator.getNativeFlow();
        
        boolean isValidPage = currentPage != null && !currentPage.isNew() && nativeStage.getFrequencyPerFlow() != -1;
        if (isValidPage) {
            // The key uses the original stage's id, not the replacement's, matching the id
            // loadNativeFlow checks for that stage.
            String key = buildCounterKey(activeTrigger.getFlowName(), currentPage.getPageId(), nativeStage.getStageId(), "native");
            Integer count = stageCounters.get(key);
            if (count == null) count = 0;
            count = count + 1;
            stageCounters.put(key, count);
        }

        if (!SdkCore.isActive()) {
            // This runs before the null check, so an unknown id still clears the navigator's
            // pointer and navigation.
            stageNavigator.selectNativeStage(stageId);
        }

        if (resolvedStage == null) {
            AnalyticsEvents.sendNullNativeStageEvent(activeTrigger, currentPage);
            return;
        }

        // A success stage in active mode returns to idle before the stage events below are sent.
        if (nativeStage.isSuccess() && SdkCore.isActive()) {
            FlowConfigManager.getInstance().markDismissed(discoveryController.currentTriggerId());
            resumeFlow();
        }

        AnalyticsEvents.sendNativeStageEvent(activeTrigger, currentPage, resolvedStage);
        sendStageEvent(activeTrigger.getFlowName(), resolvedStage.getStageName(), nativeStage.isSuccess());
    }

    /**
     * Web counterpart of loadNativeFlow; its counters use the "web" platform part of the key.
     */
    public void loadWebFlow(String pageName, Integer stageId) {
        discoveryController.selectStage(stageId);
        WebPage webPage = FlowConfigManager.getInstance().findElement(pageName, stageId);
        if (stageNavigator.updateFlow(webPage)) {
            List<WebStage> filteredStages = new ArrayList<>();
            for (WebStage stage : webPage.getStages()) {
                int frequency = stage.getFrequencyPerFlow();
                boolean frequencyAllowed = frequency == -1 || getCounter(pageName, stageId, stage.getStageId(), "web") < frequency;
                if (frequencyAllowed) {
                    filteredStages.add(stage);
                }
            }
            stageNavigator.setWebStages(filteredStages);
        }
    }

    /**
     * Web counterpart of onNativeStageDone, except that the success check and the stage event use
     * the resolved stage. With a replacement, the replacement's success state decides completion.
     */
    public void onWebStageDone(WebStage webStage) {
        Integer stageId = webStage.getStageId();
        
        if (webStage.isError()) {
            WebStage replaceStage = webStage.getReplaceStage();
            if (replaceStage != null) {
                stageId = replaceStage.getStageId();
                stageNavigator.addWebStage(replaceStage);
            }
        }

        WebStage resolvedStage = stageNavigator.findWebStage(stageId);
        WebPage currentPage = stageNavigator.getFlowModel();
        Flow activeTrigger = triggerStack.current();
        triggerStack.pop();
        
        boolean isValidPage = currentPage != null && !currentPage.isPlaceholder() && webStage.getFrequencyPerFlow() != -1;
        if (isValidPage) {
            String key = buildCounterKey(activeTrigger.getFlowName(), currentPage.getPageId(), webStage.getStageId(), "web");
            Integer count = stageCounters.get(key);
            if (count == null) count = 0;
            count = count + 1;
            stageCounters.put(key, count);
        }

        if (!SdkCore.isActive()) {
            stageNavigator.selectWebStage(stageId);
        }

        if (resolvedStage == null) {
            AnalyticsEvents.sendNullWebStageEvent(activeTrigger, currentPage);
            return;
        }

        if (resolvedStage.isSuccess() && SdkCore.isActive()) {
            FlowConfigManager.getInstance().markDismissed(discoveryController.currentTriggerId());
            resumeFlow();
        }

        AnalyticsEvents.sendWebStageEvent(activeTrigger, currentPage, resolvedStage);
        sendStageEvent(activeTrigger.getFlowName(), resolvedStage.getStageName(), resolvedStage.isSuccess());
    }

    /**
     * Builds the instruction event. The completion flag is added only for a completed stage, and
     * opt-in is true only when the SDK core is not active.
     */
    private void sendStageEvent(String tutorialName, String stageName, boolean completed) {
        JinyEvents.EventBuilder event = JinyEvents.newEvent()
                .setEventName(JinyEvents.instructionEvent)
                .addProperty(JinyEvents.flowUsed, tutorialName)
                .addProperty(JinyEvents.lang, FlowConfigManager.getInstance().getSelectedLanguage())
                .addProperty(JinyEvents.instruction, stageName);
        if (completed) {
            event.addProperty(JinyEvents.isFlowCompleted, JinyEvents.trueValue);
        }
        if (!SdkCore.isActive()) {
            event.addProperty(JinyEvents.optIn, JinyEvents.trueValue);
        } else {
            event.addProperty(JinyEvents.optIn, JinyEvents.falseValue);
        }
        event.send();
    }

    public void onRectChanged(Rect rect, View host, boolean isVisible) {
        discoveryController.onRectChanged(rect, host, isVisible);
    }

    /**
     * Pointer and highlight drawing is skipped in stealth and debug modes, the same condition the
     * layout listener methods check.
     */
    public void showPointerAt(Rect targetRect, View hostView, View parentView, boolean isNativeStage) {
        boolean shouldShow = !FlowConfigManager.getInstance().isStealthMode() && !FlowConfigManager.debugEnabled;
        if (shouldShow) {
            stageNavigator.getNativeNavigator().showPointerAt(targetRect, hostView, parentView, isNativeStage);
        }
    }

    public void updateHighlight(Rect currentRect, Rect targetRect, int adjustMargin, int radius, View customHighlight, View parentView, boolean isFrame) {
        boolean shouldUpdate = !FlowConfigManager.getInstance().isStealthMode() && !FlowConfigManager.debugEnabled;
        if (shouldUpdate) {
            stageNavigator.getNativeNavigator().updateHighlight(currentRect, targetRect, adjustMargin, radius, customHighlight, parentView, isFrame);
        }
    }

    /**
     * Fires on every layout pass of the root view. wasVisible turns this into edge detection, so
     * setDiscoveryVisible runs once with true when the keyboard appears and once with false when
     * it goes.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    boolean keyboardVisible = DisplayUtils.isKeyboardVisible();
                    if (!wasVisible && keyboardVisible) {
                        wasVisible = true;
                        setDiscoveryVisible(true);
                    }

                    if (wasVisible && !keyboardVisible) {
                        setDiscoveryVisible(false);
                        wasVisible = false;
                    }
                }
            };

    /**
     * Registers the listener on the root view of the activity reported by the lifecycle tracker.
     * It does nothing in stealth or debug mode or when no root view is found. The same listener
     * instance is kept so detachLayoutListener can remove it.
     */
    public void attachLayoutListener() {
        boolean shouldAttach = !FlowConfigManager.getInstance().isStealthMode() && !FlowConfigManager.debugEnabled;
        if (shouldAttach) {
            View rootView = DisplayUtils.findRootView(SdkCore.getInstance().getLifecycleTracker().getActivity());
            if (rootView == null) return;
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Discovery is always hidden and its shown flags cleared. Listener removal and navigator
     * shutdown happen only outside stealth and debug mode, mirroring attachLayoutListener.
     */
    public void detachLayoutListener() {
        discoveryController.clearShownFlagsAndHide();
        boolean shouldDetach = !FlowConfigManager.getInstance().isStealthMode() && !FlowConfigManager.debugEnabled;
        if (shouldDetach) {
            View rootView = DisplayUtils.findRootView(SdkCore.getInstance().getLifecycleTracker().getActivity());
            if (rootView != null) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            NativeNavigator navigator = stageNavigator.getNativeNavigator();
            navigator.clearNavigation();
            navigator.stopNavigation();
        }
    }

    /**
     * Returns to idle once; a call while already idle does nothing. Icon, stack and selection work
     * is posted to the main thread, but counters are cleared at once on the calling thread, so the
     * stack may still hold flows briefly after idle is set.
     */
    public void resetState() {
        if (idle) {
            return;
        }
        idle = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                discoveryController.showIcon();
                triggerStack.clearAll();
                stageNavigator.clearSelection();
            }
        });

        stageCounters.clear();
    }

    /**
     * When trigger is false, pointer navigation is stopped as well. With both a page id and a flow
     * id, both maybeFinish checks run, so either a native or a web success page can end the flow.
     */
    public void setDiscoveryProgress(boolean trigger, Trigger stepItem, Integer pageId, String flowId) {
        discoveryController.updateTriggerState(trigger, stepItem);
        if (!trigger) {
            NativeNavigator navigator = stageNavigator.getNativeNavigator();
            navigator.clearNavigation();
            navigator.stopNavigation();
        }
        if (pageId == null || flowId == null) return;
        maybeFinishNative(flowId, pageId);
        maybeFinishWeb(flowId, pageId);
    }

    /**
     * Stops sound playback and drops the navigator's page and stage selection. Idle, the stack and
     * the counters are unchanged.
     */
    public void clearFlowState() {
        SdkCore.getInstance().getWebBridge().stop();
        stageNavigator.clearSelection();
    }

    @Override
    public void onFlowStarted() {
        discoveryController.showIconState();
    }

    public void hideTriggerIconNow() {
        discoveryController.hideTriggerIcon();
    }

    public void setDiscoveryVisible(boolean visible) {
        discoveryController.setDiscoveryVisible(visible);
    }

    /**
     * Same discovery update and navigation stop as the first half of setDiscoveryProgress, without
     * the finish checks.
     */
    public void applyVisibility(boolean hasData, Trigger trigger) {
        discoveryController.updateTriggerState(hasData, trigger);
        if (!hasData) {
            NativeNavigator navigator = stageNavigator.getNativeNavigator();
            navigator.clearNavigation();
            navigator.stopNavigation();
        }
    }

    /**
     * Resets state only when asked. It always hides the icon again and dismisses every pointer
     * when a navigator exists.
     */
    public void handleFinish(boolean shouldReset) {
        if (shouldReset) {
            resetState();
        }
        discoveryController.hideIconAgain();
        NativeNavigator navigator = stageNavigator.getNativeNavigator();
        if (navigator != null) {
            navigator.dismissAll();
        }
    }

    public void updateDiscoveryState(boolean enabled, int state) {
        discoveryController.updateDiscoveryState(enabled, state);
    }
}
