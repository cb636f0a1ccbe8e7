/*
 * Builds analytics event payloads and queues them, encrypted, in the event cache. Each public
 * sender returns at once unless the flow config reports both enabled and feature active. It then
 * fills the part of an EventPayload specific to it through EventModelFactory and passes the
 * payload through attachCommonFields for ids, device, language, time, icon state, lifecycle and
 * region data. postEncryptedEvent turns the payload into JSON, encrypts it with AesCipher, wraps
 * the Base64 text in an EventInfo and saves it marked NOT_CACHED. cacheEvent saves an already
 * wrapped EventInfo marked CACHED, as FailedEventStore does when it flushes; both savers hold the
 * class lock while they run.
 */
package com.teldalor.android.analytics;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.analytics.ClickInfo;
import com.teldalor.android.data.models.analytics.DeviceInfo;
import com.teldalor.android.data.models.analytics.DiscoveryInfo;
import com.teldalor.android.data.models.analytics.EventInfo;
import com.teldalor.android.data.models.analytics.EventPayload;
import com.teldalor.android.data.models.analytics.FlowInfo;
import com.teldalor.android.data.models.analytics.IconStateInfo;
import com.teldalor.android.data.models.analytics.LanguageInfo;
import com.teldalor.android.data.models.analytics.LifecycleInfo;
import com.teldalor.android.data.models.analytics.StageInfo;
import com.teldalor.android.data.models.analytics.TimeInfo;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.data.models.nativemodels.Stage;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.download.EventCache;

import org.json.JSONException;

public class AnalyticsEvents {

    public static void sendTriggerModeEvent(Trigger trigger) {
        if(isAnalyticsDisabled()) {
            return;
        }
        JinyLogger.debug("Analytics Event : sendJinyTriggerModeEvent()");
        EventPayload eventPayload = new EventPayload();
        eventPayload.setTriggerPoint(trigger.getTriggerName());
        postEncryptedEvent(attachCommonFields(eventPayload));
    }

    /**
     * clickInfo is null when eventKey is null or empty, and a key the factory does not know yields
     * a ClickInfo with no flag set.
     */
    public static void sendDiscoveryClickEvent2(Trigger trigger, String eventKey) {
        if(isAnalyticsDisabled()) {
            return;
        }
        JinyLogger.debug("Analytics Event : sendDiscoveryClickEvent()" + eventKey);
        ClickInfo clickInfo = EventModelFactory.createDiscoveryClickInfo(eventKey);
        EventPayload eventPayload = new EventPayload();
        eventPayload.setTriggerPoint(trigger.getTriggerName());
        eventPayload.setClickInfo(clickInfo);
        postEncryptedEvent(attachCommonFields(eventPayload));
    }

    /**
     * event must be non-null, because the factory switches on it; the lifecycle info set here is
     * kept by attachCommonFields in place of the default app info.
     */
    public static void sendBottomFloaterActivityEvent(String event) {
        if(isAnalyticsDisabled()) {
            return;
        }
        JinyLogger.debug("Analytics Event : sendBottomFloaterActivityInfoEvent()");
        LifecycleInfo lifecycleInfo = EventModelFactory.createPanelInfo(event);
        EventPayload eventPayload = new EventPayload();
        eventPayload.setLifecycleInfo(lifecycleInfo);
        postEncryptedEvent(attachCommonFields(eventPayload));
    }

    /**
     * Menu clicks reuse the discovery click mapping, so only the listed jiny_ event names set a
     * flag, and no trigger point is attached.
     */
    public static void sendMenuClickEvent2(String eventName) {
        if(isAnalyticsDisabled()) {
            return;
        }
        JinyLogger.debug("Analytics Event : sendMenuClickEvent() : " + eventName);
        ClickInfo clickInfo = EventModelFactory.createDiscoveryClickInfo(eventName);
        EventPayload eventPayload = new EventPayload();
        eventPayload.setClickInfo(clickInfo);
        postEncryptedEvent(attachCommonFields(eventPayload));
    }

    public static void sendOptionSelectionEvent2(Flow flowInfo) {
        if(isAnalyticsDisabled()) {
            return;
        }
        JinyLogger.debug("Analytics Event : sendOptionSelectionEvent()");
        FlowInfo flowEventInfo = EventModelFactory.createStageBase(flowInfo);
        EventPayload stageEventPayload = new EventPayload();
        stageEventPayload.setFlowInfo(flowEventInfo);
        postEncryptedEvent(attachCommonFields(stageEventPayload));
    }

