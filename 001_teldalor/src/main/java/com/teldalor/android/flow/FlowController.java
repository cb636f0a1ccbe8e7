/*
 * Decides, on the main thread, which guided flow, native page and stage the current screen shows,
 * and reports each result through a FlowCallback. scheduleCheck posts one pending check. When the
 * coordinator is ready the check goes to handleTriggers; otherwise processStages walks the
 * coordinator's stage stack from the top down, and it falls back to triggers when no page matches.
 * nativePageId is shared state: each page match writes it and the next match reads it back as the
 * current page. Trigger handling writes language, current flow id, bank-param and activity
 * settings into the shared FlowConfigManager, which openCurrentFlowActivity later reads.
 */
package com.teldalor.android.flow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.teldalor.android.JinyConstants;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.nativemodels.Identifier;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.Stage;
import com.teldalor.android.detection.DetectionListener;
import com.teldalor.android.detection.PageUtils;
import com.teldalor.android.flow.matcher.NativeMatcher;
import com.teldalor.android.flow.matcher.NativeViewLocator;
import com.teldalor.android.flow.matcher.TriggerMatcher;
import com.teldalor.android.ui.FlowCoordinator;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlowController {

    private FlowConfigManager store;

    public interface FlowCallback extends DetectionListener {
        void onPageIdentified(String name, Integer id);

        void onStageIdentified(Stage stage);
    }

    private FlowCallback callback;
    /**
     * Set by each scheduleCheck; handleTriggers copies it, so it must be set before any trigger
     * check runs, which holds because checks only start from the runnable built in scheduleCheck.
     */
    private List<Trigger> triggers;
    private FlowCoordinator host;
    /**
     * The one runnable still queued, kept so a newer scheduleCheck or cancelCheck can remove it
     * before it runs.
     */
    private Runnable pendingCheck;
    /**
     * Bound to the main looper, so every check runs on the UI thread where the view tree is read.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last matched native page, or UNSET_ID; passed to NativeMatcher as the current page so
     * identifiers bound to other pages are excluded.
     */
    private Integer nativePageId = JinyConstants.UNSET_ID;

    public FlowController(FlowCallback callback, FlowCoordinator coordinatorRef) {
        this.callback = callback;
        this.store = FlowConfigManager.getInstance();
        this.host = coordinatorRef;
    }

    /**
     * Replaces any queued check with a new one; host readiness is read when the runnable runs, not
     * when it is scheduled. A null or UNSET_ID nativePageId leaves the stored page id unchanged.
     */
    public void scheduleCheck(List<Trigger> triggers, boolean heuristicFallback, View rootView, Integer nativePageId) {
        FlowController self = this;
        self.triggers = triggers;

        if (self.pendingCheck != null) {
            self.handler.removeCallbacks(self.pendingCheck);
        }

        self.pendingCheck = new Runnable() {
            public void run() {
                if (host.isReady()) {
                    self.handleTriggers(rootView);
                } else {
                    if (!(nativePageId == null || JinyConstants.UNSET_ID.equals(nativePageId))) {
                        self.nativePageId = nativePageId;
                    }

                    self.processStages(rootView, heuristicFallback);
                }
            }
        };

        // Because each call first removes the previous runnable, several calls before the looper
        // runs leave only the last check to execute.
        self.handler.post(self.pendingCheck);
    }

    /**
     * Only dequeues the runnable and keeps the reference; removeCallbacks on a runnable that
     * already ran does nothing.
     */
    public void cancelCheck() {
        if (this.pendingCheck != null) {
            this.handler.removeCallbacks(this.pendingCheck);
        }
    }

    /**
     * Walks the stage stack from the top flow (last index) downwards and stops at the first flow
     * where both a page and a stage match. A flow with no matching page resets nativePageId and
     * reports UNSET_ID. A matched page with no matching stage reports an empty stage, and the walk
     * goes on to the flow below. An empty stack never enters the loop and goes straight to
     * fallbackToActivity.
     */
    private void processStages(View rootView, boolean allowHeuristicFallback) {
        List<Flow> stack = this.host.getStageStack();
        boolean matched = false;
        int lastIdx = stack.size() - 1;
        // Every branch after a stage match ends the loop, so while the loop runs this still equals
        // lastIdx and the branch-stage filter below applies to every flow except the top one.
        int foundIdx = lastIdx;
        Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();

        for (int idx = lastIdx; idx >= 0; --idx) {
            Flow matchedFlow = stack.get(idx);
            Page matchedPage = NativeMatcher.findBestNativePage(rootView, matchedFlow.getNativePages(), this.nativePageId);
            String flowName = matchedFlow.getFlowName();
            if (matchedPage == null) {
                this.nativePageId = JinyConstants.UNSET_ID;
                this.callback.onPageIdentified(flowName, JinyConstants.UNSET_ID);
            } else {
                matched = true;
                Integer pageId = matchedPage.getPageId();
                this.nativePageId = pageId;
                JinyLogger.debug("Current flow " + flowName + " Native Page Identified: " + pageId);
                this.callback.onPageIdentified(flowName, pageId);
                // Copied so the removal below works on a local list, not on the one the host
                // returned.
                List<Stage> stageList = new ArrayList(this.host.getNativeStagesFor(matchedFlow.getFlowId(), pageId));
                // Only the last matched flow may resolve to its branch stage
                if (idx != foundIdx) {
                    Iterator stageIterator = stageList.iterator();

                    while(stageIterator.hasNext()) {
                        Stage branchStage = (Stage)stageIterator.next();
                        if (branchStage.isBranch()) {
                            // Removal goes through the list itself, and the break right after
                            // keeps the iterator from advancing over the changed list; only the
                            // first branch stage is dropped.
                            stageList.remove(branchStage);
                            break;
                        }
                    }
                }

                Stage matchedStage = NativeViewLocator.findBestStage(rootView, stageList);
                if (matchedStage == null) {
                    this.callback.onStageIdentified(Stage.createEmpty());
                } else {
                    foundIdx = idx;
                    Integer stageId = matchedStage.getStageId();
                    JinyLogger.debug("Native Stage Identified: " + stageId);
                    this.callback.onStageIdentified(matchedStage);
                    // The stage is already reported as identified at this point; a missing or
                    // unusable pointer only skips the on-screen placement.
                    PointerIdentifier pointer = this.resolveElement(matchedStage);
                    if (!PointerIdentifier.isUsable(pointer)) {
                        break;
                    }

                    // The recycler info was written onto the stage by findBestStage in this same
                    // pass, so a pointer inside a list item resolves against that item.
                    View targetView = NativeViewLocator.findViewForElement(rootView, pointer, matchedStage.getRecyclerInfo());
                    Rect rect = NativeViewLocator.getViewRect(rootView, targetView);
                    if (rect == null) {
                        break;
                    }

                    View ancestorAnchor = NativeViewLocator.findView(rootView, pointer.getScrollIdentifier());
                    // The target is measured against the visible frame when checkEffectiveBounds
                    // is set, else against the full display rect.
                    Rect reference = FlowConfigManager.checkEffectiveBounds ? DisplayUtils.getVisibleFrame(activity) : DisplayUtils.getDisplayRect(activity);
                    // When the keyboard is up and the target is not visible, the callback receives
                    // an anchor rect built from the visible frame plus a copy of the target rect,
                    // and normal placement is skipped.
                    if (DisplayUtils.isKeyboardVisible() && !DisplayUtils.isRectVisible(rect)) {
                        Rect visible = DisplayUtils.getVisibleFrame(activity);
                        Rect target = new Rect(rect);
                        this.callback.onRectPosition(PageUtils.computeAnchorRect(visible), target, 4, 1, targetView, ancestorAnchor, pointer.isAutoScroll());
                        break;
                    }

                    // A false result from notifyRectPosition ends the walk without an
                    // anchored-position report.
                    if (!PageUtils.notifyRectPosition(rect, reference, targetView, ancestorAnchor, this.callback, pointer.isAutoScroll())) {
                        break;
                    }

                    if (!DisplayUtils.isKeyboardVisible() || DisplayUtils.isRectVisible(rect)) {
                        this.callback.onAnchoredPosition(rect, targetView, ancestorAnchor, pointer.isAutoScroll());
                        break;
                    }
                }
            }
        }

        // No flow in the stack had a matching page, so the screen is treated as outside the
        // stacked flows and triggers are tried instead.
        if (!matched) {
            this.fallbackToActivity(rootView, allowHeuristicFallback, activity);
            return;
        }

        // Drop the flows stacked above the one whose stage was found
        if (foundIdx != lastIdx) {
            // Example: flows at indices 0, 1 and 2 with the stage found at 0 remove index 2, then
            // 1, leaving one flow, and the shortened stack is written back to the host.
            for(int i = stack.size() - 1; i >= foundIdx + 1; --i) {
                stack.remove(i);
            }

            this.host.setStageStack(stack);
        }
    }

    /**
     * Error stages use their replacement stage's pointer when one is set; without one, and for
     * normal stages, the stage's own pointer is used.
     */
    private PointerIdentifier resolveElement(Stage stage) {
        if (!stage.isError()) {
            return stage.getPointerIdentifier();
        } else {
            Stage alt = stage.getReplaceStage();
            return alt == null ? stage.getPointerIdentifier() : alt.getPointerIdentifier();
        }
    }

    /**
     * A trigger match takes precedence and ends the current guidance through resetState and
     * onStop. Otherwise the app is sent back to the flow's activity, but only when bank params are
     * in use and heuristic fallback is allowed.
     */
    private void fallbackToActivity(View rootView, boolean heuristicFallback, Activity activity) {
        if (this.handleTriggers(rootView)) {
            this.host.resetState();
            this.callback.onStop();
        } else {
            if (this.store.isUseBankParams()) {
                if (!heuristicFallback) {
                    return;
                }

                openCurrentFlowActivity(activity, this.callback);
            }

        }
    }

    /**
     * Does nothing when no activity name is stored or the current activity already has that local
     * class name. onReset fires before the target class is resolved, so a name that cannot be
     * resolved still resets the listener but launches nothing. The stored activity instance, set
     * by a multi-flow trigger, is preferred over looking the class up by name.
     */
    public static void openCurrentFlowActivity(Activity currentActivity, DetectionListener callback) {
        String targetName = FlowConfigManager.getInstance().getActivityName();
        if (targetName != null && !currentActivity.getLocalClassName().equals(targetName)) {
            callback.onReset();
            Activity contextHint = FlowConfigManager.getInstance().getActivity();
            Intent launchIntent;
            if (contextHint != null) {
                launchIntent = new Intent(currentActivity, contextHint.getClass());
            } else {
                Class<?> resolvedClass = DisplayUtils.findClass(targetName);
                if (resolvedClass == null) {
                    return;
                }

                launchIntent = new Intent(currentActivity, resolvedClass);
            }

            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(268435456);
            JinyBottomFloaterActivity.launchActivity(currentActivity, launchIntent);
        }

    }

    /**
     * Returns true when a trigger is accepted. Rules come from the config store; the list from
     * scheduleCheck is copied first and used only when no rule matches. Example: no rules gives
     * false. A matched rule whose language key cannot be read reports an empty trigger and, if no
     * flow id is set, stores invalidLangCode, so later passes with no rule match also report an
     * empty trigger instead of trying the list.
     */
    private boolean handleTriggers(View rootView) {
        List<Trigger> snapshotTriggers = new ArrayList(this.triggers);
        List<Trigger> allRules = this.store.getTriggerRules();
        if (allRules != null && allRules.size() != 0) {
            Trigger matchedTrigger = TriggerMatcher.findBestTrigger(rootView, allRules);
            if (matchedTrigger != null) {
                String key = NativeViewLocator.getTriggerKey(matchedTrigger, rootView);
                if (key == null) {
                    if (this.store.getCurrentFlowId() == null) {
                        this.store.setCurrentFlowId(FlowConfigManager.invalidLangCode);
                    }

                    this.callback.onTrigger(Trigger.createEmpty(), false);
                    return false;
                } else {
                    // A readable key resets the per-flow settings before the trigger mode is
                    // examined: language set, flow id cleared, bank params off.
                    PageUtils.setLanguage(key);
                    this.store.setCurrentFlowId(null);
                    this.store.setUseBankParams(false);
                    // Multi-flow triggers turn bank params back on and store the current activity
                    // so openCurrentFlowActivity can return to it, then continue to the shared
                    // reporting below.
                    if ("MULTI_FLOW_TRIGGER".equals(matchedTrigger.getTriggerMode())) {
                        this.store.setSkipPointer(true);
                        this.store.setUseBankParams(true);
                        Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
                        this.store.setActivity(activity);
                    } else if ("INDEPENDENT_TRIGGER".equals(matchedTrigger.getTriggerMode())) {
                        // An independent trigger is accepted only if its target view is found and
                        // centred in the reference frame while the keyboard is hidden; otherwise
                        // it returns false without reporting the trigger.
                        PointerIdentifier elementId = matchedTrigger.getNativeStage();
                        if (!PointerIdentifier.isUsable(elementId)) {
                            return false;
                        }

                        View targetView = NativeViewLocator.findViewForElement(rootView, elementId, null);
                        Rect rect = NativeViewLocator.getViewRect(rootView, targetView);
                        if (rect == null) {
                            return false;
                        }

                        Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();
                        if (PageUtils.isCenteredPosition(rect, FlowConfigManager.checkEffectiveBounds ? DisplayUtils.getVisibleFrame(activity) : DisplayUtils.getDisplayRect(activity)) && !DisplayUtils.isKeyboardVisible()) {
                            this.notifyFlowChange(rootView, matchedTrigger);
                            // The processed flag yields a single onTrigger report with true;
                            // clearing it right after makes later reports use false.
                            if (matchedTrigger.isProcessed()) {
                                this.callback.onTrigger(matchedTrigger, true);
                                matchedTrigger.setProcessed(false);
                            } else {
                                this.callback.onTrigger(matchedTrigger, false);
                            }

                            this.callback.onPosition(rect, targetView, true);
                            return true;
                        }

                        return false;
                    }

                    this.notifyFlowChange(rootView, matchedTrigger);
                    if (matchedTrigger.isProcessed()) {
                        this.callback.onTrigger(matchedTrigger, true);
                        matchedTrigger.setProcessed(false);
                    } else {
                        this.callback.onTrigger(matchedTrigger, false);
                    }

                    return true;
                }
            } else if (this.store.getCurrentFlowId() != null && FlowConfigManager.invalidLangCode.equals(this.store.getCurrentFlowId())) {
                this.callback.onTrigger(Trigger.createEmpty(), false);
                return false;
            } else {
                // Only with no rule matched and no marker is the scheduled trigger list consulted.
                return this.tryListTriggers(rootView, snapshotTriggers);
            }
        } else {
            return false;
        }
    }

    /**
     * Runs only when the SDK is active and the trigger list is non-empty. If the accepted trigger
     * is not the last one in the list, the last trigger's page is checked again with
     * preventCallback set; this updates nativePageId and reports only if the trigger was processed
     * or the page has a success stage.
     */
    private void notifyFlowChange(View rootView, Trigger trigger) {
        if (SdkCore.isActive()) {
            int size = this.triggers.size();
            if (size < 1) {
                return;
            }

            Trigger lastTrigger = this.triggers.get(size - 1);
            if (!trigger.getTriggerId().equals(lastTrigger.getTriggerId())) {
                this.tryTriggerPage(rootView, lastTrigger, true);
            }
        }

    }

    /**
     * Checks triggers from last to first. The first multi-flow trigger reached decides the result
     * either way, so triggers before it are never checked. A plain trigger wins when
     * tryTriggerPage accepts its page; if none does, onStageChange(false, ...) is reported.
     */
    private boolean tryListTriggers(View rootView, List<Trigger> triggersSnapshot) {
        if (triggersSnapshot.isEmpty()) {
            return false;
        } else {
            int lastIndex = triggersSnapshot.size() - 1;

            for(int i = lastIndex; i >= 0; --i) {
                Trigger current = triggersSnapshot.get(i);
                if (current.isMultiFlow()) {
                    List<List<Identifier>> nativeTriggerIdentifiers = current.getStageIdentifiers().getNativeVisibility();
                    if (NativeMatcher.matches(rootView, nativeTriggerIdentifiers)) {
                        this.callback.onResult(true, current);
                        return true;
                    }

                    this.callback.onResult(false, null);
                    return false;
                }

                if (this.tryTriggerPage(rootView, current, false)) {
                    return true;
                }
            }

            this.callback.onStageChange(false, null, null, null);
            return false;
        }
    }

    /**
     * Looks up the trigger's flow by its flow index, matches that flow's native pages, and records
     * the match or UNSET_ID in nativePageId even on the paths that then return false. With
     * preventCallback set, a page without a success stage is rejected after that update. A
     * dismissed trigger name still reports the page and stage change but skips stage matching.
     */
    private boolean tryTriggerPage(View rootView, Trigger trigger, boolean preventCallback) {
        Flow targetFlow = this.store.findStepById(trigger.getFlowIndex());
        if (targetFlow == null) {
            return false;
        } else {
            Page matchedPage = NativeMatcher.findBestNativePage(rootView, targetFlow.getNativePages(), this.nativePageId);
            if (matchedPage == null) {
                this.nativePageId = JinyConstants.UNSET_ID;
                return false;
            } else {
                this.nativePageId = matchedPage.getPageId();
                if (trigger.isProcessed()) {
                    this.callback.onTrigger(trigger, true);
                    trigger.setProcessed(false);
                    return true;
                } else {
                    if (preventCallback && !matchedPage.isHasSuccessStage()) {
                        return false;
                    } else {
                        this.callback.onPageIdentified(targetFlow.getFlowName(), this.nativePageId);
                        this.callback.onStageChange(true, trigger, this.nativePageId, targetFlow.getFlowName());
                        if (FlowConfigManager.getInstance().isDismissed(trigger.getTriggerName())) {
                            return true;
                        } else {
                            List<Stage> stagesList = new ArrayList(this.host.getNativeStagesFor(targetFlow.getFlowId(), this.nativePageId));
                            Stage matchedStage = NativeViewLocator.findBestStage(rootView, stagesList);
                            if (matchedStage == null) {
                                this.callback.onStageIdentified(Stage.createEmpty());
                            } else {
                                this.callback.onStageIdentified(matchedStage);
                            }

                            return true;
                        }
                    }
                }
            }
        }
    }

    public void resetNativePage() {
        this.nativePageId = JinyConstants.UNSET_ID;
    }

    public Integer getNativePageId() {
        return this.nativePageId;
    }
}
