/*
 * Holds the selected native or web page, its stage list and the current stage, and drives the
 * pointer and sound for the stage chosen. FlowCoordinator installs a page with updateNativeFlow or
 * updateFlow, sets the stage list and selects stages by id. Selecting shows a pointer and plays
 * the stage's sound; outside active SDK mode, a branch stage instead registers its options and
 * opens a floater. A SEQUENCE stage completes when its sound ends. A success stage triggers
 * resetState, which notifies the listener and empties both lists.
 */
package com.teldalor.android.ui;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.sound.SoundListener;
import com.teldalor.android.sound.SoundPlayer;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.FlowOption;
import com.teldalor.android.data.models.flow.Pointer;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.Stage;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;
import com.teldalor.android.accessibility.PointerClickUtils.PointerClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StageNavigator implements SoundListener, NativeNavigator.NavigatorListener {
    private Page currentNativeFlow;
    private WebPage flowModel;
    private Stage currentNativeStage;
    private WebStage currentWebStage;
    private NativeNavigator nativeNavigator;
    private SoundPlayer sequencer;
    private StageListener listener;

    /**
     * Stage lists of the current page. The coordinator installs filtered lists through the
     * setters, replacements are inserted at the front, and completed sequence stages and left LINK
     * stages are removed.
     */
    private List<WebStage> webStages;
    private List<Stage> nativeStages;

    /**
     * The sound sequencer is the SDK core's web bridge, the same object the coordinator stops when
     * a flow starts.
     */
    StageNavigator(StageListener listener, NativeNavigator.NavigatorCallback navigatorCallback, PointerClickListener clickListener) {
        this.listener = listener;
        nativeNavigator = new NativeNavigator(this, navigatorCallback, clickListener);
        webStages = new ArrayList<>();
        nativeStages = new ArrayList<>();
        sequencer = SdkCore.getInstance().getWebBridge();
    }

    NativeNavigator getNativeNavigator() {
        return nativeNavigator;
    }

    /**
     * Leaving a success stage resets everything and selects nothing. A current stage with no type
     * stops the selection there. Leaving a LINK stage for another existing stage removes it from
     * the list, so lookups by its id fail afterwards. Only then is navigation cleared and the new
     * stage shown.
     */
    void selectNativeStage(Integer stageId) {
        Stage newStage = findNativeStage(stageId);

        // Compared by identity, so reselecting the same stage keeps its pointer.
        if (currentNativeStage != newStage) {
            nativeNavigator.clearPointer();
        }

        if (currentNativeStage != null) {
            if (currentNativeStage.isSuccess()) {
                resetState();
                return;
            }

            String stageType = currentNativeStage.getStageType();
            if (stageType == null || stageType.isEmpty()) return;

            if (stageType.equals("LINK")) {
                boolean isNewStage = newStage != null &&
                        !currentNativeStage.getStageId().equals(stageId);
                if (isNewStage) {
                    nativeStages.remove(currentNativeStage);
                }
            }
        }

        nativeNavigator.clearNavigation();

        if (newStage == null) return;

        // In stealth or debug mode a success stage ends the flow at once instead of being shown.
        if ((FlowConfigManager.getInstance().isStealthMode() || FlowConfigManager.debugEnabled) && newStage.isSuccess()) {
            resetState();
            return;
        }

        currentNativeStage = newStage;
        String type = newStage.getStageType();

        // Branch options are added as steps, and the floater shows the option text for the
        // selected language. No floater appears when that language has no option.
        if (!SdkCore.isActive() && "BRANCH".equals(type)) {
            List<FlowOption> branchOptions = newStage.getBranchInfo().getOptions();
            FlowConfigManager.getInstance().addSteps(branchOptions);

            Map<String, FlowOption> optionMap = newStage.getBranchInfo().getOptionMap();

            FlowOption selectedOption = optionMap.get(FlowConfigManager.getInstance().getSelectedLanguage());

            if (selectedOption != null) {
                String message = selectedOption.getDisplayedText();
                JinyBottomFloaterActivity.showBranchFloater(1, Flow.extractFlowIds(newStage.getBranchInfo().getOptions()), newStage.getSoundName(), message, null);
            }
        } else {
            PointerIdentifier pointerIdentifier = newStage.getPointerIdentifier();
            nativeNavigator.showNativePointer(type, newStage.getPointerAnimationInfo(), pointerIdentifier.getPointerType(), pointerIdentifier.isHighlightClickable(), pointerIdentifier.getTooltipInfo(), true);

            // Stopping and unregistering before playing keeps the previous stage's sound from
            // completing this stage. Only SEQUENCE stages re-register, so their sound end advances
            // them.
            sequencer.stop();
            sequencer.setCompletionListener(null);
            sequencer.play(newStage.getSoundName());

            if ("SEQUENCE".equals(type)) {
                sequencer.setCompletionListener(this);
            }
        }
    }

    /**
     * Mirrors selectNativeStage for web stages, passing false as the pointer's native flag.
     */
    void selectWebStage(Integer stageId) {
        WebStage newStage = findWebStage(stageId);

        if (currentWebStage != newStage) {
            nativeNavigator.clearPointer();
        }

        if (currentWebStage != null) {
            if (currentWebStage.isSuccess()) {
                resetState();
                return;
            }

            String stageType = currentWebStage.getStageType();
            if (stageType == null || stageType.isEmpty()) return;

            if (stageType.equals("LINK")) {
                boolean isNewStage = newStage != null &&
                        !currentWebStage.getStageId().equals(stageId);
                if (isNewStage) {
                    webStages.remove(currentWebStage);
                }
            }
        }

        nativeNavigator.clearNavigation();

        if (newStage == null) return;

        if ((FlowConfigManager.getInstance().isStealthMode() || FlowConfigManager.debugEnabled) && newStage.isSuccess()) {
            resetState();
            return;
        }

        currentWebStage = newStage;
        String stageType = newStage.getStageType();

        if (!SdkCore.isActive() && "BRANCH".equals(stageType)) {
            List<FlowOption> branchOptions = newStage.getBranchInfo().getOptions();
            FlowConfigManager.getInstance().addSteps(branchOptions);
            Map<String, FlowOption> optionMap = newStage.getBranchInfo().getOptionMap();

            FlowOption selectedOption = optionMap.get(FlowConfigManager.getInstance().getSelectedLanguage());

            if (selectedOption != null) {
                String message = selectedOption.getDisplayedText();
                JinyBottomFloaterActivity.showBranchFloater(1, Flow.extractFlowIds(branchOptions), newStage.getSound(), message, null);
            }
        } else {
            Pointer pointer = newStage.getPointer();
            nativeNavigator.showNativePointer(newStage.getStageType(), newStage.getPointerAnimation(), pointer.getPointerType(), pointer.isHighlightClickable(), pointer.getTooltipInfo(), false);

            sequencer.stop();
            sequencer.setCompletionListener(null);
            sequencer.play(newStage.getSound());

            if ("SEQUENCE".equals(stageType)) {
                sequencer.setCompletionListener(this);
            }
        }
    }

    /**
     * Linear search by id equality. Returns null when absent, including after resetState has
     * emptied the list.
     */
    Stage findNativeStage(Integer stageId) {
        for (Stage stage : nativeStages) {
            if (stage.getStageId().equals(stageId)) {
                return stage;
            }
        }
        return null;
    }

    WebStage findWebStage(Integer stageId) {
        for (WebStage stage : webStages) {
            if (stage.getStageId().equals(stageId)) {
                return stage;
            }
        }
        return null;
    }

    /**
     * Notifies the listener first, so the coordinator's onFlowCleared runs, calling clearSelection
     * here, before the stage lists are replaced with new empty ones.
     */
    private void resetState() {
        listener.onFlowCleared();
        currentWebStage = null;
        currentNativeStage = null;
        nativeNavigator.clearNavigation();
        nativeStages = new ArrayList<>();
        webStages = new ArrayList<>();
    }

    /**
     * Only SEQUENCE and MANUAL_SEQUENCE stages are removed on completion, and removing a success
     * stage also ends the flow. Other types stay in the list.
     */
    private void onNativeStageCompleted(int stageId) {
        Stage stage = findNativeStage(stageId);
        if (stage == null) {
            JinyLogger.error("Native stage completed but stage not found - StageId is " + stageId);
            return;
        }
        String type = stage.getStageType();
        boolean shouldRemove = "SEQUENCE".equals(type) || "MANUAL_SEQUENCE".equals(type);
        if (shouldRemove) {
            nativeStages.remove(stage);
            if (stage.isSuccess()) {
                resetState();
            }
        }
    }

    private void onWebStageCompleted(int stageId) {
        WebStage stage = findWebStage(stageId);
        if (stage == null) {
            JinyLogger.error("Web stage completed but stage not found - StageId is " + stageId);
            return;
        }
        String type = stage.getStageType();
        boolean shouldRemove = "SEQUENCE".equals(type) || "MANUAL_SEQUENCE".equals(type);
        if (shouldRemove) {
            webStages.remove(stage);
            if (stage.isSuccess()) {
                resetState();
            }
        }
    }

    Page getNativeFlow() {
        return currentNativeFlow;
    }

    WebPage getFlowModel() {
        return flowModel;
    }

    Stage getCurrentNativeStage() {
        return currentNativeStage;
    }

    WebStage getCurrentWebStage() {
        return currentWebStage;
    }

    /**
     * Forgets both pages and current stages and dismisses pointers, but keeps the stage lists,
     * unlike resetState.
     */
    public void clearSelection() {
        currentNativeFlow = null;
        flowModel = null;
        currentWebStage = null;
        currentNativeStage = null;
        nativeNavigator.dismissAll();
    }

    /**
     * Returns true only when a different, non-null page becomes current, telling the caller to
     * install its stages. The same page id returns false with nothing changed. Otherwise the web
     * page is dropped and navigation stopped; a success stage still selected then ends the flow,
     * and a null page stops sound.
     */
    boolean updateNativeFlow(Page page) {
        if (currentNativeFlow != null && page != null && currentNativeFlow.getPageId().equals(page.getPageId())) {
            return false;
        }
        flowModel = null;
        nativeNavigator.stopNavigation();
        nativeNavigator.clearNavigation();
        
        boolean hasSuccess = (currentWebStage != null && currentWebStage.isSuccess()) || (currentNativeStage != null && currentNativeStage.isSuccess());
        if (hasSuccess) {
            resetState();
            return false;
        }
        
        if (page == null) {
            sequencer.stop();
            return false;
        }
        
        currentNativeFlow = page;
        return true;
    }

    boolean updateFlow(WebPage webPage) {
        if (flowModel != null && webPage != null && flowModel.getPageId().equals(webPage.getPageId())) {
            return false;
        }
        currentNativeFlow = null;
        nativeNavigator.stopNavigation();
        nativeNavigator.clearNavigation();
        
        boolean hasSuccess = (currentWebStage != null && currentWebStage.isSuccess()) || (currentNativeStage != null && currentNativeStage.isSuccess());
        if (hasSuccess) {
            resetState();
            return false;
        }
        
        if (webPage == null) {
            sequencer.stop();
            return false;
        }
        
        // Web variant of updateNativeFlow, which also clears the current native stage before
        // taking the new page.
        currentNativeStage = null;
        flowModel = webPage;
        return true;
    }

    /**
     * When both a native and a web stage are current, the native one is completed.
     */
    @Override
    public void onSoundCompleted() {
        sequencer.stop();

        if (currentNativeStage != null) {
            onNativeStageCompleted(currentNativeStage.getStageId());
        } else if (currentWebStage != null) {
            onWebStageCompleted(currentWebStage.getStageId());
        }
    }

    /**
     * While that page is showing, returns the navigator's own filtered list, so caller changes
     * affect navigation. Otherwise it returns the page's stage list from the config, or a new
     * empty list.
     */
    List<Stage> loadNativeStages(String flowId, int stageId) {
        if (currentNativeFlow != null && currentNativeFlow.getPageId() == stageId) {
            return nativeStages;
        }
        Page page = FlowConfigManager.getInstance().findNativeElement(flowId, stageId);
        if (page == null) {
            return new ArrayList<>();
        }
        return page.getStages();
    }

    List<WebStage> loadWebStages(String flowId, int stageId) {
        if (flowModel != null && flowModel.getPageId() == stageId) {
            return webStages;
        }
        WebPage webPage = FlowConfigManager.getInstance().findElement(flowId, stageId);
        if (webPage == null) {
            return new ArrayList<>();
        }
        return webPage.getStages();
    }

    @Override
    public void onSoundCompletedAlias() {
        onSoundCompleted();
    }

    /**
     * Inserting at index 0 makes findNativeStage return the replacement before any later stage
     * with the same id.
     */
    public void addNativeStage(Stage stage) {
        if (nativeStages != null) {
            nativeStages.add(0, stage);
        }
    }

    public void addWebStage(WebStage stage) {
        if (webStages != null) {
            webStages.add(0, stage);
        }
    }

    /**
     * The given list itself becomes the live stage list, so later removals here change the
     * caller's list too.
     */
    void setNativeStages(List<Stage> nativeStages) {
        this.nativeStages = nativeStages;
    }

    void setWebStages(List<WebStage> webStages) {
        this.webStages = webStages;
    }
}