    /**
     * The type argument ends up as the stage's page name, and attachCommonFields has already run
     * on the returned payload.
     */
    private static EventPayload buildStageEvent(Flow flowInfo, String type, Integer stageId, String stageName) {
        FlowInfo flowIdNameInfo = EventModelFactory.createStageBase(flowInfo);
        StageInfo stageEventInfo = EventModelFactory.createStageDetails(stageId, stageName, type);

        EventPayload eventPayload = new EventPayload();
        eventPayload.setFlowInfo(flowIdNameInfo);
        eventPayload.setStageInfo(stageEventInfo);
        EventPayload stageEventPayload = attachCommonFields(eventPayload);
        return stageEventPayload;
    }

    public static void sendStageEvent2(Flow flowInfo, String type, Integer stageId, String stageName) {
        if(isAnalyticsDisabled()) {
            return;
        }
        JinyLogger.debug("Analytics Event : sendStageEvent()");
        EventPayload stageEventPayload = buildStageEvent(flowInfo, type, stageId, stageName);
        DiscoveryInfo regionInfo = EventModelFactory.createRegionInfo();
        // The discovery info is set before attachCommonFields runs again below, so that call keeps
        // it with show set, while it replaces the event id, time and icon state with fresh values.
        regionInfo.setShow(true);
        stageEventPayload.setDiscoveryInfo(regionInfo);
        postEncryptedEvent(attachCommonFields(stageEventPayload));
    }

    private static void sendStageEventInternal(Flow flowInfo, String type, Integer stageId, String stageName) {
        if (isAnalyticsDisabled()) {
            return; // if analytics is not enabled, return from here
        }
        JinyLogger.debug("sendStageEvent stageId: " + stageId + " stageName: " + stageName);
        EventPayload stageEventPayload = buildStageEvent(flowInfo, type, stageId, stageName);
        // attachCommonFields runs a second time on the payload from buildStageEvent, giving it a
        // new event id and timestamp.
        postEncryptedEvent(attachCommonFields(stageEventPayload));
    }

    /**
     * Only the page is checked for null; selectedStage must be non-null, and the page name is
     * passed as the type that becomes the stage's page name.
     */
    public static void sendNativeStageEvent(Flow flowInfo, Page selectedScreen, Stage selectedStage) {
        if (isAnalyticsDisabled() || selectedScreen == null) {
            return; // if analytics is not enabled, return from here
        }
        sendStageEventInternal(flowInfo, selectedScreen.getPageName(), selectedStage.getStageId(), selectedStage.getStageName());
    }

    /**
     * Works like the native case, with the web page and web stage supplying the page name, stage
     * id and stage name.
     */
    public static void sendWebStageEvent(Flow flowInfo, WebPage selectedPage, WebStage selectedWebStage) {
        if (isAnalyticsDisabled() || selectedPage == null) {
            return; // if analytics is not enabled, return from here
        }
        sendStageEventInternal(flowInfo, selectedPage.getPageName(), selectedWebStage.getStageId(), selectedWebStage.getStageName());
    }

    public static void sendNullNativeStageEvent(Flow flowInfo, Page selectedPage) {
        if (isAnalyticsDisabled()) {
            return; // if analytics is not enabled, return from here
        }
        JinyLogger.debug("Analytics Event : sendNullStageEvent()");

        FlowInfo flowInfo1 = EventModelFactory.createStageBase(flowInfo);
        // Without a page no stage info is attached; with one, the stage id is -1, the stage name
        // is the NULL_NATIVE_STAGE marker and the page name is kept.
        StageInfo stageEventInfo1 = null;
        if (selectedPage != null) {
            stageEventInfo1 = EventModelFactory.createStageDetails(-1, "NULL_NATIVE_STAGE", selectedPage.getPageName());
        }

        EventPayload stageEventPayload1 = new EventPayload();
        stageEventPayload1.setFlowInfo(flowInfo1);
        if (stageEventInfo1 != null){
            stageEventPayload1.setStageInfo(stageEventInfo1);
        }
        postEncryptedEvent(attachCommonFields(stageEventPayload1));
    }

    public static void sendNullWebStageEvent(Flow flowInfo, WebPage selectedWebPage) {
        if (isAnalyticsDisabled()) {
            return; // if analytics is not enabled, return from here
        }
        JinyLogger.debug("Analytics Event : sendNullStageEvent()");

        FlowInfo flowInfo1 = EventModelFactory.createStageBase(flowInfo);
        // Works like the native variant, with NULL_WEB_STAGE as the marker name.
        StageInfo stageEventInfo1 = null;
        if (selectedWebPage != null) {
            stageEventInfo1 = EventModelFactory.createStageDetails(-1, "NULL_WEB_STAGE", selectedWebPage.getPageName());
        }

        EventPayload stageEventPayload1 = new EventPayload();
        stageEventPayload1.setFlowInfo(flowInfo1);
        if (stageEventInfo1 != null){
            stageEventPayload1.setStageInfo(stageEventInfo1);
        }
        postEncryptedEvent(attachCommonFields(stageEventPayload1));
    }

