/*
 * Holds the stages of the current native or web page and drives PointerController and the audio
 * tracker for the active stage. show*Stage looks a stage up by id and resets the pointer flags
 * when it changes. It then clears everything after a previous success stage, drops a left LINK
 * stage, launches branch flows, or shows the stage's pointer and plays its sound. Completion comes
 * through onComplete when the pointer is dismissed, or through onFinished when a SEQUENCE stage's
 * sound ends. SEQUENCE and MANUAL_SEQUENCE stages are then removed, and a success stage triggers
 * clearStages, which notifies the listener. Each page setter that gets past its same-id check
 * nulls the other page model.
 */
package com.teldalor.android.pointer;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.audio.AudioController;
import com.teldalor.android.audio.PlaybackCallback;
import com.teldalor.android.data.models.dialog.DialogInfo;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleOption;
import com.teldalor.android.data.models.onboarding.Pointer;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;
import com.teldalor.android.utils.AccessibilityHelper;

import java.util.ArrayList;
import java.util.List;

public class StageManager implements PointerController.OnCompleteListener, PlaybackCallback {

    private PointerController pointerController;

    /**
     * New stages are inserted at index 0. The setters and clearStages replace these lists as a
     * whole.
     */
    private List<NativeStage> nativeStages;
    private List<WebStage> webStages;

    private NativePage nativeModel;
    private WebPage sequenceModel;

    /**
     * The stage last shown; its success flag makes the next show or page change clear all stages.
     */
    private NativeStage currentNativeStage;
    private WebStage currentWebStage;

    /**
     * Told onAction whenever clearStages runs.
     */
    private PointerDataListener stageCallback;

    /**
     * The audio tracker is stopped before each stage sound and on completion.
     */
    private AudioController tracker;

    StageManager(PointerDataListener wrapperListener, PointerController.RequestHideListener hideListener, AccessibilityHelper.ClickCallback clickCallback) {
        stageCallback = wrapperListener;

        pointerController = new PointerController(this, hideListener, clickCallback);

        webStages = new ArrayList<>();
        nativeStages = new ArrayList<>();

        tracker = Jiny.getTracker();
    }

    /**
     * An unknown id is only logged. Only SEQUENCE and MANUAL_SEQUENCE stages leave the list, and
     * of those only a success stage clears everything.
     */
    private void completeNativeStage(int completedStageId) {
        NativeStage stage = findNativeStage(completedStageId);
        if (stage == null) {
            JinyLogger.logError("Native stage completed but stage not found - StageId is " + completedStageId);
            return;
        }
        String stageType = stage.getType();
        if ("SEQUENCE".equals(stageType) || "MANUAL_SEQUENCE".equals(stageType)) {

            this.nativeStages.remove(stage);

            if (stage.isSuccess()) {
                clearStages();
            }
        }
    }

    /**
     * The listener is notified first. Fresh lists replace the old ones, so a list passed to
     * setNativeStages or setWebStages is not emptied.
     */
    private void clearStages() {
        stageCallback.onAction();
        currentWebStage = null;
        currentNativeStage = null;
        pointerController.hidePointer();
        nativeStages = new ArrayList<>();
        webStages = new ArrayList<>();
    }

    /**
     * Same rules as completeNativeStage, using the web stage getters.
     */
    private void completeWebStage(int completedStageId) {
        WebStage stage = findWebStage(completedStageId);
        if (stage == null) {
            JinyLogger.logError("Web stage completed but stage not found - StageId is " + completedStageId);
            return;
        }
        String stageType = stage.getStageType();
        if ("SEQUENCE".equals(stageType) || "MANUAL_SEQUENCE".equals(stageType)) {
            this.webStages.remove(stage);
            if (stage.isSuccess()) {
                clearStages();
            }
        }
    }

    PointerController getPointerController() {
        return pointerController;
    }

