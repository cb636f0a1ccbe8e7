/*
 * The parts are built from SDK and flow config state: click flags from event names, app package
 * data, panel lifecycle flags, flow and stage ids, selected language, timestamp, icon state and
 * region. Each builder returns a fresh model. createDiscoveryClickInfo and createDiscoveryInfo can
 * return null, which AnalyticsEvents passes on as a missing part.
 */
package com.teldalor.android.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.DiscoveryState;
import com.teldalor.android.data.models.analytics.ClickInfo;
import com.teldalor.android.data.models.analytics.DiscoveryInfo;
import com.teldalor.android.data.models.analytics.FlowInfo;
import com.teldalor.android.data.models.analytics.IconStateInfo;
import com.teldalor.android.data.models.analytics.LanguageInfo;
import com.teldalor.android.data.models.analytics.LifecycleInfo;
import com.teldalor.android.data.models.analytics.StageInfo;
import com.teldalor.android.data.models.analytics.TimeInfo;
import com.teldalor.android.data.models.flow.Flow;

import java.util.Date;
import java.util.UUID;

/**
 * Helper class that builds the parts of an analytics event payload.
 */
class EventModelFactory {

    /**
     * Maps each known event name to one flag; any other non-empty name gives a ClickInfo with no
     * flag set, and null or empty gives null.
     */
    static ClickInfo createDiscoveryClickInfo(String eventName) {
        if (eventName == null || eventName.isEmpty())
            return null;
        ClickInfo clickEventInfo = new ClickInfo();
        switch (eventName) {
            case "jiny_discovery_icon_click":
                clickEventInfo.setDiscovery(true);
                break;
            case "jiny_discovery_cross_click":
                clickEventInfo.setDiscoveryCross(true);
                break;
            case "jiny_normal_thought_bubble_click":
                clickEventInfo.setThoughtBubble(true);
                break;
            case "jiny_language_thought_bubble_click":
                clickEventInfo.setLanguageThoughtBubble(true);
                break;
            case "jiny_mute_button_click":
                clickEventInfo.setMute(true);
                break;
            case "jiny_repeat_button_click":
                clickEventInfo.setRepeat(true);
                break;
            case "jiny_language_change_button_click":
                clickEventInfo.setLanguageChange(true);
                break;
        }
        return clickEventInfo;
    }

    static LifecycleInfo createAppInfo() {
        LifecycleInfo appInfo = new LifecycleInfo();
        // init is set only while the SDK is active. If the package lookup fails, the install,
        // update and version fields stay unset and the partly filled info is still returned.
        if (SdkCore.isActive())
            appInfo.setInit(true);
        Context context = SdkCore.getInstance().getContext();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // firstInstallTime and lastUpdateTime are epoch milliseconds, turned into
            // Date.toString text in the device time zone.
            appInfo.setInstalled(new Date(packInfo.firstInstallTime).toString());

            appInfo.setUpdated(new Date(packInfo.lastUpdateTime).toString());
            appInfo.setVersionCode(packInfo.versionCode);
            appInfo.setVersionName(packInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            JinyLogger.error(e.getMessage());
        }
        return appInfo;
    }

    static LifecycleInfo createPanelInfo(String event) {
        LifecycleInfo panelInfo = new LifecycleInfo();
        // A null event throws here, since switching on a null String fails; names other than the
        // two leave both flags unset.
        switch (event) {
            case "jiny_option_panel":
                panelInfo.setStart(true);
                break;
            case "jiny_language_panel":
                panelInfo.setStop(true);
                break;
        }
        return panelInfo;
    }

    static FlowInfo createStageBase(Flow flowInfo) {
        FlowInfo flowIdNameInfo = new FlowInfo();
        // Appending "" turns the flow id into its string form.
        flowIdNameInfo.setFlowId(flowInfo.getFlowId() + "");
        flowIdNameInfo.setFlowName(flowInfo.getFlowName());
        return flowIdNameInfo;
    }

    static LanguageInfo createDiscoveryInfo() {
        LanguageInfo discoveryLangInfo = new LanguageInfo();
        String langSelected = FlowConfigManager.getInstance().getSelectedLanguage();
        // An empty selection is treated like none, so no language info is sent.
        if (langSelected == null || langSelected.isEmpty())
            return null;
        discoveryLangInfo.setLangSelected(langSelected);
        return discoveryLangInfo;
    }

    /**
     * type becomes the page name. A null id and null or empty names are left unset, while a stage
     * id of -1 is stored as "-1".
     */
    static StageInfo createStageDetails(Integer stageId, String stageName, String type) {
        StageInfo stageEventInfo = new StageInfo();

        if (stageId != null)
            stageEventInfo.setStageId(stageId + "");

        if (stageName != null && !stageName.isEmpty()) {
            stageEventInfo.setStageName(stageName);
        }
        if (type != null && !type.isEmpty())
            stageEventInfo.setPageName(type);

        return stageEventInfo;
    }

    static TimeInfo createTimeInfo() {
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setTimestamp(TimeUtils.currentTimestamp());
        timeInfo.setTimeZone(TimeUtils.currentTimeZoneId());
        return timeInfo;
    }

    static String generateEventId() {
        // Each random UUID gives 32 hex digits once its hyphens are removed, so ids are 64
        // characters long.
        return (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "");
    }

    static IconStateInfo createDiscoveryStateInfo() {
        IconStateInfo stateInfo = new IconStateInfo();

        // Checks run in order: the visible flag gives MUTED first, then an open option panel gives
        // OPTION, then the discovery icon's mode picks DISCOVERY or NORMAL.
        if (FlowConfigManager.getInstance().isVisible()) {
            stateInfo.setCurrentState(String.valueOf(DiscoveryState.MUTED));
        } else {
            SdkCore core = SdkCore.getInstance();
            if (core.getLifecycleTracker().isOptionPanelVisible()) {
                stateInfo.setCurrentState(DiscoveryState.OPTION.toString());
                return stateInfo;
            }
            boolean isNormalDiscovery = core.getOverlayManager().getDiscoveryIcon().isDiscoveryMode();
            if (isNormalDiscovery)
                stateInfo.setCurrentState(String.valueOf(DiscoveryState.DISCOVERY));
            else
                stateInfo.setCurrentState(String.valueOf(DiscoveryState.NORMAL));
        }
        return stateInfo;
    }

    static DiscoveryInfo createRegionInfo() {
        DiscoveryInfo regionInfo = new DiscoveryInfo();
        // The region is stored through setLanguage, and DEFAULT_REGION is used for a missing or
        // empty value.
        String region = SdkCore.getInstance().getParams().region;
        if (region != null && !region.isEmpty()) {
            regionInfo.setLanguage(region);
        } else {
            regionInfo.setLanguage("DEFAULT_REGION");
        }
        return regionInfo;
    }
}
