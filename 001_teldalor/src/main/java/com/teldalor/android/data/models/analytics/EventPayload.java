/*
 * Collects one analytics event: identifiers, the trigger point, and nested sections for device,
 * flow, stage, language, time, icon state, lifecycle, clicks and discovery. Callers fill it
 * through setters, and toJson builds one JSON object by handing each section to that section's own
 * static toJson.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPayload {
    String id;
    String uniqueId;
    String clientId;
    String triggerPoint;
    DeviceInfo deviceInfo;
    FlowInfo flowInfo;
    StageInfo stageInfo;
    LanguageInfo langInfo;
    TimeInfo timeInfo;
    IconStateInfo iconStateInfo;
    LifecycleInfo lifecycleInfo;
    ClickInfo clickInfo;
    DiscoveryInfo discoveryInfo;

    /**
     * Only the lifecycle and discovery sections have getters; code outside the package can set the
     * other sections but cannot read them back.
     */
    public LifecycleInfo getLifecycleInfo() {
        return lifecycleInfo;
    }

    public DiscoveryInfo getDiscoveryInfo() {
        return discoveryInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setTriggerPoint(String triggerPoint) {
        this.triggerPoint = triggerPoint;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setFlowInfo(FlowInfo flowInfo) {
        this.flowInfo = flowInfo;
    }

    public void setStageInfo(StageInfo stageInfo) {
        this.stageInfo = stageInfo;
    }

    public void setLangInfo(LanguageInfo langInfo) {
        this.langInfo = langInfo;
    }

    public void setTimeInfo(TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public void setIconStateInfo(IconStateInfo iconStateInfo) {
        this.iconStateInfo = iconStateInfo;
    }

    public void setLifecycleInfo(LifecycleInfo lifecycleInfo) {
        this.lifecycleInfo = lifecycleInfo;
    }

    public void setClickInfo(ClickInfo clickInfo) {
        this.clickInfo = clickInfo;
    }

    public void setDiscoveryInfo(DiscoveryInfo discoveryInfo) {
        this.discoveryInfo = discoveryInfo;
    }

    /**
     * data must be non-null, since this method reads its fields without a null check.
     */
    public static JSONObject toJson(EventPayload data) throws JSONException {

        JSONObject jsonBase = new JSONObject();
        jsonBase.put("id", data.id);
        jsonBase.put("unique_id", data.uniqueId);
        jsonBase.put("client_id", data.clientId);
        jsonBase.put("trigger_point", data.triggerPoint);
        // Each section serializer returns null for an unset section, and put with a null value
        // removes the key. As a result, unset sections and null ids are left out of the payload
        // instead of appearing as JSON null.
        jsonBase.put("device_info", DeviceInfo.toJson(data.deviceInfo));
        jsonBase.put("flow_info", FlowInfo.toJson(data.flowInfo));
        jsonBase.put("stage_info", StageInfo.toJson(data.stageInfo));
        JSONObject langJson = LanguageInfo.toJson(data.langInfo);
        jsonBase.put("lang_info", langJson);
        jsonBase.put("time_info", TimeInfo.toJson(data.timeInfo));
        jsonBase.put("icon_state_info", IconStateInfo.toJson(data.iconStateInfo));
        jsonBase.put("lifecycle_info", LifecycleInfo.toJson(data.lifecycleInfo));
        jsonBase.put("click_info", ClickInfo.toJson(data.clickInfo));
        jsonBase.put("discovery_info", DiscoveryInfo.toJson(data.discoveryInfo));

        return jsonBase;
    }
}
