/*
 * Builds the small model objects that make up an analytics event, one builder per part: panel and
 * click flags, flow, page, stage, sound, locale, device, trigger and experiment details. Most
 * builders start from an empty model and set only the fields whose inputs are present, so absent
 * inputs leave defaults instead of failing. The builders keyed by a type name set one flag chosen
 * by that name. Several read shared state through Jiny (preferences, session tracker, current
 * activity) and GuideState statics, so their output reflects that state at call time, and time
 * fields come from TimeUtils.
 */
package com.teldalor.android.events;

import com.teldalor.android.Jiny;
import com.teldalor.android.audio.AudioController;
import com.teldalor.android.audio.SoundPlayer;
import com.teldalor.android.data.models.DiscoveryState;
import com.teldalor.android.data.models.events.BottomActivityStateInfo;
import com.teldalor.android.data.models.events.CallbacksInfo;
import com.teldalor.android.data.models.events.ClientPreference;
import com.teldalor.android.data.models.events.DeviceInfo;
import com.teldalor.android.data.models.events.DiscoveryIconMetrics;
import com.teldalor.android.data.models.events.DiscoveryItemClickInfo;
import com.teldalor.android.data.models.events.ExperimentInfo;
import com.teldalor.android.data.models.events.FlowInfo;
import com.teldalor.android.data.models.events.GoogleUserInfo;
import com.teldalor.android.data.models.events.LanguageSettings;
import com.teldalor.android.data.models.events.MenuItemClickInfo;
import com.teldalor.android.data.models.events.PageInfo;
import com.teldalor.android.data.models.events.PilotConfig;
import com.teldalor.android.data.models.events.PointerState;
import com.teldalor.android.data.models.events.SoundInfo;
import com.teldalor.android.data.models.events.StageInfo;
import com.teldalor.android.data.models.events.TimeInfo;
import com.teldalor.android.data.models.events.TriggerInfo;
import com.teldalor.android.data.models.events.TypeInfo;
import com.teldalor.android.data.models.config.Overlay;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.AppUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EventFactory {
    /**
     * Chooses one visibility flag from the type name; an unknown name returns an info with no flag
     * set, and a null name throws from the string switch. The branch value is copied only for the
     * option panel.
     */
    static BottomActivityStateInfo panelEvent(String typeName, Boolean branch) {
        BottomActivityStateInfo info = new BottomActivityStateInfo();

        switch (typeName) {
            case "jiny_disable_assistant_panel":
                info.setDisableAssistantPanelVisible(true);
                break;

            case "jiny_option_panel":
                info.setOptionPanelVisible(true);
                info.setBranchEnabled(branch);
                break;

            case "jiny_language_panel":
                info.setLanguagePanelVisible(true);
                break;
        }

        return info;
    }

    static DiscoveryItemClickInfo settingsPayload(Map<String, Map<String, String>> map) {
        DiscoveryItemClickInfo info = new DiscoveryItemClickInfo();

        info.setDiscoveryClickInfo(map);
        return info;
    }

    /**
     * Sets one click flag from the type name. The index is recorded only for a normal thought
     * bubble click and only when non-null, so "jiny_discovery_icon_click" with index 3 ignores the
     * 3.
     */
    static DiscoveryItemClickInfo clickEvent(Integer index, String typeName) {
        DiscoveryItemClickInfo info = new DiscoveryItemClickInfo();

        switch (typeName) {
            case "jiny_discovery_icon_click":
                info.setDiscoveryIconClick(true);
                break;

            case "jiny_discovery_cross_click":
                info.setDiscoveryCrossClick(true);
                break;

            case "jiny_normal_thought_bubble_click":
                info.setNormalThoughtBubbleClick(true);
                if (index != null) {
                    info.setNormalThoughtBubbleClickedIndex(index);
                }
                break;

            case "jiny_language_thought_bubble_click":
                info.setLanguageThoughtBubbleClick(true);
                break;
        }
        return info;
    }

    /**
     * One matching type name sets one flag; any other name yields an empty MenuItemClickInfo.
     */
    static MenuItemClickInfo buttonClickEvent(String typeName) {
        MenuItemClickInfo info = new MenuItemClickInfo();

        switch (typeName) {
            case "jiny_cross_button_click":
                info.setCrossButtonClick(true);
                break;

            case "jiny_repeat_button_click":
                info.setRepeatButtonClick(true);
                break;

            case "jiny_mute_button_click":
                info.setMuteButtonClick(true);
                break;

            case "jiny_option_selection_click":
                info.setOptionSelectedClick(true);
                break;

            case "jiny_language_selection_click":
                info.setLanguageSelectedClick(true);
                break;

            case "jiny_language_change_button_click":
                info.setChangeLanguageButtonClick(true);
                break;

            case "jiny_center_bar_button_click":
                info.setCentreBarClick(true);
                break;
        }
        return info;
    }

    /**
     * Only the destroy and disable names set a flag; other names return an empty info.
     */
    static CallbacksInfo lifecycleEvent(String typeName) {
        CallbacksInfo info = new CallbacksInfo();

        switch (typeName) {
            case "jiny_destroy":
                info.setJinyDestroy(true);
                break;

            case "jiny_disable":
                info.setJinyDisable(true);
                break;
        }
        return info;
    }

    /**
     * With a null flow the result stays empty. When branch is true, the given flow fills the
     * branch fields and the regular flow fields come from the session tracker's stored pages; if
     * nothing is stored, those stay unset. branch is unboxed, so a null branch with a non-null
     * flow throws.
     */
    static FlowInfo sessionEvent(Flow flow, Boolean branch) {
        FlowInfo info = new FlowInfo();

        if (flow != null) {
            if (branch) {
                info.setIsBranch(true);
                info.setBranchFlowId(flow.getFlowId() + "");
                info.setBranchFlowName(flow.getFlowName());
                // The first flow in the stack is the one the branch started from
                List<Flow> flows = Jiny.getSessionManager().getTracker().getStoredPages();
                if (flows != null && !flows.isEmpty()) {
                    Flow orgFlow = flows.get(0);
                    info.setFlowId(orgFlow.getFlowId() + "");
                    info.setFlowName(orgFlow.getFlowName());
                }
            } else {
                info.setFlowId(flow.getFlowId() + "");
                info.setFlowName(flow.getFlowName());
                info.setIsBranch(false);
            }
        }
        return info;
    }

    /**
     * Unlike sessionEvent, the origin flow is passed in instead of read from the tracker. When
     * branch is true, destinationFlow is dereferenced, so it must be non-null there; in the
     * non-branch case it is ignored.
     */
    static FlowInfo transitionEvent(Flow sourceFlow, Flow destinationFlow, Boolean branch) {
        FlowInfo info = new FlowInfo();

        if (sourceFlow != null) {
            if (branch) {
                info.setIsBranch(true);
                info.setBranchFlowId(destinationFlow.getFlowId() + "");
                info.setBranchFlowName(destinationFlow.getFlowName());
                info.setFlowId(sourceFlow.getFlowId() + "");
                info.setFlowName(sourceFlow.getFlowName());
            } else {
                info.setFlowId(sourceFlow.getFlowId() + "");
                info.setFlowName(sourceFlow.getFlowName());
                info.setIsBranch(false);
            }
        }
        return info;
    }

    /**
     * Leaves the ad id unset when preferences hold a null or empty one.
     */
    static GoogleUserInfo googleUserInfo() {
        GoogleUserInfo info = new GoogleUserInfo();
        String id = Jiny.getPreferences().getAdId();
        if (id != null && !id.isEmpty()) {
            info.setGoogleAdId(id);
        }
        return info;
    }

    /**
     * Returns null, not a partial object, when no selected locale is stored, even if a region
     * exists; a missing region falls back to the fixed value "ang".
     */
    static LanguageSettings localeInfo() {
        LanguageSettings info = new LanguageSettings();

        GuideState preferences = Jiny.getPreferences();
        String norm = preferences.getRegion();
        info.setAppLocale(norm != null ? norm : "ang");

        String language = preferences.getSelectedLocale();
        if (language != null && !language.isEmpty()) {
            info.setCurrentLanguage(language);
        } else {
            return null;
        }
        return info;
    }

    /**
     * Keeps the raw mode string and also flags the two known modes; other modes get only the raw
     * string, and a null or empty mode gives an empty PointerState.
     */
    static PointerState uiModeEvent(String mode) {
        PointerState event = new PointerState();

        if (mode != null && !mode.isEmpty()) {
            event.setPointerType(mode);

            switch (mode) {
                case "NORMAL":
                    event.setNormalPointerType(true);
                    break;

                case "NEGATIVE_UI":
                    event.setNegativePointerType(true);
                    break;
            }
        }
        return event;
    }

    /**
     * pageId is stored as its decimal string, so 42 becomes "42"; null or empty arguments leave
     * their fields unset.
     */
    static PageInfo deviceEvent(Integer pageId, String pageName, String pageType) {
        PageInfo event = new PageInfo();

        if (pageId != null) {
            event.setPageId(pageId.toString());
        }

        if (pageName != null && !pageName.isEmpty()) {
            event.setPageName(pageName);
        }

        if (pageType != null && !pageType.isEmpty()) {
            event.setPageType(pageType);
        }

        // getCanonicalName returns null for anonymous and local classes, which is why the name is
        // checked before use; getCurrentActivity must be non-null here or this line throws.
        String name = Jiny.getCurrentActivity().getClass().getCanonicalName();

        if (name != null && !name.isEmpty()) {
            event.setClientActivityName(name);
        }
        return event;
    }

    /**
     * In stealth mode only the sound name is recorded, and volume and player details are skipped.
     */
    static SoundInfo mediaEvent(String name) {
        SoundInfo event = new SoundInfo();

        if (name != null && !name.isEmpty()) {
            event.setSoundName(name);
        }

        if (Jiny.getPreferences().isStealthMode()) {
            return event;
        }

        // The cast drops any fraction, so a volume of 73.9 is reported as "73".
        int volume = (int) AppUtils.getVolumePercent();
        event.setVolumeLevel(String.valueOf(volume));

        AudioController audioController = Jiny.getTracker();
        // If the tracker allows the sound, it is reported as TTS; otherwise, including when there
        // is no tracker, it is MEDIA and the sound id from SoundPlayer, when found, is stored as
        // the version.
        if (audioController != null && audioController.isSoundAllowed(name)) {
            event.setPlayerType("TTS");
        } else {
            event.setPlayerType("MEDIA");

            Integer id = SoundPlayer.getSoundId(name);
            if (id != null) {
                event.setSoundVersion(id.toString());
            }
        }
        return event;
    }

    /**
     * Each field is set only when its argument is present, and strings only when non-empty, so any
     * mix of nulls is accepted.
     */
    static StageInfo itemEvent(Integer id, String name, String type, Boolean success) {
        StageInfo event = new StageInfo();

        if (id != null) {
            event.setStageId(id + "");
        }

        if (name != null && !name.isEmpty()) {
            event.setStageName(name);
        }

        if (type != null && !type.isEmpty()) {
            event.setStageType(type);
        }

        if (success != null) {
            event.setSuccess(success);
        }
        return event;
    }

    /**
     * Both values are taken from TimeUtils at call time.
     */
    public static TimeInfo basicInfo() {
        String timestamp = TimeUtils.currentTimestamp();
        String timeZone = TimeUtils.timeZoneId();

        TimeInfo event = new TimeInfo();
        event.setTimestamp(timestamp);
        event.setTimeZone(timeZone);
        return event;
    }

    /**
     * Joins two random UUID strings with "JINY" in between; each UUID string is 36 characters, so
     * the id is 76 characters long.
     */
    static String generateUniqueId() {
        return UUID.randomUUID() + "JINY" + UUID.randomUUID();
    }

    /**
     * The checks run in priority order: a showing tooltip reports MUTED even when the floater is
     * showing or the tracker is active, then OPTION for the bottom floater, then DISCOVERY for an
     * active tracker, else NORMAL. Hibernate state is recorded independently of that choice.
     */
    static DiscoveryIconMetrics discoveryEvent() {
        DiscoveryIconMetrics event = new DiscoveryIconMetrics();

        event.setIsInHibernate(Jiny.isPassive());

        if (Jiny.getPreferences().isTooltipShowing()) {
            event.setDiscoveryIconState(String.valueOf(DiscoveryState.MUTED));
        } else if (Jiny.isBottomFloaterShowing()) {
            event.setDiscoveryIconState(DiscoveryState.OPTION.toString());
        } else if (Jiny.getSessionManager().getTracker().isActive()) {
            event.setDiscoveryIconState(String.valueOf(DiscoveryState.DISCOVERY));
        } else {
            event.setDiscoveryIconState(String.valueOf(DiscoveryState.NORMAL));
        }
        return event;
    }

    /**
     * Returns null for a missing trigger and for one whose mode is "MULTI_FLOW_TRIGGER"; otherwise
     * copies name and id, and wraps the overlay type in a TypeInfo only when discovery info
     * exists.
     */
    static TriggerInfo multiFlowEvent(Trigger trigger) {
        if (trigger == null || "MULTI_FLOW_TRIGGER".equals(trigger.getMode())) {
            return null;
        }

        TriggerInfo info = new TriggerInfo();

        info.setTriggerName(trigger.getName());
        info.setTriggerId(trigger.getId() + "");

        Overlay attention = trigger.getDiscoveryInfo();
        if (attention != null) {
            info.setDiscoveryInfo(new TypeInfo(attention.getType()));
        }
        return info;
    }

    /**
     * Returns the DeviceInfo held by preferences directly instead of building a new one.
     */
    static DeviceInfo sdkConfig() {
        return Jiny.getPreferences().getDeviceInfo();
    }

    static ClientPreference sessionInfo() {
        ClientPreference info = new ClientPreference();

        info.setApiKey(Jiny.getPreferences().getApiKey());
        return info;
    }

    /**
     * Reads the config version from the GuideState static field, so it reports whatever value is
     * currently stored there.
     */
    static PilotConfig appStateEvent() {
        PilotConfig event = new PilotConfig();

        event.setPilotConfigVersion(GuideState.configVersion);
        event.setStealthMode(Jiny.getPreferences().isStealthMode());
        return event;
    }

    /**
     * Returns null while no experiment code is set, so callers get no experiment part in that
     * case.
     */
    public static ExperimentInfo pendingEvent() {
        if (GuideState.experimentCode == null) {
            return null;
        }

        ExperimentInfo event = new ExperimentInfo();
        event.setExperimentCode(GuideState.experimentCode);
        return event;
    }
}
