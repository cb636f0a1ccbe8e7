/*
 * Drives the floating discovery icon and its help bubbles from the trigger currently in force.
 * handleTrigger records the incoming trigger and reports analytics. Unless stealth or debug mode
 * cuts it short, it then attaches the layout and picks a presentation by trigger mode. Later taps
 * arrive through onIconClicked and the BubbleListener callbacks, which either open a flow through
 * the FlowHost or launch the bottom floater activity. currentTrigger is the shared state most
 * methods read, and the dismissal, snooze and pointer-dismissal paths clear it once the store's
 * limits are reached. shownFlags remembers which trigger ids already had their discovery shown, so
 * a repeated manual trigger only refreshes the icon.
 */
package com.teldalor.android.ui.discovery;

import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.View;

import com.teldalor.android.BubbleIds;
import com.teldalor.android.JinyEvents;
import com.teldalor.android.SdkCore;
import com.teldalor.android.ThemeListener;
import com.teldalor.android.analytics.AnalyticsEvents;
import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.FlowOption;
import com.teldalor.android.data.models.flow.Language;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.ui.FlowHost;
import com.teldalor.android.ui.PointerController;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryPresenter implements ThemeListener, BubbleListener, PointerController.PointerListener {

    /**
     * Owns the on-screen icon and bubble views; this presenter passes itself in as the
     * BubbleListener, so bubble taps come back here.
     */
    private final DiscoveryLayout layout;
    // marks the triggers whose discovery has already been shown
    private SparseBooleanArray shownFlags = new SparseBooleanArray();
    /**
     * Trigger being presented; null before the first trigger arrives and after the frequency,
     * snooze or dismissal checks clear it.
     */
    private Trigger currentTrigger;
    private final PointerController bubbleController;
    private FlowHost host;
    private FlowConfigManager dataStore;
    private ConfigStore settings;

    /**
     * Registers itself as the toggle listener on the FlowConfigManager singleton, and as the
     * listener of its own layout and pointer controller.
     */
    public DiscoveryPresenter(FlowHost flow, DiscoveryListener listener) {
        this.layout = new DiscoveryLayout(SdkCore.getInstance().getApplication(), listener, this);
        this.host = flow;
        this.dataStore = FlowConfigManager.getInstance();
        this.settings = ConfigStore.getInstance();
        this.bubbleController = new PointerController(this);
        dataStore.setToggleListener(this);
    }

    /**
     * Entry point for a new trigger. autoTriggered bypasses the already-shown, flow-visible and
     * dismissed checks, so an automatic trigger re-presents even when those would suppress it. A
     * trigger with no mode or an empty body hides the icon instead, and clears the language code
     * when the current trigger is absent or not multi-flow.
     */
    public void handleTrigger(Trigger trigger, boolean autoTriggered) {
        String triggerMode = trigger.getTriggerMode();
        if (triggerMode != null && !trigger.isEmpty()) {

            // Switching to a different trigger id wipes the layout state left by the previous
            // trigger before currentTrigger is replaced; the same id keeps that state.
            if (currentTrigger != null && !trigger.getTriggerId().equals(currentTrigger.getTriggerId())) {
                layout.resetState();
            }

            currentTrigger = trigger;

            // Stealth mode skips the icon and opens a flow straight away: the trigger's own flow
            // for single-flow, or the first visible step for multi-flow. Other modes only send the
            // analytics event and return.
            if (dataStore.isStealthMode()) {
                AnalyticsEvents.sendOptionSelectionEvent2(trigger);
                switch (triggerMode) {
                    case "SINGLE_FLOW_TRIGGER": {
                        Flow flow = dataStore.findStepById(trigger.getFlowIndex());
                        host.showFlow(flow);
                        break;
                    }
                    case "MULTI_FLOW_TRIGGER": {
                        final List<Flow> flows = dataStore.getVisibleSteps();
                        if (flows != null && flows.size() > 0) {
                            host.showFlow(flows.get(0));
                        }
                        break;
                    }
                }
                return;
            } else if (FlowConfigManager.debugEnabled) {
                return;
            }

            layout.attachToWindow();
            layout.hideProgress();
            // Read before the flag is set at the end of this method, so the first handling of a
            // trigger id sees false.
            boolean alreadyVisible = shownFlags.get(trigger.getTriggerId());
            AnalyticsEvents.sendOptionSelectionEvent2(trigger);
            // Example: a manual repeat of trigger 7, already in shownFlags, only redraws the icon
            // and skips the trigger event and bubbles. With autoTriggered true, the same trigger
            // falls through and shows them again.
            if (!autoTriggered && (alreadyVisible || dataStore.isVisible() || settings.isDismissed(trigger.getTriggerId()))) {
                refreshIcon();
                return;
            }
            // Sent with the true value on this path; onIconClicked sends the false value when it
            // re-shows a single flow from help.
            sendTriggerEvent(trigger, JinyEvents.trueValue);

            switch (triggerMode) {
                case "SINGLE_FLOW_TRIGGER":
                    showSingleFlow();
                    break;
                case "MULTI_FLOW_TRIGGER":
                    showMultiFlowHelp();
                    break;
                // AUTO_TRIGGER skips the bubbles and opens the trigger's flow at once, while
                // INDEPENDENT_TRIGGER only removes the icon.
                case "AUTO_TRIGGER":
                    openSingleFlowFromIcon();
                    break;
                case "INDEPENDENT_TRIGGER":
                    hideIcon();
            }

            // Marked after presentation, including for the independent mode, which only hid the
            // icon.
            shownFlags.put(trigger.getTriggerId(), true);
        } else {
            hideIcon();
            if (!hasTrigger()) {
                FlowConfigManager.getInstance().setLanguageCode(null);
            }
        }
    }

    /**
     * With several languages configured, shows up to two bubbles from the selected language's
     * first and second texts, skipping null or empty ones, and passes a null help key. With one
     * language, it shows the single help text under a fixed help key. Nothing is shown when no
     * language option is selected.
     */
    private void showMultiFlowHelp() {
        List<String> text = new ArrayList<>();
        Language selectedLanguage = dataStore.getSelectedLanguageOption();
        if (selectedLanguage == null) {
            return;
        }
        if (settings.hasMultipleLanguages()) {
            String firstText = selectedLanguage.getFirstText();
            if (firstText != null && !firstText.isEmpty()) {
                text.add(firstText);
            }
            String secondText = selectedLanguage.getSecondText();
            if (secondText != null && !secondText.isEmpty()) {
                text.add(secondText);
            }
            showHelpItems(text, null);
        } else {
            text.add(selectedLanguage.getHelpText());
            showHelpItems(text, "jiny_discovery_help_text");
        }
    }

    /**
     * Shows one bubble holding the displayed text of the flow option keyed by the selected
     * language's option id within the trigger's flow. It returns silently if the language, flow or
     * option is missing, and uses the trigger's stage name as the help key. Requires
     * currentTrigger to be set.
     */
    private void showSingleFlow() {
        List<String> text = new ArrayList<>();
        Language selectedLanguage = dataStore.getSelectedLanguageOption();
        if (selectedLanguage == null) {
            return;
        }
        Flow step = dataStore.findStepById(currentTrigger.getFlowIndex());
        if (step == null) {
            return;
        }
        FlowOption flowOption = step.getFlowOptions().get(selectedLanguage.getOptionId());
        if (flowOption == null) {
            return;
        }
        text.add(flowOption.getDisplayedText());
        showHelpItems(text, currentTrigger.getStageName());
    }

    /**
     * hasTrigger tells the layout whether the current trigger is multi-flow; the key, which may be
     * null, goes to the web bridge's showHelp.
     */
    private void showHelpItems(List<String> items, String key) {
        layout.showDiscoveryItems(items, hasTrigger());
        SdkCore.getInstance().getWebBridge().showHelp(key);
    }

    /**
     * Handles a tap on the icon, or a re-open from help when fromHelp is true. It hides any
     * visible flow, clears a stored dismissal and marks the trigger shown, then routes by mode.
     * Outside help, the stage and page arguments go to a floater. From help, a single-flow trigger
     * re-shows its bubble while the icon is NORMAL and otherwise opens the flow.
     * INDEPENDENT_TRIGGER matches no case and does nothing further.
     */
    public void onIconClicked(boolean fromHelp, String stageName, WebPage webTrigger, Page nativeTrigger) {
        if (currentTrigger == null) {
            return;
        }

        AnalyticsEvents.sendDiscoveryClickEvent2(currentTrigger, "jiny_discovery_icon_click");
        if (dataStore.isVisible()) {
            dataStore.hide();
        }

        Integer triggerId = currentTrigger.getTriggerId();
        if (settings.isDismissed(triggerId)) {
            settings.setDismissed(triggerId, false);
        }
        boolean alreadyVisible = shownFlags.get(triggerId);
        if (!alreadyVisible) {
            shownFlags.put(triggerId, true);
        }
        switch (currentTrigger.getTriggerMode()) {
            case "SINGLE_FLOW_TRIGGER": {
                if (!fromHelp) {
                    showFloater(stageName, webTrigger, nativeTrigger);
                } else if (layout.getIconState() == DiscoveryLayout.DiscoveryIconState.NORMAL) {
                    sendTriggerEvent(currentTrigger, JinyEvents.falseValue);
                    showSingleFlow();
                } else {
                    openSingleFlowFromIcon();
                }
                break;
            }
            case "MULTI_FLOW_TRIGGER": {
                if (!fromHelp) {
                    showMultiFlowFloater(stageName, webTrigger, nativeTrigger);
                } else {
                    openMultiFlowFromIcon();
                }
                break;
            }
            case "AUTO_TRIGGER": {
                if (!fromHelp) {
                    openAutoFlow();
                } else {
                    openSingleFlowFromIcon();
                }
                break;
            }
        }
    }

    /**
     * The autoTriggered string becomes the event's auto-trigger property, alongside the trigger
     * name and the currently selected language.
     */
    private void sendTriggerEvent(Trigger trigger, String autoTriggered) {
        JinyEvents.newEvent()
                .setEventName2(JinyEvents.triggerEvent)
                .addProperty(JinyEvents.triggerSeen, trigger.getTriggerName())
                .addProperty(JinyEvents.lang, FlowConfigManager.getInstance().getSelectedLanguage())
                .addProperty(JinyEvents.isAutoTriggered, autoTriggered)
                .send();
    }

    /**
     * Redraws the icon, or hides it for an independent trigger, and then opens the current
     * trigger's flow through the host.
     */
    private void openSingleFlowFromIcon() {
        refreshIcon();
        openFlowTrigger();
    }

    /**
     * Floater type 1 with the ids of every visible step and the current trigger;
     * showMultiFlowFloater passes the tapped stage and pages instead of the trigger.
     */
    private void openMultiFlowFromIcon() {
        JinyBottomFloaterActivity.showFloater(1, Flow.extractFlowIds(dataStore.getVisibleSteps()), null, null, currentTrigger);
    }

    private void showMultiFlowFloater(String stageName, WebPage webTrigger, Page nativeTrigger) {
        JinyBottomFloaterActivity.showFloater(1, Flow.extractFlowIds(dataStore.getVisibleSteps()), stageName, webTrigger, nativeTrigger);
    }

    /**
     * Routing goes by the current trigger's mode and the id argument is not read; other modes get
     * only the analytics event.
     */
    @Override
    public void onThoughtBubbleClick(Integer id) {
        AnalyticsEvents.sendDiscoveryClickEvent2(currentTrigger, "jiny_normal_thought_bubble_click");
        switch (currentTrigger.getTriggerMode()) {
            case "SINGLE_FLOW_TRIGGER": {
                openSingleFlowFromIcon();
                break;
            }
            case "MULTI_FLOW_TRIGGER": {
                openMultiFlowFromIcon();
                break;
            }
        }
    }

    /**
     * Uses the four-argument floater with type 1 and no step ids, stage or pages.
     */
    private void openAutoFlow() {
        JinyBottomFloaterActivity.showFloater(1, null, null, null);
    }

    /**
     * The flow index is passed to findStepById as the lookup id; onFinished calls this only when
     * that index is zero or more.
     */
    private void openFlowTrigger() {
        Flow flow = dataStore.findStepById(currentTrigger.getFlowIndex());
        host.showFlow(flow);
    }

    /**
     * Clears the shown flag so the next handleTrigger for this id presents bubbles again, then
     * turns on language mode and opens floater type 2.
     */
    @Override
    public void onLanguageBubbleClick() {
        AnalyticsEvents.sendDiscoveryClickEvent2(currentTrigger, "jiny_language_thought_bubble_click");
        shownFlags.put(currentTrigger.getTriggerId(), false);
        settings.setLanguageMode(true);
        JinyBottomFloaterActivity.showFloater(2, currentTrigger);
    }

    /**
     * Persists the dismissal for this trigger id, so later manual handleTrigger calls only refresh
     * the icon until onIconClicked clears it.
     */
    @Override
    public void onCrossClick() {
        AnalyticsEvents.sendDiscoveryClickEvent2(currentTrigger, "jiny_discovery_cross_click");
        JinyEvents.trackEvent(JinyEvents.optInEvent, JinyEvents.optIn, JinyEvents.falseValue);
        settings.setDismissed(currentTrigger.getTriggerId(), true);
        layout.dismissWithAnimation();
    }

    private void showFloater(String stageName, WebPage webTrigger, Page nativeTrigger) {
        JinyBottomFloaterActivity.showFloater(1, stageName, webTrigger, nativeTrigger);
    }

    /**
     * No-op in stealth or debug mode, and an independent trigger has its icon removed instead of
     * shown. Attaching before showIcon brings the icon back after a detach.
     */
    public void refreshIcon() {
        if (dataStore.isStealthMode() || FlowConfigManager.debugEnabled) {
            return;
        }
        if (currentTrigger != null && "INDEPENDENT_TRIGGER".equals(currentTrigger.getTriggerMode())) {
            hideIcon();
            return;
        }
        layout.attachToWindow();
        layout.showIcon();
    }

    /**
     * Also hides the pointer. For an independent trigger it runs the dismissal check in
     * onDismissed, which may clear currentTrigger.
     */
    public void resetIcon() {
        hideIcon();
        bubbleController.hidePointer();
        if (currentTrigger != null && "INDEPENDENT_TRIGGER".equals(currentTrigger.getTriggerMode())) {
            onDismissed();
        }
    }

    /**
     * Every hide path in this class goes through here, resetting the layout state before detaching
     * it.
     */
    private void hideIcon() {
        layout.resetState();
        layout.detachLayout(true);
    }

    private void updateCurrentTrigger(boolean move) {
        updateTrigger(move, currentTrigger);
    }

    /**
     * The thought bubble id keeps the icon hidden through updateTrigger with false; any other id
     * shows it again unless stealth or debug mode is on.
     */
    public void onBubbleSelected(Integer triggerId) {
        layout.hideProgress();
        if (currentTrigger == null) {
            return;
        }
        if (BubbleIds.THOUGHT.equals(triggerId)) {
            updateCurrentTrigger(false);
            return;
        }
        updateCurrentTrigger(true);
    }

    public void showIconState() {
        layout.bringToFront();
    }

    public void hideTriggerIcon() {
        hideIcon();
    }

    /**
     * True only when a trigger is set and it is multi-flow; handleTrigger treats false here as the
     * cue to drop the language code.
     */
    public boolean hasTrigger() {
        return currentTrigger != null && currentTrigger.isMultiFlow();
    }

    /**
     * Removes the trigger's step by its id string, then drops the icon and the current trigger
     * only when the frequency threshold is met.
     */
    public void onTriggerDismissed() {
        if (currentTrigger == null) {
            return;
        }
        Integer triggerId = currentTrigger.getTriggerId();
        dataStore.removeTriggerStep(triggerId.toString());
        if (dataStore.isFrequencyThresholdMet(triggerId.toString())) {
            hideIcon();
            this.currentTrigger = null;
        }
    }

    /**
     * Works like onTriggerDismissed, but records a count for the trigger instead of removing its
     * step.
     */
    public void onTriggerSnoozed() {
        if (currentTrigger == null) {
            return;
        }
        Integer triggerId = currentTrigger.getTriggerId();
        dataStore.recordTriggerCount(currentTrigger.getTriggerId().toString());
        if (dataStore.isFrequencyThresholdMet(triggerId.toString())) {
            hideIcon();
            this.currentTrigger = null;
        }
    }

    /**
     * Unlike refreshIcon, does not attach the layout or check modes; it re-enables touch and the
     * shape and commits the current position.
     */
    public void showIcon() {
        layout.setTouchEnabled(true);
        layout.setShapeVisible(true);
        layout.commitIconPosition();
    }

    @Override
    public void applyTheme() {
        layout.applyBackgroundColor();
    }

    /**
     * Pointer-move callback that bumps the stored count for the current trigger id.
     */
    @Override
    public void onMove() {
        if (currentTrigger == null) {
            return;
        }
        Integer triggerId = currentTrigger.getTriggerId();
        dataStore.bumpCount(triggerId.toString());
    }

    /**
     * Records the dismissal and forgets the trigger only when the store reports it blocked;
     * otherwise the trigger stays current.
     */
    @Override
    public void onDismissed() {
        if (currentTrigger == null) {
            return;
        }
        Integer triggerId = currentTrigger.getTriggerId();
        if (!dataStore.isTriggerBlocked(triggerId.toString())) {
            return;
        }
        dataStore.markDismissed(triggerId.toString());
        this.currentTrigger = null;
    }

    /**
     * A negative flow index means there is no flow to open, so completion falls back to the
     * dismissal check.
     */
    @Override
    public void onFinished() {
        if (currentTrigger != null && currentTrigger.getFlowIndex() >= 0) {
            openFlowTrigger();
        } else {
            onDismissed();
        }
    }

    /**
     * Native triggers use the native stage with the primary identifiers, and web triggers use the
     * web stage with the secondary ones. The pointer is then moved to the given area and view.
     */
    public void moveToAnchor(Rect area, View view, boolean nativeTrigger) {
        if (currentTrigger == null) {
            return;
        }
        if (nativeTrigger) {
            bubbleController.showPointer(currentTrigger.getNativeStage().getPageName(),
                    currentTrigger.getStageIdentifiers().getPrimary().getPageIdentifiers(),
                    currentTrigger.getNativeStage().getStageName());
        } else {
            bubbleController.showPointer(currentTrigger.getWebStage().getPageName(),
                    currentTrigger.getStageIdentifiers().getSecondary().getPageIdentifiers(),
                    currentTrigger.getWebStage().getStageName());
        }
        bubbleController.moveTo(area, view);
    }


    /**
     * A null or empty trigger leaves currentTrigger unchanged. With autoTriggered false, or in
     * stealth or debug mode, the icon is hidden; otherwise refreshIcon runs.
     */
    public void updateTrigger(boolean autoTriggered, Trigger trigger) {
        if (trigger != null && !trigger.isEmpty()) {
            this.currentTrigger = trigger;
        }
        if (dataStore.isStealthMode() || FlowConfigManager.debugEnabled || !autoTriggered) {
            hideIcon();
            return;
        }
        refreshIcon();
    }

    /**
     * Returns the trigger's name rather than its numeric id, or null when no trigger is set.
     */
    public String currentTriggerId() {
        if (currentTrigger == null) {
            return null;
        }
        return currentTrigger.getTriggerName();
    }

    public void hideIconAgain() {
        hideIcon();
    }

    public void resizeToScreen(boolean resize) {
        layout.resizeToScreen(resize);
    }

    /**
     * Attaches and shows the icon without the stealth, debug or mode checks that refreshIcon
     * applies, then sets the progress state.
     */
    public void setProgress(boolean showProgressBar, int position) {
        layout.attachToWindow();
        layout.showIcon();
        layout.setProgress(showProgressBar, position);
    }

    /**
     * After clearing, every trigger id reads as not shown, so the next handleTrigger presents
     * bubbles again.
     */
    public void clearShownFlags() {
        if (shownFlags != null) {
            shownFlags.clear();
        }
    }

}
