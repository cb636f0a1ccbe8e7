/*
 * Turns SDK activity into AnalyticsEvent objects: trigger displays, discovery clicks, menu and
 * option choices, flow, page and stage progress, and lifecycle callbacks. Each sender builds its
 * own parts from EventFactory, wraps any client variables in a ClientCallback, and passes the
 * event through fillCommonParams. That step stamps a fresh id along with identity, device,
 * language, time and SDK details before JSON serialization and hand-off to AnalyticsApi.
 * Session-level details travel separately as a SessionRecord through the params posters. The
 * package-private "Silently" posters are what AnalyticsCache uses to replay stored payloads
 * through the stored endpoints. All four posters are synchronized on the class, so serialization
 * and hand-off run one at a time.
 */
package com.teldalor.android.events;

import com.teldalor.android.AnalyticsDetails;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.events.AnalyticsEvent;
import com.teldalor.android.data.models.events.BottomActivityStateInfo;
import com.teldalor.android.data.models.events.CallbacksInfo;
import com.teldalor.android.data.models.events.ClickInfo;
import com.teldalor.android.data.models.events.ClientCallback;
import com.teldalor.android.data.models.events.ClientPreference;
import com.teldalor.android.data.models.events.ContextTypeInfo;
import com.teldalor.android.data.models.events.DeviceInfo;
import com.teldalor.android.data.models.events.DiscoveryItemClickInfo;
import com.teldalor.android.data.models.events.DiscoveryIconMetrics;
import com.teldalor.android.data.models.events.ExperimentInfo;
import com.teldalor.android.data.models.events.FlowInfo;
import com.teldalor.android.data.models.events.GoogleUserInfo;
import com.teldalor.android.data.models.events.LanguageSettings;
import com.teldalor.android.data.models.events.MenuItemClickInfo;
import com.teldalor.android.data.models.events.PageInfo;
import com.teldalor.android.data.models.events.PilotConfig;
import com.teldalor.android.data.models.events.PointerState;
import com.teldalor.android.data.models.events.SdkInfo;
import com.teldalor.android.data.models.events.SoundInfo;
import com.teldalor.android.data.models.events.StageInfo;
import com.teldalor.android.data.models.events.TimeInfo;
import com.teldalor.android.data.models.snapshot.session.SessionRecord;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.Pointer;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.data.models.config.Overlay;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.network.AnalyticsApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Builds analytics events and posts them through AnalyticsApi. Public senders return without
 * sending unless preferences are both enabled and ready. The exceptions are the two
 * sendAnalyticsDetails overloads, which post regardless.
 */
public class AnalyticsSender {