    /**
     * The stage lookup uses the current list, so an id that is missing leaves the pointer hidden
     * and the current stage unchanged.
     */
    void showNativeStage(Integer stageId) {
        NativeStage currentStage = findNativeStage(stageId);
        // if new stage is detected, then prepare for pointer
        if (currentNativeStage != currentStage) {
            pointerController.resetFlags();
        }
        if (currentNativeStage != null) {
            if (currentNativeStage.isSuccess()) {
                clearStages();
                return;
            }
            String stageType = currentNativeStage.getType();
            // A previous stage with no type stops here, before the pointer is hidden or the new
            // stage is shown.
            if (stageType == null || stageType.isEmpty()) return;
            // A LINK stage is removed once a different existing stage is shown. Showing the same
            // id keeps it.
            if (stageType.equals("LINK")) {
                if (currentStage != null && !currentNativeStage.getId().equals(stageId)) {
                    nativeStages.remove(currentNativeStage);
                }
            }
        }
        pointerController.hidePointer();
        if (currentStage == null) return;
        // In stealth or hidden-icon mode, a success stage clears everything instead of being shown.
        if (Jiny.getPreferences().isStealthMode() || GuideState.iconHidden) {
            if (currentStage.isSuccess()) {
                clearStages();
                return;
            }
        }
        currentNativeStage = currentStage;
        String stageType = currentStage.getType();

        // In active mode a BRANCH stage registers its flows and, when a title exists for the
        // selected locale, launches the floater with them. No pointer or sound is used.
        if (!Jiny.isPassive() && "BRANCH".equals(stageType)) {
            List response = currentStage.getBranchInfo().getBranchFlows();
            Jiny.getPreferences().addFlows(response);
            LocaleOption mSelectedOption = currentStage.getBranchInfo().getBranchTitles().get(Jiny.getPreferences().getSelectedLocale());
            if (mSelectedOption != null) {
                String sequenceText = mSelectedOption.getDisplayedText();
                JinyBottomFloaterActivity.launchFlow(1, Flow.extractFlowIds(currentStage.getBranchInfo().getBranchFlows()), currentStage.getSoundName(), sequenceText, null);
            }
            return;
        }

        PointerIdentifier pointer = currentStage.getPointerIdentifier();
        // true marks native stages as negative mode for click binding.
        pointerController.showPointerDelayed(stageType, currentStage.getPointerAnimation(), pointer.getPointerType(), pointer.isHighlightClickable(),
                pointer.getTooltipInfo(), true
        );
        // Stopping audio and detaching the listener before playing stops the previous sound's end
        // from completing this stage. Only SEQUENCE stages listen, so they complete when their
        // sound finishes.
        tracker.stopAll();
        tracker.setListener(null);
        tracker.playSound(currentStage.getSoundName());
        if ("SEQUENCE".equals(stageType)) {
            tracker.setListener(this);
        }
    }

    /**
     * Follows showNativeStage step by step, but passes false as negative mode and picks its
     * pointer data as below.
     */
    void showWebStage(Integer stageId) {
        WebStage currentStage = findWebStage(stageId);
        // if new stage is detected, then prepare for pointer
        if (currentWebStage != currentStage) {
            pointerController.resetFlags();
        }
        if (currentWebStage != null) {
            if (currentWebStage.isSuccess()) {
                clearStages();
                return;
            }
            String stageType = currentWebStage.getStageType();
            if (stageType == null || stageType.isEmpty()) return;
            if (stageType.equals("LINK")) {
                if (currentStage != null && !currentWebStage.getStageId().equals(stageId)) {
                    webStages.remove(currentWebStage);
                }
            }
        }
        pointerController.hidePointer();
        if (currentStage == null) return;
        if (Jiny.getPreferences().isStealthMode() || GuideState.iconHidden) {
            if (currentStage.isSuccess()) {
                clearStages();
                return;
            }
        }
        currentWebStage = currentStage;
        String stageType = currentStage.getStageType();

        if (!Jiny.isPassive() && "BRANCH".equals(stageType)) {
            List response = currentStage.getBranchInfo().getBranchFlows();
            Jiny.getPreferences().addFlows(response);
            LocaleOption mSelectedOption = currentStage.getBranchInfo().getBranchTitles().get(Jiny.getPreferences().getSelectedLocale());
            if (mSelectedOption != null) {
                String sequenceText = mSelectedOption.getDisplayedText();
                JinyBottomFloaterActivity.launchFlow(1, Flow.extractFlowIds(response), currentStage.getSoundName(), sequenceText, null);
            }
            return;
        }
        PointerIdentifier nativePointer = currentStage.getNativePointerIdentifier();
        Pointer webPointer;
        String pointerType;
        boolean highlightClickable;
        DialogInfo tooltipInfo;
        // A native pointer identifier on a web stage takes precedence over the web pointer.
        if (nativePointer != null) {
            pointerType = nativePointer.getPointerType();
            highlightClickable = nativePointer.isHighlightClickable();
            tooltipInfo = nativePointer.getTooltipInfo();
        } else {
            webPointer = currentStage.getPointerIdentifier();
            pointerType = webPointer.getPointerType();
            highlightClickable = webPointer.isHighlightClickable();
            tooltipInfo = webPointer.getTooltipInfo();
        }
        pointerController.showPointerDelayed(currentStage.getStageType(), currentStage.getPointerAnimation(), pointerType, highlightClickable,
                tooltipInfo, false
        );
        tracker.stopAll();
        tracker.setListener(null);
        tracker.playSound(currentStage.getSoundName());
        if ("SEQUENCE".equals(stageType)) {
            tracker.setListener(this);
        }
    }

    NativePage getNativeModel() {
        return nativeModel;
    }

    WebPage getSequenceModel() {
        return sequenceModel;
    }

    NativeStage getCurrentNativeStage() {
        return currentNativeStage;
    }

    WebStage getCurrentWebStage() {
        return currentWebStage;
    }

