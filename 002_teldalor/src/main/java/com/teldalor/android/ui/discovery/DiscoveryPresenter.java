/*
 * Decides how a trigger is presented and reacts to every click or pointer event on it.
 * showDiscovery and updateDiscovery set currentDiscovery, and most handlers act on that shared
 * trigger, so one of them must run first. In stealth mode it starts flows directly with no UI;
 * otherwise it attaches the layout and, by trigger mode and by whether the trigger was already
 * shown or muted, shows thought or block cards, shows the icon and starts a flow, launches the
 * bottom floater activity, or hides. Per-trigger shown flags live in this instance, while mute and
 * first-time state go through the settings store, and each decision or click sends an analytics
 * event.
 */
package com.teldalor.android.ui.discovery;

import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.View;

import com.teldalor.android.Defaults;
import com.teldalor.android.EventNames;
import com.teldalor.android.Jiny;
import com.teldalor.android.Refreshable;
import com.teldalor.android.data.models.config.Overlay;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleOption;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.guide.PrefsStore;
import com.teldalor.android.pointer.PointerController2;
import com.teldalor.android.pointer.PointerDataListener;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryPresenter implements
        DiscoveryBubbleListener, Refreshable, PointerController2.Callback, DiscoveryOptionListener {

    private final DiscoveryLayout layout;
    private final PointerController2 presenterHelper;
    private GuideState dataManager;
    private PrefsStore sessionTracker;
    private PointerDataListener flowController;

    /**
     * Keyed by trigger id; true once that trigger was auto-shown or its icon clicked. An absent
     * key reads as false, so a new trigger counts as not yet shown.
     */
    private SparseBooleanArray shownFlags = new SparseBooleanArray();
    private Trigger currentDiscovery;

    /**
     * Passes this presenter as two of the layout's arguments, and registers it below as the guide
     * state's callback.
     */
    public DiscoveryPresenter(PointerDataListener flowController, DiscoveryCallback layoutListener) {
        this.layout = new DiscoveryLayout(
                Jiny.getApplication(),
                layoutListener,
                this,
                this
        );
        this.flowController = flowController;
        this.dataManager = Jiny.getPreferences();
        this.sessionTracker = Jiny.getSettings();
        this.presenterHelper = new PointerController2(this);

        dataManager.setCallback(this);
    }

    /**
     * On a first-time session shows up to two onboarding texts, skipping any that are null or
     * empty; otherwise shows the single help text. If both onboarding texts are empty, an empty
     * list still goes to showTextCard. Does nothing when no locale texts are loaded.
     */
    private void showMultiFlowThoughts() {
        List<String> thoughts = new ArrayList<>();
        LocaleTexts texts = dataManager.getLocaleTexts();
        if (texts == null) return;

        if (sessionTracker.isFirstTime()) {
            String first = texts.getOnboardingFirstText();
            if (first != null && !first.isEmpty()) {
                thoughts.add(first);
            }
            String second = texts.getOnboardingSecondText();
            if (second != null && !second.isEmpty()) {
                thoughts.add(second);
            }
            showTextCard(thoughts, null);
        } else {
            thoughts.add(texts.getJinyHelpText());
            showTextCard(thoughts, "jiny_discovery_help_text");
        }
    }

    /**
     * Needs currentDiscovery set. Returns silently if the locale texts, the flow for the trigger's
     * flow index or that flow's option for the current locale id is missing. A trigger with an
     * overlay gets a block card; without one, the option's displayed text is shown as a thought.
     */
    private void showSingleFlowThoughts() {
        List<String> thoughts = new ArrayList<>();
        LocaleTexts texts = dataManager.getLocaleTexts();
        if (texts == null) return;

        Flow flow = dataManager.getFlowById(currentDiscovery.getFlowIndex());
        if (flow == null) return;

        LocaleOption info = flow.getFlowOptions().get(texts.getLocaleId());
        if (info == null) return;

        Overlay discoveryInfo = currentDiscovery.getDiscoveryInfo();

        if (discoveryInfo == null) {
            thoughts.add(info.getDisplayedText());
            showTextCard(thoughts, currentDiscovery.getStageName());
        } else {
            showBlockCard(discoveryInfo, currentDiscovery.getStageName());
        }
    }

    private void showBlockCard(Overlay discoveryInfo, String stageName) {
        layout.showForceDiscovery(discoveryInfo, currentDiscovery != null && currentDiscovery.isHideKeyboard());
        Jiny.getTracker().playMusic(stageName);
    }

    private void showTextCard(List<String> thoughts, String stageName) {
        // Cards are dismissible only for multi-flow triggers (see isDismissible).
        layout.showThoughtSequence(thoughts, isDismissible(), currentDiscovery != null && currentDiscovery.isHideKeyboard());
        Jiny.getTracker().playMusic(stageName);
    }

    /**
     * The prompt type is the overlay's type, or NORMAL_DISCOVERY when the trigger has no overlay.
     * Returns the nested map produced by send(), which callers hand to the analytics sender.
     */
    private Map<String, Map<String, String>> buildEventParams(Trigger trigger, String discoveryState) {
        EventNames.EventBuilder builder = EventNames
                .newEventBuilder()
                .setEventName(EventNames.triggerEvent)
                .putParam(EventNames.triggerName, trigger.getName())
                .putParam(EventNames.lang, dataManager.getSelectedLocale())
                .putParam(EventNames.discoveryState, discoveryState)
                .putParams(EventNames.getCommonParams());

        if (trigger.getDiscoveryInfo() != null)
            builder.putParam(EventNames.promptType, trigger.getDiscoveryInfo().getType());
        else
            builder.putParam(EventNames.promptType, "NORMAL_DISCOVERY");
        return builder.send();
    }

    /**
     * Refreshes first so the icon is on screen, then hands the current trigger's flow to the flow
     * controller.
     */
    private void showIconAndStartFlow() {
        refreshDiscovery();
        startFlowForCurrent();
    }

    /**
     * Opens the floater with mode 1, the ids of all pending flows and the current trigger.
     */
    private void launchFloaterFromTrigger() {
       JinyBottomFloaterActivity.launchFlow(1, Flow.extractFlowIds(dataManager.getPendingElements()), null, null, currentDiscovery);
    }

    private void launchFloaterWithFlow(String step, WebPage web, NativePage page) {
        JinyBottomFloaterActivity.launchNativeFlow(1, Flow.extractFlowIds(dataManager.getPendingElements()), step, web, page);
    }

    /**
     * Opens a single flow page; launchFloaterDefault uses the same call with every argument null.
     */
    private void launchFloaterForFlow(String flowId, WebPage web, NativePage page) {
        JinyBottomFloaterActivity.launchNativePage(1, flowId, web, page);
    }

    private void launchFloaterDefault() {
        JinyBottomFloaterActivity.launchNativePage(1, null, null, null);
    }

    /**
     * The flow found for the trigger's flow index is passed on as is, including null when nothing
     * matches.
     */
    private void startFlowForCurrent() {
        Flow flow = dataManager.getFlowById(currentDiscovery.getFlowIndex());
        flowController.onStepChanged(flow);
    }

    /**
     * updateDiscovery keeps the same trigger here, so only the show flag has an effect.
     */
    private void applyDiscoveryState(boolean changed) {
        updateDiscovery(changed, currentDiscovery);
    }

    /**
     * Opt-in event for the current trigger; callers pass the true value for accepting clicks and
     * the false value for the cross and opt-out.
     */
    private Map<String, Map<String, String>> buildEventParams(String optIn) {
        EventNames.EventBuilder builder = EventNames
                .newEventBuilder()
                .setEventName(EventNames.triggerOptInEvent)
                .putParam(EventNames.triggerName, currentDiscovery.getName())
                .putParam(EventNames.optIn, optIn)
                .putParam(EventNames.lang, Jiny.getPreferences().getSelectedLocale())
                .putParams(EventNames.getCommonParams());

        if (currentDiscovery.getDiscoveryInfo() != null)
            builder.putParam(EventNames.promptType, currentDiscovery.getDiscoveryInfo().getType());
        else
            builder.putParam(EventNames.promptType, "NORMAL_DISCOVERY");
        return builder.send();
    }

    private void openLanguageFloater() {
        // Clearing the shown flag and setting first time makes the next showDiscovery auto-show
        // this trigger again with the onboarding texts, after the user picks a language in the
        // floater opened with mode 2.
        shownFlags.put(currentDiscovery.getId(), false);
        sessionTracker.setFirstTime(true);
        JinyBottomFloaterActivity.launchTrigger(2, currentDiscovery);
    }

    public void showDiscovery(Trigger discovery, boolean wasClicked) {
        String type = discovery.getMode();
        // A trigger with no mode, or a default trigger, hides the layout. isDismissible is
        // evaluated here against the previous currentDiscovery, since it is not yet replaced, so
        // the region is cleared unless the previous trigger was multi-flow.
        if (type == null || discovery.isDefault()) {hideDiscovery(); if(!isDismissible()) {Jiny.getPreferences().setRegion(null);} return;}
        // Only a change of trigger id resets the layout state; showing the same trigger again
        // keeps it.
        if(currentDiscovery != null && !discovery.getId().equals(currentDiscovery.getId())) {
            layout.resetState();
        }
        currentDiscovery = discovery;

        // Stealth mode shows nothing: it logs an auto discovery and starts the single flow, or the
        // first pending flow for multi-flow triggers. Other modes only log.
        if (dataManager.isStealthMode()) {
            AnalyticsSender.sendTriggerModeEvent(discovery, buildEventParams(discovery, "AUTO_DISCOVERY"));
            switch (type) {
                case "SINGLE_FLOW_TRIGGER":
                    Flow flow = dataManager.getFlowById(discovery.getFlowIndex());
                    flowController.onStepChanged(flow);
                    break;
                case "MULTI_FLOW_TRIGGER":
                    List<Flow> groupedFlows = dataManager.getPendingElements();
                    if (groupedFlows != null && groupedFlows.size() > 0)
                        flowController.onStepChanged(groupedFlows.get(0));
                    break;
            }
            return;
        }

        // Returns before the layout is attached, so nothing appears while the icon is hidden.
        if (GuideState.iconHidden) return;

        // Attaching happens before the shown check, so the layout is on screen in both branches
        // below.
        layout.attachToWindow(discovery.isHideKeyboard());
        layout.hideProgress();

        boolean alreadyShown = shownFlags.get(discovery.getId());
        // A click always shows the discovery. Otherwise it is auto-shown only once per id, and
        // only when no tooltip is up and the user has not muted it. For example, after the cross
        // is clicked the else branch runs: icon only, with a NO_DISCOVERY event.
        if (wasClicked || (!alreadyShown && !dataManager.isTooltipShowing() && !sessionTracker.isMutedFor(discovery.getId()))) {
            AnalyticsSender.sendTriggerModeEvent(discovery, buildEventParams(discovery, "AUTO_DISCOVERY"));
            switch (type) {
                case "SINGLE_FLOW_TRIGGER":
                    // Auto-start lays out the icons on the saved side and starts the flow at once;
                    // otherwise a thought card asks first.
                    if (discovery.isAutoStart()) {
                        boolean alignment = Jiny.getPreferences().isLeftAligned();
                        layout.layoutIcons(alignment);
                        showIconAndStartFlow();
                    } else {
                        showSingleFlowThoughts();
                    }
                    break;

                case "MULTI_FLOW_TRIGGER":
                    if (discovery.isAutoStart()) launchFloaterFromTrigger();
                    else showMultiFlowThoughts();
                    break;

                case "AUTO_TRIGGER":
                    boolean alignment = Jiny.getPreferences().isLeftAligned();
                    layout.layoutIcons(alignment);
                    showIconAndStartFlow();
                    break;

                case "INDEPENDENT_TRIGGER":
                    // Independent triggers hide the layout but are still marked shown below.
                    hideDiscovery();
                    break;
            }
            // Set for every mode, including modes no case matches.
            shownFlags.put(discovery.getId(), true);
        } else {
            refreshDiscovery();
            AnalyticsSender.sendTriggerModeEvent(discovery, buildEventParams(discovery, "NO_DISCOVERY"));
        }
    }

    /**
     * flag true acts in place (thoughts or starting a flow), false opens the floater at the given
     * flow, web or native page. Clicking the icon unmutes the trigger and marks it shown whatever
     * its mode.
     */
    public void onIconClick(boolean flag, String flowId, WebPage webPage, NativePage nativePage) {

        if (currentDiscovery == null) return;

        if (dataManager.isTooltipShowing()) {
            dataManager.hideTooltips();
        }

        final Integer id = currentDiscovery.getId();

        if (sessionTracker.isMutedFor(id)) {
            sessionTracker.setMutedFor(id, false);
        }

        if (!shownFlags.get(id)) {
            shownFlags.put(id, true);
        }

        switch (currentDiscovery.getMode()) {

            case "SINGLE_FLOW_TRIGGER":
                if (!flag) {
                    AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_discovery_icon_click", null);
                    launchFloaterForFlow(flowId, webPage, nativePage);
                } else {
                    // In the NORMAL icon state the click shows the thought card with a manual
                    // discovery event; in any other state it counts as an opt-in and starts the
                    // flow.
                    if (layout.getIconState() == DiscoveryLayout.DiscoveryIconState.NORMAL) {
                        Map<String, Map<String, String>> params =
                                buildEventParams(currentDiscovery, "MANUAL_DISCOVERY");
                        AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_discovery_icon_click", params);
                        showSingleFlowThoughts();
                    } else {
                        Map<String, Map<String, String>> params = buildEventParams(EventNames.trueValue);
                        AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_discovery_icon_click", params);
                        showIconAndStartFlow();
                    }
                }
                break;

            // Multi-flow clicks always open the floater: at the given page when flag is false, or
            // from the trigger when true.
            case "MULTI_FLOW_TRIGGER":
                AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_discovery_icon_click", null);
                if (!flag) {
                    launchFloaterWithFlow(flowId, webPage, nativePage);
                } else {
                    launchFloaterFromTrigger();
                }
                break;

            case "AUTO_TRIGGER":
                if (!flag) {
                    AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_discovery_icon_click", null);
                    launchFloaterDefault();
                } else {
                    Map<String, Map<String, String>> params = buildEventParams(EventNames.trueValue);
                    AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_discovery_icon_click", params);
                    showIconAndStartFlow();
                }
                break;
        }
    }

    @Override
    public void onThoughtBubbleClick(Integer index) {
        Map<String, Map<String, String>> params = buildEventParams(EventNames.trueValue);
        AnalyticsSender.sendDiscoveryClickEvent(currentDiscovery, index, "jiny_normal_thought_bubble_click", params);

        switch (currentDiscovery.getMode()) {
            case "SINGLE_FLOW_TRIGGER":
                showIconAndStartFlow();
                break;

            case "MULTI_FLOW_TRIGGER":
                launchFloaterFromTrigger();
                break;

        }

    }

    @Override
    public void onLanguageBubbleClick() {
        AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_language_thought_bubble_click", null);
        openLanguageFloater();
    }

    @Override
    public void onCrossClick() {
        Map<String, Map<String, String>> params = buildEventParams(EventNames.falseValue);
        AnalyticsSender.sendDiscoveryClickEventWithName(currentDiscovery, "jiny_discovery_cross_click", params);
        sessionTracker.setMutedFor(currentDiscovery.getId(), true);
        layout.suppressDiscovery();
    }

    /**
     * Does nothing in stealth mode or while the icon is hidden. Independent triggers hide;
     * otherwise the icon is shown, even when there is no current trigger.
     */
    public void refreshDiscovery() {
        if (dataManager.isStealthMode() || GuideState.iconHidden)
            return;
        if(currentDiscovery!=null && "INDEPENDENT_TRIGGER".equals(currentDiscovery.getMode())){
            hideDiscovery();
        } else {
            // Without a trigger the keyboard flag is false.
            layout.attachToWindow(currentDiscovery != null && currentDiscovery.isHideKeyboard());
            layout.showIconNow();
        }
    }

    /**
     * Hides both layout and pointer; an independent trigger is also treated as a dismissed
     * pointer, which can clear currentDiscovery.
     */
    public void onResumeDiscovery() {

        hideDiscovery();
        presenterHelper.hidePointer();

        if(currentDiscovery!=null && "INDEPENDENT_TRIGGER".equals(currentDiscovery.getMode())){
            onPointerDismissed();
        }

    }

    public void hideDiscovery() {
        layout.resetState();
        layout.removeFromParent(true);
    }

    /**
     * Any state other than UNSET_VALUE shows the discovery.
     */
    public void onDiscoveryStateChanged(Integer state) {
        // Progress is hidden even when there is no trigger.
        layout.hideProgress();
        if (currentDiscovery == null)
            return;
        if (Defaults.UNSET_VALUE.equals(state)) {
            applyDiscoveryState(false);
        } else {
            applyDiscoveryState(true);
        }
    }

    public void refreshLayout() {
        layout.bringRootToFront();
    }

    public void dismissDiscovery() {
        hideDiscovery();
    }

    /**
     * True only for a current multi-flow trigger.
     */
    public boolean isDismissible() {
        return currentDiscovery != null && currentDiscovery.isMultiFlow();
    }

    /**
     * Records a success for the trigger; once its limit is reached the layout hides and
     * currentDiscovery is cleared, so handlers with a null check then do nothing.
     */
    public void onAcknowledged() {

        if(currentDiscovery==null)
            return;

        final Integer id = currentDiscovery.getId();

        dataManager.markTriggerSuccess(id.toString());

        if(dataManager.isTriggeredLimitReached(id.toString())) {
            hideDiscovery();
            currentDiscovery = null;
        }

    }

    /**
     * Same as onAcknowledged, but records a show instead of a success.
     */
    public void onSwipeAway() {

        if(currentDiscovery==null)
            return;

        final Integer id = currentDiscovery.getId();

        dataManager.markTriggerShown(id.toString());

        if(dataManager.isTriggeredLimitReached(id.toString())) {
            hideDiscovery();
            currentDiscovery = null;
        }

    }

    public void showLayoutState() {
        layout.setTouchEnabled(true);
        layout.setIconHighlighted(true);
        layout.snapIconBack();
    }



    @Override
    public void refresh() {
        layout.applyTheme();
    }

    /**
     * Counts one show of the current trigger on each call.
     */
    @Override
    public void onPointerMoved() {

        if(currentDiscovery==null)
            return;

        final Integer id = currentDiscovery.getId();

        dataManager.incrementTriggerShowed(id.toString());

    }

    /**
     * The closed event is sent before the check, so it is sent even when canShowTrigger is false
     * and the trigger stays current. Otherwise the flag is set and the trigger is cleared.
     */
    @Override
    public void onPointerDismissed() {

        if(currentDiscovery==null)
            return;

        AnalyticsSender.sendIndependentTriggerClosedEvent(currentDiscovery);

        final Integer id = currentDiscovery.getId();

        if(!dataManager.canShowTrigger(id.toString()))
            return;

        dataManager.setFlagSet(id.toString());

        currentDiscovery = null;

    }

    @Override
    public void onPointerClicked() {

        // A flow index of 0 or more means the pointer starts that flow; a negative index, or no
        // trigger, is handled as a dismissal.
        if(currentDiscovery!=null && currentDiscovery.getFlowIndex()>=0){
            AnalyticsSender.sendIndependentTriggerClosedEvent(currentDiscovery);
            startFlowForCurrent();
        } else {
            onPointerDismissed();
        }

    }

    /**
     * withAnimation picks the native stage's pointer type, animation and tooltip; false picks the
     * web stage's. The pointer is then moved onto the given bounds and view.
     */
    public void applyTutorialPosition(Rect boundsRect, View targetView, boolean withAnimation) {

        if(currentDiscovery==null)
            return;

        if (withAnimation) {
            presenterHelper.showPointer(currentDiscovery.getNativeStage().getPointerType(), currentDiscovery.getStageIdentifiers().getNativeStage().getPointerAnimation(), currentDiscovery.getNativeStage().getTooltipInfo() );
        } else {
            presenterHelper.showPointer(currentDiscovery.getWebStage().getPointerType(), currentDiscovery.getStageIdentifiers().getWebStage().getPointerAnimation(), currentDiscovery.getWebStage().getTooltipInfo());
        }

        presenterHelper.updateTarget(boundsRect, targetView);

    }

    /**
     * A null or default trigger leaves currentDiscovery unchanged. The icon is shown only when
     * show is true, stealth mode is off and the icon is not hidden.
     */
    public void updateDiscovery(boolean show, Trigger discovery) {
        if (discovery != null && !discovery.isDefault()) {
            currentDiscovery = discovery;
        }
        if (!dataManager.isStealthMode() && !GuideState.iconHidden && show) {
            refreshDiscovery();
            return;
        }
        hideDiscovery();
    }

    /**
     * Null when there is no current trigger.
     */
    public String getTriggerName() {
        if (currentDiscovery == null)
            return null;
        return currentDiscovery.getName();
    }

    public void closeDiscovery() {
        hideDiscovery();
    }

    public void setLayoutVisible(boolean visible) {
        layout.updateLayout(visible,  currentDiscovery != null && currentDiscovery.isHideKeyboard());
    }

    @Override
    public void onOptIn() {

        Map<String, Map<String, String>> params = buildEventParams(EventNames.trueValue);

        startFlowForCurrent();

        HashMap<String, String> actionParams = new HashMap<>();
        actionParams.put("opt_in_click", String.valueOf(true));
        AnalyticsSender.sendDiscoveryClickEventWithMap(currentDiscovery, actionParams, params);

    }

    @Override
    public void onOptOut() {

        Map<String, Map<String, String>> params = buildEventParams(EventNames.falseValue);
        sessionTracker.setMutedFor(currentDiscovery.getId(), true);

        HashMap<String, String> actionParams = new HashMap<>();
        actionParams.put("opt_out_click", String.valueOf(true));
        AnalyticsSender.sendDiscoveryClickEventWithMap(currentDiscovery, actionParams, params);

    }

    @Override
    public void onLanguageClick() {

        HashMap<String, String> actionParams = new HashMap<>();
        actionParams.put("lang_btn_click", String.valueOf(true));
        AnalyticsSender.sendDiscoveryClickEventWithMap(currentDiscovery, actionParams, null);

        openLanguageFloater();
    }

    /**
     * Unlike refreshDiscovery, this does not check stealth mode or the hidden-icon flag before
     * showing the icon with its progress.
     */
    public void setLayoutState(boolean loading, int dots) {
        layout.attachToWindow(currentDiscovery != null && currentDiscovery.isHideKeyboard());
        layout.showIconNow();
        layout.updateProgress(loading, dots);
    }

    /**
     * Every trigger can auto-show again, and the next multi-flow thoughts use the onboarding
     * texts.
     */
    public void clearShownFlags() {
        shownFlags.clear();
        sessionTracker.setFirstTime(true);
    }

}