    /**
     * Fills the shared fields in place and returns the same object. A lifecycle or discovery info
     * the caller already set is kept; otherwise app info and region info are built. A missing or
     * empty unique id becomes DEFAULT_UNIQUE_ID, and the page URL from the config manager is
     * stored as the client id.
     */
    private static EventPayload attachCommonFields(EventPayload eventPayload) {
        String eventId = EventModelFactory.generateEventId();
        String clientEventId = SdkCore.getInstance().getParams().uniqueId;
        if (clientEventId == null || clientEventId.isEmpty()) {
            clientEventId = "DEFAULT_UNIQUE_ID";
        }
        String url = FlowConfigManager.getInstance().getPageUrl();
        DeviceInfo deviceInfo = FlowConfigManager.getInstance().getActionModel();
        // This is null when no language is selected, in which case the payload carries no language
        // info.
        LanguageInfo languageInfo = EventModelFactory.createDiscoveryInfo();
        TimeInfo timeInfo = EventModelFactory.createTimeInfo();
        IconStateInfo iconStateInfo = EventModelFactory.createDiscoveryStateInfo();
        LifecycleInfo lifecycleInfo = eventPayload.getLifecycleInfo();
        if (lifecycleInfo == null)
            lifecycleInfo = EventModelFactory.createAppInfo();

        DiscoveryInfo discoveryInfo = eventPayload.getDiscoveryInfo();
        if (discoveryInfo == null)
            discoveryInfo = EventModelFactory.createRegionInfo();

        eventPayload.setId(eventId);
        eventPayload.setUniqueId(clientEventId);
        eventPayload.setClientId(url);
        eventPayload.setDeviceInfo(deviceInfo);
        eventPayload.setLanguageInfo(languageInfo);
        eventPayload.setTimeInfo(timeInfo);
        eventPayload.setIconStateInfo(iconStateInfo);
        eventPayload.setLifecycleInfo(lifecycleInfo);
        eventPayload.setDiscoveryInfo(discoveryInfo);
        return eventPayload;
    }

    private static boolean isAnalyticsDisabled() {
        // Analytics counts as disabled unless both flags are true; for example, enabled but
        // feature inactive gives true here.
        return !(FlowConfigManager.getInstance().isEnabled() && FlowConfigManager.getInstance().isFeatureActive());
    }

    private static synchronized void postEncryptedEvent(EventPayload eventPayload) {
        try {
            JinyLogger.debug("Analytics JSON : " + EventPayload.toJson(eventPayload));
            String event = encryptEventJson(eventPayload);
            // A null result means encryption failed and was logged, so nothing is cached for this
            // event.
            if (event == null || event.isEmpty()) {
                return;
            }
            EventCache.saveEvent(event, "NOT_CACHED");
            JinyLogger.debug("Analytics encrypted json payload : " + event);
        } catch (JSONException ex) {
            JinyLogger.error(ex.getMessage());
        }
    }

    /**
     * Saves the EventInfo JSON as is, with no encryption step, marked CACHED; FailedEventStore
     * calls this for each stored failed event.
     */
    static synchronized void cacheEvent(EventInfo eventInfo) {
        try {
            EventCache.saveEvent(EventInfo.toJson(eventInfo).toString(), "CACHED");
        } catch (JSONException ex) {
            JinyLogger.error(ex.getMessage());
        }
    }

    private static String encryptEventJson(EventPayload eventPayload) throws JSONException {
        EventInfo event = new EventInfo();
        String sourceText = EventPayload.toJson(eventPayload).toString();

        String str = AesCipher.encrypt(sourceText);
        if (str != null) {
            // The backslash-free copy is only logged; setInfo stores the unmodified Base64 text,
            // line breaks included.
            String cipher = str.replaceAll("\\\\", "");
            event.setInfo(str);
            JinyLogger.debug("Analytics encrypted string : " + cipher);
            // The returned string is the JSON of an EventInfo whose info field holds the
            // ciphertext, and this is what postEncryptedEvent saves.
            return EventInfo.toJson(event).toString();
        } else
            return null;
    }
}