    /**
     * Sets the native page unless it has the same id as the current one
     *
     * @param priorNativePage potential model
     * @return true if the page was set, false otherwise
     */
    boolean setNativeModel(NativePage priorNativePage) {
        if (this.nativeModel != null && priorNativePage != null &&
                this.nativeModel.getId().equals(priorNativePage.getId())) return false;
        sequenceModel = null;
        pointerController.resetRect();
        pointerController.hidePointer();
        if ((this.currentWebStage != null && this.currentWebStage.isSuccess()) || (this.currentNativeStage != null && this.currentNativeStage.isSuccess())) {
            clearStages();
            return false;
        }

        if (priorNativePage == null) {
            tracker.stopAll();
            return false;
        }
        this.nativeModel = priorNativePage;
        return true;
    }

    /**
     * Same rules as setNativeModel. An accepted page also drops the current native stage but keeps
     * the current web stage.
     */
    boolean setSequenceModel(WebPage priorWebPage) {
        if (this.sequenceModel != null && priorWebPage != null &&
                this.sequenceModel.getPageId().equals(priorWebPage.getPageId())) return false;
        this.nativeModel = null;
        pointerController.resetRect();
        pointerController.hidePointer();
        if ((this.currentWebStage != null && this.currentWebStage.isSuccess()) || (this.currentNativeStage != null && this.currentNativeStage.isSuccess())) {
            clearStages();
            return false;
        }

        if (priorWebPage == null) {
            tracker.stopAll();
            return false;
        }
        this.currentNativeStage = null;
        this.sequenceModel = priorWebPage;
        return true;
    }

    /**
     * A native current stage takes precedence when both current stages are set.
     */
    @Override
    public void onComplete() {
        tracker.stopAll();
        if (currentNativeStage != null) {
            completeNativeStage(currentNativeStage.getId());
        } else if (currentWebStage != null) {
            completeWebStage(currentWebStage.getStageId());
        }
    }

    /**
     * Stage lists are kept; only the page models, current stages and pointer state are reset.
     */
    public void reset() {
        nativeModel = null;
        sequenceModel = null;
        currentWebStage = null;
        currentNativeStage = null;
        pointerController.reset();
    }

    /**
     * The live list is returned for the current page, otherwise the stored page's stages from
     * preferences, or a new empty list when that page is not found.
     */
    List<NativeStage> getNativeStages(String flowName, int pageId) {
        if (nativeModel != null && nativeModel.getId() == pageId) {
            return nativeStages;
        } else {
            NativePage nativePage = Jiny.getPreferences().findNativePage(flowName, pageId);
            return nativePage == null ? new ArrayList<NativeStage>() : nativePage.getStages();
        }
    }

    List<WebStage> getWebStages(String flowName, int pageId) {
        if ((sequenceModel != null && sequenceModel.getPageId() == pageId)) {
            return webStages;
        } else {
            WebPage sequenceModel = Jiny.getPreferences().findWebPage(flowName, pageId);
            return sequenceModel == null ? new ArrayList<WebStage>() : sequenceModel.getStages();
        }
    }

    /**
     * Registered only for SEQUENCE stages, so the end of their sound completes the stage.
     */
    @Override
    public void onFinished() {
        onComplete();
    }

    /**
     * Inserting at the front makes findNativeStage return the most recently added stage when ids
     * repeat.
     */
    public void addNativeStage(NativeStage stage) {
        if (nativeStages != null) {
            nativeStages.add(0, stage);
        }
    }

    public void addWebStage(WebStage stage) {
        if (webStages != null) {
            webStages.add(0, stage);
        }
    }

    void setNativeStages(List<NativeStage> stages) {
        nativeStages = stages;
    }

    void setWebStages(List<WebStage> webStages) {
        this.webStages = webStages;
    }

    /**
     * The loop breaks right after removing, because continuing a for-each over a list just changed
     * would throw ConcurrentModificationException.
     */
    void removeNativeStage(NativeStage stage) {
        if (nativeStages == null || nativeStages.isEmpty() || stage == null) return;
        for (NativeStage localStage : nativeStages) {
            if (localStage.getId().equals(stage.getId())) {
                nativeStages.remove(stage);
                break;
            }
        }
    }

    void removeWebStage(WebStage stage) {
        if (webStages == null || webStages.isEmpty() || stage == null) return;
        for (WebStage localStage : webStages) {
            if (localStage.getStageId().equals(stage.getStageId())) {
                webStages.remove(stage);
                break;
            }
        }
    }

    /**
     * A linear scan returns the first match; a null stageId matches nothing and gives null.
     */
    NativeStage findNativeStage(Integer stageId) {
        for (NativeStage localStage : nativeStages) {
            if (localStage.getId().equals(stageId)) return localStage;
        }
        return null;
    }

    WebStage findWebStage(Integer stageId) {
        for (WebStage localStage : webStages) {
            if (localStage.getStageId().equals(stageId)) return localStage;
        }
        return null;
    }
}