    // Trigger mode events
    public static void sendTriggerModeEvent(Trigger jinyTrigger, Map<String, Map<String, String>> jinyVars) {

        // The gate runs before anything is built, so a disabled SDK does no EventFactory work at
        // all.
        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendJinyTriggerModeEvent()");

        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();
        // jinyTrigger must not be null, since its mode and trigger info are read directly.
        discoveryInfo.setInitialTriggerType(jinyTrigger.getMode());
        discoveryInfo.setTriggerInfo(EventFactory.multiFlowEvent(jinyTrigger));

        AnalyticsEvent event = new AnalyticsEvent();
        event.setDiscoveryIconMetrics(discoveryInfo);
        // jinyVars may be null; it is wrapped as given and attached as the event's client
        // callback.
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        event.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(event));
    }

    // button click
    public static void sendDiscoveryClickEvent(Trigger jinyTrigger, Integer itemOrder, String clickInfo, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendDiscoveryClickEvent()"+clickInfo);
        // itemOrder may be null, which is what sendDiscoveryClickEventWithName passes when a click
        // is reported by name only.
        DiscoveryItemClickInfo discoveryClickInfo = EventFactory.clickEvent(itemOrder, clickInfo);

        // sendTriggerEvent does no gate check of its own, so the check above is the only one on
        // this path.
        sendTriggerEvent(jinyTrigger, discoveryClickInfo, jinyVars);
    }

    // button click with variables
    public static void sendDiscoveryClickEventWithName(Trigger jinyTrigger, String clickInfo, Map<String, Map<String, String>> jinyVars) {
        // No gate check here; sendDiscoveryClickEvent performs it.
        sendDiscoveryClickEvent(jinyTrigger, null, clickInfo, jinyVars);
    }

    // button click with variables
    public static void sendDiscoveryClickEventWithMap(Trigger jinyTrigger, Map<String, String> clickInfoMap, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        // Nests the click map under the overlay type. For example, type "menu" with
        // {"item":"help"} becomes {"menu":{"item":"help"}} before settingsPayload wraps it.
        Map<String, Map<String, String>> discoveryVar = new HashMap<>();
        Overlay discoveryInfo = jinyTrigger.getDiscoveryInfo();
        // A trigger without discovery info sends nothing, and the caller is not told.
        if (discoveryInfo == null) return;
        discoveryVar.put(discoveryInfo.getType(), clickInfoMap);
        // clickInfoMap must not be null, because it is printed here.
        JinyLogger.logDebug("Analytics Event : sendDiscoveryClickEvent()"+clickInfoMap.toString());
        DiscoveryItemClickInfo settings = EventFactory.settingsPayload(discoveryVar);

        sendTriggerEvent(jinyTrigger, settings, jinyVars);
    }

    // send bottom activity event
    public static void sendBottomFloaterActivityEvent(String clientString, Boolean closedFromJiny) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendBottomFloaterActivityInfoEvent()");

        // Records the panel state from the client string and whether the panel was closed from the
        // SDK side, alongside current discovery metrics.
        BottomActivityStateInfo bottomActivityStateInfo = EventFactory.panelEvent(clientString, closedFromJiny);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        AnalyticsEvent event = new AnalyticsEvent();
        event.setBottomActivityStateInfo(bottomActivityStateInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);
        postEventPayload(fillCommonParams(event));
    }

    // mute button click
    public static void sendMuteButtonClickEvent(Map<String, Map<String, String>> jinyVars) {
        // Reported as a menu click under the fixed name "jiny_mute_button_click"; the callee
        // performs the gate check.
        sendJinyMenuClickEvent("jiny_mute_button_click", jinyVars);
    }

    // menu click
    public static void sendMenuClickEventByName(String event) {
        // Sends the named menu click with no client variables.
        sendJinyMenuClickEvent(event, (Map<String, Map<String, String>>)null);
    }

    // menu click
    public static void sendJinyMenuClickEvent(String event, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendMenuClickEvent() : "+event);

        // The event name given becomes the menu item recorded in the click info.
        MenuItemClickInfo menuItemClickInfo = EventFactory.buttonClickEvent(event);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        analyticsEvent.setMenuItemClickInfo(menuItemClickInfo);
        analyticsEvent.setDiscoveryIconMetrics(discoveryInfo);
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        analyticsEvent.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(analyticsEvent));
    }

    // flow selections click
    public static void sendFlowSelectionEvent(Flow flow, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendFlowSelectionEvent()");

        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();
        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        // The flow is recorded through sessionEvent with false as its second argument.
        contextTypeInfo.setFlowInfo(EventFactory.sessionEvent(flow, false));

        AnalyticsEvent event = new AnalyticsEvent();
        event.setDiscoveryIconMetrics(discoveryInfo);
        event.setContextTypeInfo(contextTypeInfo);
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        event.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(event));
    }

    // flow option click
    public static void sendOptionSelectionEvent(Flow fromFlow, Flow toFlow, Boolean wasMuted, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendOptionSelectionEvent()");
        // Every option choice is recorded as the fixed menu item "jiny_option_selection_click",
        // with flow details added separately below.
        MenuItemClickInfo menuItemClickInfo = EventFactory.buttonClickEvent("jiny_option_selection_click");

        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();
        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        // With a destination flow, transitionEvent records the move from fromFlow to toFlow.
        // Without one, only fromFlow is recorded through sessionEvent.
        if(toFlow != null) {
            contextTypeInfo.setFlowInfo(EventFactory.transitionEvent(fromFlow, toFlow, wasMuted));
        } else {
            contextTypeInfo.setFlowInfo(EventFactory.sessionEvent(fromFlow, wasMuted));
        }

        AnalyticsEvent event = new AnalyticsEvent();
        event.setMenuItemClickInfo(menuItemClickInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);
        event.setContextTypeInfo(contextTypeInfo);
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        event.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(event));
    }

    // language selection click
    public static void sendLanguageSelectionEvent() {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendLanguageSelectionEvent()");

        // Fixed item name "jiny_language_selection_click", with no client variables attached.
        MenuItemClickInfo menuItemClickInfo = EventFactory.buttonClickEvent("jiny_language_selection_click");
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        AnalyticsEvent event = new AnalyticsEvent();
        event.setMenuItemClickInfo(menuItemClickInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);

        postEventPayload(fillCommonParams(event));

    }

    /**
     * Assembles flow, page and stage context plus sound and pointer output into one event, then
     * stamps the common fields. Callers add their own click info and post the result; this method
     * does not send anything.
     */
    private static AnalyticsEvent buildStageEvent(Flow flow, boolean isSubFlow, Integer pageId,  String pageName, String pageType, String soundName, Integer stageId, String stageName, String stageType, Boolean stageSuccess, String pointerType, Map<String, Map<String, String>> jinyVars) {
        FlowInfo flowInfo = EventFactory.sessionEvent(flow,isSubFlow);
        PageInfo pageInfo = EventFactory.deviceEvent(pageId,pageName,pageType);
        SoundInfo soundInfo = EventFactory.mediaEvent(soundName);
        StageInfo stageInfo = EventFactory.itemEvent(stageId,stageName,stageType,stageSuccess);
        PointerState pointerState = EventFactory.uiModeEvent(pointerType);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        contextTypeInfo.setFlowInfo(flowInfo);
        contextTypeInfo.setPageInfo(pageInfo);
        contextTypeInfo.setStageInfo(stageInfo);

        AnalyticsEvent stageEvent = new AnalyticsEvent();
        stageEvent.setContextTypeInfo(contextTypeInfo);
        stageEvent.setDiscoveryIconMetrics(discoveryInfo);
        stageEvent.setSoundInfo(soundInfo);
        stageEvent.setOutputTypeInfo(pointerState);
        // Left null so the stage event carries no click section unless the caller sets one, as
        // sendStageEvent does.
        stageEvent.setClickInfo(null);

        ClientCallback clientPairs = new ClientCallback(jinyVars);
        stageEvent.setClientCallback(clientPairs);

        return fillCommonParams(stageEvent);
    }

    // general stage events
    public static void sendStageEvent(Flow flow, boolean isSubFlow, Integer pageId,  String pageName, String pageType, String soundName, Integer stageId, String stageName, String stageType, Boolean stageSuccess, String pointerType) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendStageEvent()");

        AnalyticsEvent stageEvent = buildStageEvent(flow, isSubFlow,pageId, pageName, pageType,  soundName,  stageId,  stageName,  stageType,  stageSuccess, pointerType, null);

        // Every event sent through sendStageEvent is marked as a pointer click; the native and web
        // senders skip this step.
        ClickInfo clickInfo = new ClickInfo();
        clickInfo.setPointerClick(true);
        stageEvent.setClickInfo(clickInfo);

        postEventPayload(fillCommonParams(stageEvent));
    }

    /**
     * Shared by the native and web page senders. Unlike sendStageEvent, it carries client vars
     * and sets no click info.
     */
    private static void sendJinyStageEventWithDiscoveryVars(Flow flow, boolean isSubFlow, Integer pageId,  String pageName, String pageType, String soundName, Integer stageId, String stageName, String stageType, Boolean stageSuccess, String pointerType, Map<String, Map<String, String>> jinyVars) {
        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("sendStageEvent stageId: "+stageId+" stageName: "+stageName+" isSuccess: "+stageSuccess);

        // jinyVars are carried through buildStageEvent into the client callback, which
        // sendStageEvent leaves null.
        AnalyticsEvent stageEvent = buildStageEvent(flow, isSubFlow,pageId, pageName, pageType,  soundName,  stageId,  stageName,  stageType,  stageSuccess, pointerType, jinyVars);
        postEventPayload(fillCommonParams(stageEvent));
    }

    // stage events using native ui models
    public static void sendNativeStageEvent(Flow flow, boolean isSubFlow, NativePage nativePage, NativeStage nativeStage, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        // Only the page is null-checked. nativeStage is dereferenced right below, so it must not
        // be null.
        if(nativePage == null) {
            return;
        }

        // Stays null when the stage has no pointer identifier, and the pointer state is then built
        // from null.
        String pointerType = null;
        PointerIdentifier pointerIdentifier = nativeStage.getPointerIdentifier();
        if(pointerIdentifier != null) {
            pointerType = pointerIdentifier.getPointerType();
        }

        sendJinyStageEventWithDiscoveryVars(flow,isSubFlow,nativePage.getId(),nativePage.getName(), nativePage.getType(),
                nativeStage.getSoundName(), nativeStage.getId(),nativeStage.getName(),
                nativeStage.getType(),nativeStage.isSuccess(),pointerType, jinyVars);
    }

    public static void sendWebStageEvent(Flow flow, boolean isSubFlow, WebPage webPage, WebStage webStage, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        // As in the native path, webPage may be null but webStage must not be.
        if(webPage == null) {
            return;
        }

        String pointerType = null;
        Pointer pointerIdentifier = webStage.getPointerIdentifier();
        if(pointerIdentifier != null) {
            pointerType = pointerIdentifier.getPointerType();
        }

        // WebPage and WebStage getters are mapped onto the same page and stage fields as the
        // native path, so both arrive in the same shape.
        sendJinyStageEventWithDiscoveryVars(flow,isSubFlow,webPage.getPageId(),webPage.getPageName(), webPage.getPageType(),
                webStage.getSoundName(), webStage.getStageId(),webStage.getStageName(),
                webStage.getStageType(),webStage.isSuccess(),pointerType, jinyVars);
    }

    // null native stage
    public static void sendNullNativeStageEvent(Flow flow, boolean isSubFlow, NativePage nativePage) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendNullStageEvent()");

        FlowInfo flowInfo =  EventFactory.sessionEvent(flow, isSubFlow);

        // With no page, the context carries only the flow and the placeholder stage.
        PageInfo pageInfo = null;
        if(nativePage != null) {
            pageInfo = EventFactory.deviceEvent(nativePage.getId(),nativePage.getName(), nativePage.getType());
        }
        // Marks the missing stage with id -1 and the name "NULL_NATIVE_STAGE". Type and success
        // are null, so it can be told apart from any real stage.
        StageInfo stageInfo = EventFactory.itemEvent(-1,"NULL_NATIVE_STAGE",null,null);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        contextTypeInfo.setFlowInfo(flowInfo);
        contextTypeInfo.setPageInfo(pageInfo);
        contextTypeInfo.setStageInfo(stageInfo);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setContextTypeInfo(contextTypeInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);

        postEventPayload(fillCommonParams(event));
    }

    // null web stage
    public static void sendNullWebStageEvent(Flow flow, boolean isSubFlow, WebPage webPage) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendNullStageEvent()");

        FlowInfo flowInfo =  EventFactory.sessionEvent(flow, isSubFlow);

        // As in the native case, a null page leaves only the flow and the placeholder stage in the
        // context.
        PageInfo pageInfo = null;
        if(webPage != null) {
            pageInfo = EventFactory.deviceEvent(webPage.getPageId(),webPage.getPageName(), webPage.getPageType());
        }
        // Same placeholder scheme as the native case, under the name "NULL_WEB_STAGE".
        StageInfo stageInfo = EventFactory.itemEvent(-1,"NULL_WEB_STAGE",null,null);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        contextTypeInfo.setFlowInfo(flowInfo);
        contextTypeInfo.setPageInfo(pageInfo);
        contextTypeInfo.setStageInfo(stageInfo);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setContextTypeInfo(contextTypeInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);

        postEventPayload(fillCommonParams(event));
    }

    /**
     * Carries flow and page context without stage info. The null-page path reuses this method with
     * id -1.
     */
    public static void sendPageEvent(Flow flow, boolean isSubFlow, Integer pageId, String pageName, String pageType,Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendPageEvent()");

        FlowInfo flowInfo =  EventFactory.sessionEvent(flow,isSubFlow);
        PageInfo pageInfo = EventFactory.deviceEvent(pageId,pageName,pageType);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        contextTypeInfo.setFlowInfo(flowInfo);
        contextTypeInfo.setPageInfo(pageInfo);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setContextTypeInfo(contextTypeInfo);
        event.setContextTypeInfo(contextTypeInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        event.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(event));
    }

    /**
     * Reports a missing page as id -1 named "NULL_PAGE", with no type and no client vars. The
     * enabled/ready check happens inside sendPageEvent.
     */
    public static void sendNullPageEvent(Flow flow, boolean isSubFlow) {

        sendPageEvent(flow, isSubFlow, -1, "NULL_PAGE", null, null);
    }

    /**
     * Builds the same payload shape as sendPageEvent. Only the log line and the argument order
     * differ: here isSubFlow follows pageType.
     */
    public static void sendSuccessPageEvent(Flow flow, Integer pageId, String pageName, String pageType, boolean isSubFlow, Map<String, Map<String, String>> jinyVars){

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendSuccessPageEvent()");

        FlowInfo flowInfo =  EventFactory.sessionEvent(flow,isSubFlow);
        PageInfo pageInfo = EventFactory.deviceEvent(pageId,pageName,pageType);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        contextTypeInfo.setFlowInfo(flowInfo);
        contextTypeInfo.setPageInfo(pageInfo);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setContextTypeInfo(contextTypeInfo);
        event.setContextTypeInfo(contextTypeInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        event.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(event));
    }

    /**
     * Carries only a pointer state with the arrow-clicked flag, with no discovery metrics or
     * client callback.
     */
    public static void sendArrowClickEvent(){

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendArrowClickEvent()");

        PointerState pointerState = new PointerState();
        pointerState.setJinyArrowClicked(true);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setOutputTypeInfo(pointerState);

        postEventPayload(fillCommonParams(event));
    }

    public static void sendSimpleEvent(String eventType) {

        // sendAnalyticsEvent repeats the same check, so this call only returns early a little
        // sooner.
        if (isAnalyticsDisabled()) return;

        sendAnalyticsEvent(eventType, null, null);
    }

    public static void sendAnalyticsEvent(String eventType, Boolean wasJinyClicked, Map<String, Map<String, String>> jinyVars) {

        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : "+ eventType);

        // The event type string is turned into callbacks info by EventFactory.lifecycleEvent.
        CallbacksInfo callbacksInfo = EventFactory.lifecycleEvent(eventType);
        // wasJinyClicked is stored as the disable-assistant flag and may be null, which is what
        // sendSimpleEvent passes.
        callbacksInfo.setJinyDisableAssistant(wasJinyClicked);
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();

        AnalyticsEvent event = new AnalyticsEvent();
        event.setCallbacksInfo(callbacksInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        event.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(event));
    }

    public static void sendIndependentTriggerClosedEvent(Trigger jinyTrigger){
        if (isAnalyticsDisabled()) return;

        JinyLogger.logDebug("Analytics Event : sendIndependentTriggerClosed()");

        // Starts from a fresh DiscoveryIconMetrics rather than EventFactory.discoveryEvent(), so only the
        // closed flag, trigger info and mode are set on it. jinyTrigger must not be null.
        DiscoveryIconMetrics discoveryInfo = new DiscoveryIconMetrics();
        discoveryInfo.setIndependentTriggerClosed(true);
        discoveryInfo.setTriggerInfo(EventFactory.multiFlowEvent(jinyTrigger));
        discoveryInfo.setInitialTriggerType(jinyTrigger.getMode());

        AnalyticsEvent event = new AnalyticsEvent();
        event.setDiscoveryIconMetrics(discoveryInfo);

        postEventPayload(fillCommonParams(event));
    }

    // common trigger info event for various triggers
    private static void sendTriggerEvent(Trigger jinyTrigger, DiscoveryItemClickInfo discoveryClickInfo, Map<String, Map<String, String>> jinyVars) {

        // Not gated here; every caller must check isAnalyticsDisabled first. jinyTrigger must not
        // be null.
        DiscoveryIconMetrics discoveryInfo = EventFactory.discoveryEvent();
        discoveryInfo.setTriggerInfo(EventFactory.multiFlowEvent(jinyTrigger));
        discoveryInfo.setInitialTriggerType(jinyTrigger.getMode());

        AnalyticsEvent event = new AnalyticsEvent();
        event.setDiscoveryItemClickInfo(discoveryClickInfo);
        event.setDiscoveryIconMetrics(discoveryInfo);
        ClientCallback clientPairs = new ClientCallback(jinyVars);
        event.setClientCallback(clientPairs);

        postEventPayload(fillCommonParams(event));
    }

    // fills the fields shared by every event
    private static AnalyticsEvent fillCommonParams(AnalyticsEvent event)  {

        // Generated on every call, so each posted event gets its own id. AnalyticsCache uses that
        // id to build its "analytics_" storage key.
        String eventId = EventFactory.generateUniqueId();
        GoogleUserInfo googleUserInfo = EventFactory.googleUserInfo();
        // The client id comes from the stored API key, and the session id from the stored device
        // id.
        String clientId = Jiny.getPreferences().getApiKey();
        String jinySessionId = Jiny.getPreferences().getDeviceId();
        ClientPreference clientPreference = EventFactory.sessionInfo();
        DeviceInfo deviceInfo = EventFactory.sdkConfig();
        LanguageSettings languageSettings = EventFactory.localeInfo();
        PilotConfig pilotConfig = EventFactory.appStateEvent();
        ExperimentInfo experimentInfo = EventFactory.pendingEvent();
        TimeInfo timeInfo = EventFactory.basicInfo();

        // Create sdkInfo payload
        SdkInfo sdkInfo = SdkInfo.createDefault();

        event.setEventId(eventId);
        event.setGoogleUserInfo(googleUserInfo);
        event.setClientId(clientId);
        event.setJinySessionId(jinySessionId);
        event.setClientPreference(clientPreference);
        event.setDeviceInfo(deviceInfo);
        event.setLanguageInfo(languageSettings);
        event.setPilotInfo(pilotConfig);
        event.setTimeInfo(timeInfo);
        event.setExperimentInfo(experimentInfo);
        event.setSdkInfo(sdkInfo);
        return event;
    }

    /**
     * Not gated, as the class note says. Sends a SessionRecord through the params path, not an
     * AnalyticsEvent.
     */
    public static void sendAnalyticsDetails(AnalyticsDetails details) {


        String eventId = EventFactory.generateUniqueId();
        String jinySessionId = Jiny.getPreferences().getDeviceId();
        String clientId = Jiny.getPreferences().getApiKey();
        GoogleUserInfo googleUserInfo = EventFactory.googleUserInfo();
        TimeInfo timeInfo = EventFactory.basicInfo();

        SessionRecord sessionRecord = new SessionRecord();
        // The record's id is a fresh unique id, which AnalyticsCache uses for its
        // "analytics_param_" key.
        sessionRecord.setId(eventId);
        sessionRecord.setJinySessionId(jinySessionId);
        sessionRecord.setClientId(clientId);
        sessionRecord.setGoogleUserInfo(googleUserInfo);
        sessionRecord.setAnalyticsDetails(details);
        sessionRecord.setTimeInfo(timeInfo);

        postParamsPayload(sessionRecord);
    }

    private static boolean isAnalyticsDisabled() {

        // Both flags must hold for sending. For example, isActive true with isSent false returns
        // true, and the sender returns without posting.
        if(!Jiny.getPreferences().isActive()) return true;
        return !Jiny.getPreferences().isSent();
    }

    private static synchronized void postEventPayload(AnalyticsEvent event) {
        // The normal endpoint is used. If serialization fails, the error is logged and the event
        // is dropped, with nothing stored for resending here.
        try {
            AnalyticsApi.getInstance().sendNormalAnalytics(AnalyticsEvent.toJson(event));
        } catch (JSONException excp) {
            JinyLogger.logError(excp.getMessage());
        }
    }

    /**
     * Package-private so AnalyticsCache can replay stored events through the stored-analytics
     * endpoint.
     */
    static synchronized void postEventPayloadSilently(AnalyticsEvent event) {
        try {
            AnalyticsApi.getInstance().sendStoredAnalytics(AnalyticsEvent.toJson(event));
        } catch (JSONException excp) {
            JinyLogger.logError(excp.getMessage());
        }
    }

    private static synchronized void postParamsPayload(SessionRecord session) {
        // Same logging-only handling of serialization errors as the event poster, using the normal
        // params endpoint.
        try {
            AnalyticsApi.getInstance().sendNormalParams(SessionRecord.toJson(session));
        } catch (JSONException excp) {
            JinyLogger.logError(excp.getMessage());
        }
    }

    /**
     * Used by AnalyticsCache to replay stored session records through the stored-params endpoint.
     */
    static synchronized void postParamsPayloadSilently(SessionRecord session) {
        try {
            AnalyticsApi.getInstance().sendStoredParams(SessionRecord.toJson(session));
        } catch (JSONException excp) {
            JinyLogger.logError(excp.getMessage());
        }
    }


    /**
     * A null map sends nothing. Unlike the other overload, this one posts a full AnalyticsEvent
     * carrying only client pairs plus the common fields, and it skips the gate.
     */
    public static void sendAnalyticsDetails(Map<String, Map<String, String>> clientPairs) {

        if(clientPairs == null) return;

        AnalyticsEvent event = new AnalyticsEvent();
        ClientCallback pairs = new ClientCallback(clientPairs);
        event.setClientCallback(pairs);
        postEventPayload(fillCommonParams(event));
    }
}
