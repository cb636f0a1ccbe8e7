/*
 * Maps one analytics event to and from a flat JSON object with snake_case keys, and hands each
 * nested section to that type's static toJson or fromJson. toJson builds the object one field at a
 * time. fromJson reads the three string ids and every section first, then stores them through the
 * setters. fromJsonString parses raw text and passes the result to fromJson. A section survives a
 * round trip only if toJson and fromJson use the same key string for it. A null field, or a
 * section whose toJson returns null, leaves its key out, because JSONObject.put stores nothing for
 * a null value.
 */
package com.teldalor.android.data.models.events;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are package-private so the static converters in this class can read them directly; only
 * eventId has a getter.
 */
public class AnalyticsEvent {
    /**
     * Written and read under the key "id", not a name derived from the field.
     */
    String eventId;
    String jinySessionId;
    String clientId;
    MenuItemClickInfo menuItemClickInfo;
    BottomActivityStateInfo bottomActivityStateInfo;
    CallbacksInfo callbacksInfo;
    SoundInfo soundInfo;
    LanguageSettings languageInfo;
    DiscoveryIconMetrics discoveryIconMetrics;
    DiscoveryItemClickInfo discoveryItemClickInfo;
    ClientPreference clientPreference;
    DeviceInfo deviceInfo;
    GoogleUserInfo googleUserInfo;
    /**
     * Typed as PointerState but stored under the output_type_info key, both here and in fromJson.
     */
    PointerState outputTypeInfo;
    TimeInfo timeInfo;
    ContextTypeInfo contextTypeInfo;
    PilotConfig pilotInfo;
    ClickInfo clickInfo;
    ExperimentInfo experimentInfo;
    SdkInfo sdkInfo;
    ClientCallback clientCallback;

    /**
     * Takes the event as an argument instead of using this, and has no null check, so a null event
     * throws NullPointerException at the first field read. Null sections and null ids are dropped
     * by put, so an event with only eventId "e1" set becomes {"id":"e1"}.
     */
    public static JSONObject toJson(AnalyticsEvent analyticsEvent) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", analyticsEvent.eventId);
        jsonObject.put("jiny_session_id", analyticsEvent.jinySessionId);
        jsonObject.put("client_id", analyticsEvent.clientId);
        // Some section keys carry a jiny_ prefix and others do not; fromJson reads exactly these
        // strings, so both lists must change together.
        jsonObject.put("jiny_menu_item_click_info", MenuItemClickInfo.toJson(analyticsEvent.menuItemClickInfo));
        jsonObject.put("jiny_bottom_activity_state_info", BottomActivityStateInfo.toJson(analyticsEvent.bottomActivityStateInfo));
        jsonObject.put("jiny_callbacks_info", CallbacksInfo.toJson(analyticsEvent.callbacksInfo));
        jsonObject.put("sound_info", SoundInfo.toJson(analyticsEvent.soundInfo));
        jsonObject.put("language_info", LanguageSettings.toJson(analyticsEvent.languageInfo));
        jsonObject.put("discovery_icon_metrics", DiscoveryIconMetrics.toJson(analyticsEvent.discoveryIconMetrics));
        jsonObject.put("jiny_discovery_item_click_info", DiscoveryItemClickInfo.toJson(analyticsEvent.discoveryItemClickInfo));
        jsonObject.put("client_preference", ClientPreference.toJson(analyticsEvent.clientPreference));

