/*
 * Matches the current native screen against stored flows and, when no flow page matches, against
 * triggers, reporting each result through a FlowListener. scheduleScan stores the trigger stack
 * and posts one Runnable on the main looper, replacing any earlier pending one. That Runnable runs
 * trigger matching alone while the page stack is active, and otherwise runs scanStages. scanStages
 * walks flows newest-first, identifies page and stage, then clicks the target or hands positioning
 * to RectPositioner and the listener, and finally trims newer flows. currentPageId is state shared
 * by every scan: the matchers read it as the previous page, and each page match or miss rewrites
 * it.
 */
package com.teldalor.android.nativeflow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.teldalor.android.Defaults;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.nativeflow.detect.NativeBundleMatcher;
import com.teldalor.android.nativeflow.detect.NativeTriggerFinder;
import com.teldalor.android.nativeflow.detect.NativeViewFinder;
import com.teldalor.android.overlay.OverlayListener;
import com.teldalor.android.overlay.RectPositioner;
import com.teldalor.android.pointer.PagePresenter;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;
import com.teldalor.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovers where a native screen sits inside the recorded flows, guides the
 * user to the next action and detects which trigger (if any) applies.
 *
 * <p>The detection loop:
 *
 * <ol>
 *   <li>Walk the stored flows <em>newest-first</em> and match the current
 *       screen against each flow's pages.
 *   <li>The matched page's stage is identified, and the guidance for it is
 *       rendered.
 *   <li>Flows newer than the one the stage was found in are dropped.
 * </ol>
 *
 * <p>When no page of any flow matches, the triggers are checked instead.
 *
 * <p>Entry points:
 *
 * <ul>
 *   <li>{@link #scheduleScan} posts a scan of the current screen.
 *   <li>{@link #matchTrigger} finds which trigger applies to the current
 *       screen.
 * </ul>
 */
public class NativeFlowController {

    /**
     * Bound to the main looper, so posted scans run on the UI thread, where the view hierarchy is
     * read.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the last posted scan so that a newer scheduleScan or cancelScheduled can remove it
     * before it runs.
     */
    private Runnable mPendingScan;
    private GuideState settings;

    private PagePresenter pageStack;
    private FlowListener mListener;
    /**
     * Passed to the page matchers as the previous page; reset to UNSET on a page miss and
     * overwritten by scheduleScan's currentPage argument when that is set.
     */
    private Integer currentPageId = Defaults.UNSET_VALUE;
    /**
     * Assigned only by scheduleScan; its last element is treated as the most recent trigger.
     */
    private List<Trigger> triggers;


    public NativeFlowController(FlowListener listener, PagePresenter pageStack) {
        this.mListener = listener;
        this.settings = Jiny.getPreferences();
        this.pageStack = pageStack;
    }

    /**
     * Starts at the newest flow and steps backwards, stopping at the first
     * flow whose matched page has an identified stage.
     */
    private void scanStages(View mRootView, boolean isDynamicWindow) {

        // effectiveFlow records the index where the walk stopped, and flows above it are removed
        // at the end; externalChange becomes true once any flow matches a page.
        ArrayList<Flow> flows = pageStack.getStoredPages();
        int newestFlow = flows.size() - 1;
        int effectiveFlow = newestFlow;
        boolean externalChange = false;

        Activity currentActivity = Jiny.getCurrentActivity();

        // With three flows the indices visited are 2, 1, 0, so newer flows are tried first.
        for (int flowIndex = newestFlow; flowIndex >= 0; flowIndex--) {
            Flow flow = flows.get(flowIndex);
            NativePage flowPage = NativeBundleMatcher.findBestBundle(mRootView, flow.getNativePages(), currentPageId);
            String flowName = flow.getFlowName();

            // A miss clears currentPageId so the next older flow is not scored against a stale
            // page, and the listener is still told about the miss.
            if (flowPage == null) {
                currentPageId = Defaults.UNSET_VALUE;
                mListener.onPageIdentified(flowName, currentPageId);
                continue;
            }

            externalChange = true;
            currentPageId = flowPage.getId();
            JinyLogger.logDebug("Current flow " + flowName + " Native Page Identified: " + currentPageId);
            mListener.onPageIdentified(flowName, currentPageId);

            // The stage list is copied because a branch stage may be removed from it below.
            List<NativeStage> availableStages = new ArrayList<>(
                    pageStack.getNativeStages(flow.getFlowId(), currentPageId));

            // skip branch stage for back pages
            if (flowIndex != effectiveFlow) {
                // Runs for every flow except the newest, because effectiveFlow only moves just
                // before the walk leaves that index; break stops after the first removal, so the
                // list is not modified while it is still being iterated.
                for (NativeStage s : availableStages) {
                    if (s.isBranch()) {
                        availableStages.remove(s);
                        break;
                    }
                }
            }

            // Scoring may also set RecyclerInfo on the chosen stage, which findActionTarget reads
            // below.
            NativeStage currentStage = NativeViewFinder.findBestStage(mRootView, availableStages);
            // No stage matched, so an empty stage is reported and the next older flow is tried
            // with effectiveFlow unchanged.
            if (currentStage == null) {
                mListener.onStageIdentified(NativeStage.createEmpty());
                continue;
            }

            Integer stageId = currentStage.getId();
            JinyLogger.logDebug("Native Stage Identified: " + stageId);

            mListener.onStageIdentified(currentStage);

            PointerIdentifier action = pickAction(currentStage);
            // Without a usable pointer, the walk stops at this flow and nothing is drawn.
            if (!PointerIdentifier.isValidPointer(action)) {
                effectiveFlow = flowIndex;
                break;
            }

            View mTargetView = NativeViewFinder.findActionTarget(mRootView, action, currentStage.getRecyclerInfo(),
                    settings.getRegion());
            Rect relativeRect = NativeViewFinder.getRelativeRect(mRootView, mTargetView);

            // getRelativeRect returns null when no target view was found; the walk then stops
            // here.
            if (relativeRect == null) {
                effectiveFlow = flowIndex;
                break;
            }

            // A CLICK action is performed directly, and the early return skips both the trigger
            // check and the trimming of flows.
            if ("CLICK".equals(action.getPointerType())) {
                mTargetView.performClick();
                return;
            }

            View mScrollView = NativeViewFinder.findActionView(mRootView, action.getScrollIdentifier());

            // A static flag chooses between the visible frame and the full display as the bounds
            // used for positioning.
            Rect rootViewRect = GuideState.checkEffectiveBounds
                    ? AppUtils.getVisibleFrame(currentActivity) : AppUtils.getDisplayRect(currentActivity);

            // For a non-decor root this is its own box inset by padding, e.g. (0,100,1080,1900)
            // with 16px padding gives (16,116,1064,1884).
            Rect defaultRect = AppUtils.isDecorView(currentActivity, mRootView)
                    ? AppUtils.getVisibleFrame(currentActivity)
                    : new Rect(mRootView.getLeft() + mRootView.getPaddingLeft(),
                    mRootView.getTop() + mRootView.getPaddingTop(),
                    mRootView.getRight() - mRootView.getPaddingRight(),
                    mRootView.getBottom() - mRootView.getPaddingBottom());


            // When the bottom bar is shown and the target lies outside the visible area,
            // positionViews is skipped and the listener gets computed bounds plus a copy of the
            // target rect.
            if (AppUtils.isBottomBarVisible() && !AppUtils.isWithinVisibleArea(relativeRect)) {
                Rect finalBounds = new Rect(relativeRect);
                mListener.onRectsChanged(RectPositioner.computeBounds(defaultRect), finalBounds,
                        4, 1, mTargetView, mScrollView,
                        action.isAutoScroll());
            } else if (RectPositioner.positionViews(relativeRect, rootViewRect, defaultRect, mTargetView, mScrollView,
                    mListener, action.isAutoScroll())) {

                // The same check is repeated after positionViews; if it holds, onViewsChanged is
                // skipped and the walk moves to the next older flow with effectiveFlow set to this
                // one.
                if (AppUtils.isBottomBarVisible() && !AppUtils.isWithinVisibleArea(relativeRect)) {
                    effectiveFlow = flowIndex;
                    continue;
                }
                mListener.onViewsChanged(relativeRect, mTargetView, mScrollView, action.isAutoScroll());
            }

            // Reached after drawing, or when positionViews returns false.
            effectiveFlow = flowIndex;
            break;
        }

        // No flow had a matching page, so triggers decide instead and no flows are trimmed.
        if (!externalChange) {
            checkTriggerAndLaunch(mRootView, isDynamicWindow, currentActivity);
            return;
        }

        if (effectiveFlow != newestFlow) {
            // Removes from the end down to effectiveFlow + 1, so earlier indices stay valid; e.g.
            // four flows with effectiveFlow 1 lose indices 3 then 2.
            for (int i = flows.size() - 1; i >= effectiveFlow + 1; i--) {
                flows.remove(i);
            }
            pageStack.setStoredPages(flows);
        }
    }

    /**
     * A non-error stage uses its own pointer; an error stage uses its replacement's pointer, or
     * its own pointer when it has no replacement.
     */
    private PointerIdentifier pickAction(NativeStage stage) {
        if (!stage.isError()) {
            return stage.getPointerIdentifier();
        }
        NativeStage responseStage = stage.getReplaceStage();
        if (responseStage == null) {
            return stage.getPointerIdentifier();
        }
        return responseStage.getPointerIdentifier();
    }

    private void checkTriggerAndLaunch(View mRoot, boolean isDynamicWindow, Activity currentActivity) {
        Trigger lastTrigger = null;
        // The top of the trigger stack is compared with the trigger that matchTrigger finds, which
        // also notifies the listener as a side effect.
        if (triggers.size() >= 1) {
            lastTrigger = triggers.get(triggers.size() - 1);
        }
        Trigger trigger = matchTrigger(mRoot);
        // A different trigger now matching resets discovery and clears the overlay; otherwise, in
        // stealth mode, only a dynamic window launches the activity.
        if (trigger != null && lastTrigger != null && !trigger.getId().equals(lastTrigger.getId())) {
            pageStack.resetDiscovery();
            mListener.onClear();
        } else if (settings.isStealthEnabled()) {
            if (!isDynamicWindow) return;
            launchFlowActivity(currentActivity, mListener);
        }
    }

    /**
     * Dismisses the overlay and starts the configured launch activity, unless
     * it is already the current one.
     */
    public static void launchFlowActivity(Activity currentActivity, OverlayListener listener) {
        String className = Jiny.getPreferences().getActivityName();
        if (className == null) {
            return;
        }
        // The name is compared with getLocalClassName, so an activity that is already showing is
        // not started again.
        if (currentActivity.getLocalClassName().equals(className)) {
            return;
        }

        // The overlay is dismissed before the target class is resolved, so it stays dismissed even
        // when loading the class fails below.
        listener.onDismiss();

        Intent intent;
        Activity registeredActivity = Jiny.getPreferences().getActivity();
        // The class of a registered activity instance is preferred over loading the class by name.
        if (registeredActivity != null) {
            intent = new Intent(currentActivity, registeredActivity.getClass());
        } else {
            Class<?> cls = AppUtils.loadClass(className);
            if (cls == null) {
                return;
            }
            intent = new Intent(currentActivity, cls);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JinyBottomFloaterActivity.startPanel(currentActivity, intent);
    }

    /**
     * Find and validate the trigger for the current screen
     */
    private Trigger matchTrigger(View mRootView) {
        // The stack is snapshotted here because the local name triggers below shadows the field
        // and refers to the configured region triggers.
        List<Trigger> currentTriggers = new ArrayList<>(triggers);
        List<Trigger> regionTriggers = settings.getTriggers();
        // With no configured triggers, the stack is not consulted at all.
        if (regionTriggers == null || regionTriggers.size() == 0) {
            return null;
        }
        List<Trigger> triggers = regionTriggers;

        Trigger trigger = NativeTriggerFinder.findBestTrigger(mRootView, triggers);
        // When no configured trigger matches, the stack is checked newest-first instead.
        if (trigger == null) {
            if (currentTriggers.isEmpty()) {
                return null;
            }
            return findMatchingTrigger(mRootView, currentTriggers);
        }

        // Returns a fixed tag when the trigger has no language options, null when the language
        // node is not found, and otherwise the option key matched by the node's text.
        String region = NativeViewFinder.resolveLocaleTag(trigger, mRootView);
        // While the page stack is active, the language is set even when it is null.
        if (pageStack.isActive() || region != null) {
            RectPositioner.setLanguage(region);
        }

        // An unresolved locale is reported as the default trigger, and no trigger is returned.
        if (region == null) {
            mListener.onTriggerDetected(Trigger.createDefault(), false);
            return null;
        }

        if (!region.equals(settings.getRegion())) {
            JinyLogger.logDebug("Native Trigger detected in locale - " + region);
        }
        settings.setDismissed(false);

        // A multi-flow trigger turns stealth on, marks the guide dismissed and records the current
        // activity, then goes on to the common dispatch below.
        if ("MULTI_FLOW_TRIGGER".equals(trigger.getMode())) {
            settings.setStealthEnabled(true);
            settings.setDismissed(true);
            Activity currentActivity = Jiny.getCurrentActivity();
            settings.setActivity(currentActivity);
        } else if ("INDEPENDENT_TRIGGER".equals(trigger.getMode())) {

            // An independent trigger counts only when its pointer target resolves and sits
            // centered within the bounds while the bottom bar is hidden; otherwise null is
            // returned without any callback.
            PointerIdentifier action = trigger.getNativeStage();
            if (!PointerIdentifier.isValidPointer(action)) {
                return null;
            }

            View mTargetView = NativeViewFinder.findActionTarget(mRootView, action, null, settings.getRegion());
            Rect relativeRect = NativeViewFinder.getRelativeRect(mRootView, mTargetView);

            if (relativeRect == null) {
                return null;
            }

            Activity currentActivity = Jiny.getCurrentActivity();

            Rect bounds = GuideState.checkEffectiveBounds
                    ? AppUtils.getVisibleFrame(currentActivity) : AppUtils.getDisplayRect(currentActivity);

            if (RectPositioner.isCentered(relativeRect, bounds) && !AppUtils.isBottomBarVisible()) {
                dispatchTriggerChange(mRootView, trigger);
                // The consumed flag is one-shot: it is reported as true once and then cleared.
                if (trigger.isConsumed()) {
                    mListener.onTriggerDetected(trigger, true);
                    trigger.setConsumed(false);
                } else {
                    mListener.onTriggerDetected(trigger, false);
                }
                mListener.onRectChanged(relativeRect, mTargetView, true);

                return trigger;
            }
            return null;
        }

        dispatchTriggerChange(mRootView, trigger);

        // callback for trigger detected
        if (trigger.isConsumed()) {
            mListener.onTriggerDetected(trigger, true);
            trigger.setConsumed(false);
        } else {
            mListener.onTriggerDetected(trigger, false);
        }

        return trigger;
    }

    /**
     * Acts only in passive mode with a non-empty stack; when the matched trigger differs from the
     * top one, the top one is rechecked as final, which requires a success stage.
     */
    private void dispatchTriggerChange(View mRootView, Trigger trigger) {
        if (!Jiny.isPassive()) {
            return;
        }

        int tSize = triggers.size();
        if (tSize < 1) {
            return;
        }

        Trigger finalTrigger = triggers.get(tSize - 1);
        if (!trigger.getId().equals(finalTrigger.getId())) {
            tryMatchTrigger(mRootView, finalTrigger, true);
        }
    }

    private Trigger findMatchingTrigger(View mRootView, List<Trigger> currentTriggers) {
        if (currentTriggers.isEmpty()) return null;
        // Newest triggers are checked first.
        for (int i = currentTriggers.size() - 1; i >= 0; i--) {
            Trigger t = currentTriggers.get(i);
            // The first multi-flow trigger met decides the result alone, so older triggers below
            // it are never checked.
            if (t.isMultiFlow()) {
                List<List<NativeSearchNode>> stageIdentifiers = t.getStageIdentifiers()
                        .getNativeVisibilityIdentifiers();
                if (NativeBundleMatcher.matchesAnyGroup(mRootView, stageIdentifiers)) {
                    mListener.onTriggerEvent(true, t);
                    return t;
                }
                mListener.onTriggerEvent(false, null);
                return null;
            }
            if (tryMatchTrigger(mRootView, t, false)) {
                return t;
            }
        }
        // No trigger in the stack applies.
        mListener.onPageEvent(false, null, null, null);
        return null;
    }

    private boolean tryMatchTrigger(View mRootView, Trigger trigger, boolean finalTrigger) {
        // The flow is looked up by the trigger's flow index, and a page match or miss updates
        // currentPageId.
        Flow flow = settings.getFlowById(trigger.getFlowIndex());
        if (flow == null) return false;
        NativePage flowPage = NativeBundleMatcher.findBestBundle(mRootView, flow.getNativePages(), currentPageId);
        if (flowPage == null) {
            currentPageId = Defaults.UNSET_VALUE;
            return false;
        }

        currentPageId = flowPage.getId();
        if (trigger.isConsumed()) {
            mListener.onTriggerDetected(trigger, true);
            trigger.setConsumed(false);
            return true;
        }
        // A final-trigger check also needs the page to have a success stage; failing that returns
        // false with no event, although currentPageId was already updated.
        if (!finalTrigger || flowPage.hasSuccessStage()) {
            mListener.onPageEvent(true, trigger, currentPageId, flow.getFlowName());
            return true;
        }
        return false;
    }

    public void scheduleScan(List<Trigger> currentTriggers, final boolean isDynamicWindow, final View view, final Integer currentPage) {

        // The stack is replaced before the scan is posted, so the posted run reads this list.
        this.triggers = currentTriggers;
        if (mPendingScan != null) {
            mHandler.removeCallbacks(mPendingScan);
        }
        mPendingScan = new Runnable() {
            @Override
            public void run() {
                // While the page stack is active, only triggers are matched and stored flows are
                // left untouched.
                if (pageStack.isActive()) {
                    matchTrigger(view);
                    return;
                }

                // A set currentPage overrides the carried id before scanning.
                if (currentPage != null && !Defaults.UNSET_VALUE.equals(currentPage)) {
                    currentPageId = currentPage;
                }

                scanStages(view, isDynamicWindow);
            }
        };
        mHandler.post(mPendingScan);
    }

    public void cancelScheduled() {
        // mPendingScan stays non-null, so a later removal is simply a no-op.
        if (mPendingScan != null) {
            mHandler.removeCallbacks(mPendingScan);
        }
    }

    public void resetCurrentPageId() {
        currentPageId = Defaults.UNSET_VALUE;
    }

    public Integer getCurrentPageId() {
        return currentPageId;
    }

    /**
     * Callback interface used by discovery to report results and ask for
     * drawing.
     */
    public interface FlowListener extends OverlayListener {
        /**
         * Called once for each flow visited, with UNSET on a miss.
         */
        void onPageIdentified(String flowName, Integer pageId);

        /**
         * Receives an empty stage when a page matched but none of its stages did.
         */
        void onStageIdentified(NativeStage stage);
    }

}