        jsonObject.put("device_info", DeviceInfo.toJson(analyticsEvent.deviceInfo));
        jsonObject.put("google_user_info", GoogleUserInfo.toJson(analyticsEvent.googleUserInfo));
        jsonObject.put("output_type_info", PointerState.toJson(analyticsEvent.outputTypeInfo));
        jsonObject.put("time_info", TimeInfo.toJson(analyticsEvent.timeInfo));
        jsonObject.put("context_type_info", ContextTypeInfo.toJson(analyticsEvent.contextTypeInfo));
        jsonObject.put("pilot_info", PilotConfig.toJson(analyticsEvent.pilotInfo));
        jsonObject.put("click_info", ClickInfo.toJson(analyticsEvent.clickInfo));
        jsonObject.put("experiment_info", ExperimentInfo.toJson(analyticsEvent.experimentInfo));
        jsonObject.put("sdk_info", SdkInfo.toJson(analyticsEvent.sdkInfo));
        // ClientCallback.toJson returns null for a null or empty callback map, so client_callback
        // is then left out rather than written as an empty object.
        jsonObject.put("client_callback", ClientCallback.toJson(analyticsEvent.clientCallback));
        return jsonObject;
    }

    /**
     * Returns null for a null input. A missing or non-object section yields null from
     * optJSONObject, and each shown section reader turns that null into a null section.
     */
    public static AnalyticsEvent fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;
        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        // optString returns an empty string for a missing key, so an event written with a null
        // eventId reads back with eventId equal to "" rather than null.
        String eventId = jsonObject.optString("id");
        String jinySessionId = jsonObject.optString("jiny_session_id");
        String clientId = jsonObject.optString("client_id");

        MenuItemClickInfo menuItemClickInfo = MenuItemClickInfo.fromJson(jsonObject.optJSONObject("jiny_menu_item_click_info"));
        BottomActivityStateInfo bottomActivityStateInfo = BottomActivityStateInfo.fromJson(jsonObject.optJSONObject("jiny_bottom_activity_state_info"));
        CallbacksInfo callbacksInfo = CallbacksInfo.fromJson(jsonObject.optJSONObject("jiny_callbacks_info"));
        SoundInfo soundInfo = SoundInfo.fromJson(jsonObject.optJSONObject("sound_info"));
        LanguageSettings languageInfo = LanguageSettings.fromJson(jsonObject.optJSONObject("language_info"));
        DiscoveryIconMetrics discoveryIconMetrics = DiscoveryIconMetrics.fromJson(jsonObject.optJSONObject("discovery_icon_metrics"));
        DiscoveryItemClickInfo discoveryItemClickInfo = DiscoveryItemClickInfo.fromJson(jsonObject.optJSONObject("jiny_discovery_item_click_info"));
        ClientPreference clientPreference = ClientPreference.fromJson(jsonObject.optJSONObject("client_preference"));

        DeviceInfo deviceInfo = DeviceInfo.fromJson(jsonObject.optJSONObject("device_info"));
        GoogleUserInfo googleUserInfo = GoogleUserInfo.fromJson(jsonObject.optJSONObject("google_user_info"));
        PointerState outputTypeInfo = PointerState.fromJson(jsonObject.optJSONObject("output_type_info"));
        TimeInfo timeInfo = TimeInfo.fromJson(jsonObject.optJSONObject("time_info"));
        ContextTypeInfo contextTypeInfo = ContextTypeInfo.fromJson(jsonObject.optJSONObject("context_type_info"));
        PilotConfig pilotInfo = PilotConfig.fromJson(jsonObject.optJSONObject("pilot_info"));
        ClickInfo clickInfo = ClickInfo.fromJson(jsonObject.optJSONObject("click_info"));
        ExperimentInfo experimentInfo = ExperimentInfo.fromJson(jsonObject.optJSONObject("experiment_info"));

        SdkInfo sdkInfo = SdkInfo.fromJson(jsonObject.optJSONObject("sdk_info"));
        // ClientCallback.fromJson declares JSONException, which propagates out of this method.
        ClientCallback clientCallback = ClientCallback.fromJson(jsonObject.optJSONObject("client_callback"));

        // Every value is read before any setter runs, and the setters only assign, so their order
        // does not matter.
        analyticsEvent.setEventId(eventId);
        analyticsEvent.setJinySessionId(jinySessionId);
        analyticsEvent.setClientId(clientId);
        analyticsEvent.setMenuItemClickInfo(menuItemClickInfo);
        analyticsEvent.setBottomActivityStateInfo(bottomActivityStateInfo);
        analyticsEvent.setCallbacksInfo(callbacksInfo);
        analyticsEvent.setSoundInfo(soundInfo);
        analyticsEvent.setLanguageInfo(languageInfo);
        analyticsEvent.setDiscoveryIconMetrics(discoveryIconMetrics);
        analyticsEvent.setDiscoveryItemClickInfo(discoveryItemClickInfo);
        analyticsEvent.setClientPreference(clientPreference);
        analyticsEvent.setDeviceInfo(deviceInfo);
        analyticsEvent.setGoogleUserInfo(googleUserInfo);
        analyticsEvent.setOutputTypeInfo(outputTypeInfo);
        analyticsEvent.setTimeInfo(timeInfo);
        analyticsEvent.setContextTypeInfo(contextTypeInfo);
        analyticsEvent.setPilotInfo(pilotInfo);
        analyticsEvent.setClickInfo(clickInfo);
        analyticsEvent.setExperimentInfo(experimentInfo);
        analyticsEvent.setSdkInfo(sdkInfo);
        analyticsEvent.setClientCallback(clientCallback);
        return analyticsEvent;
    }

    /**
     * Returns null when the text is not valid JSON or fromJson throws JSONException; the exception
     * is only printed, so callers must check the result for null.
     */
    @Nullable
    public static AnalyticsEvent fromJsonString(String jsonString) {
        AnalyticsEvent analyticsEvent = null;
        try {
            analyticsEvent = AnalyticsEvent.fromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return analyticsEvent;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setJinySessionId(String jinySessionId) {
        this.jinySessionId = jinySessionId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setMenuItemClickInfo(MenuItemClickInfo menuItemClickInfo) {
        this.menuItemClickInfo = menuItemClickInfo;
    }

    public void setBottomActivityStateInfo(BottomActivityStateInfo bottomActivityStateInfo) {
        this.bottomActivityStateInfo = bottomActivityStateInfo;
    }

    public void setCallbacksInfo(CallbacksInfo callbacksInfo) {
        this.callbacksInfo = callbacksInfo;
    }

    public void setSoundInfo(SoundInfo soundInfo) {
        this.soundInfo = soundInfo;
    }

    public void setLanguageInfo(LanguageSettings languageInfo) {
        this.languageInfo = languageInfo;
    }

    public void setDiscoveryIconMetrics(DiscoveryIconMetrics discoveryIconMetrics) {
        this.discoveryIconMetrics = discoveryIconMetrics;
    }

    public void setDiscoveryItemClickInfo(DiscoveryItemClickInfo discoveryItemClickInfo) {
        this.discoveryItemClickInfo = discoveryItemClickInfo;
    }

    public void setClientPreference(ClientPreference clientPreference) {
        this.clientPreference = clientPreference;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setGoogleUserInfo(GoogleUserInfo googleUserInfo) {
        this.googleUserInfo = googleUserInfo;
    }

    public void setOutputTypeInfo(PointerState outputTypeInfo) {
        this.outputTypeInfo = outputTypeInfo;
    }

    public void setClickInfo(ClickInfo clickInfo) {
        this.clickInfo = clickInfo;
    }

    public void setTimeInfo(TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public void setContextTypeInfo(ContextTypeInfo contextTypeInfo) {
        this.contextTypeInfo = contextTypeInfo;
    }

    public void setPilotInfo(PilotConfig pilotInfo) {
        this.pilotInfo = pilotInfo;
    }

    public void setExperimentInfo(ExperimentInfo experimentInfo) {
        this.experimentInfo = experimentInfo;
    }

    public void setSdkInfo(SdkInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public void setClientCallback(ClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }
}
