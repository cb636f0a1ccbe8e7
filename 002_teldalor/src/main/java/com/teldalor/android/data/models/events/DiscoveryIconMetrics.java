/*
 * Holds discovery-icon state (a trigger type, a state string and three flags) plus a nested
 * TriggerInfo, and converts it to and from JSON. The nested section goes through
 * TriggerInfo.toJson and TriggerInfo.fromJson, while the other fields are written and read
 * directly. Both directions return null for null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryIconMetrics {
    String initialTriggerType;
    /**
     * Converted by TriggerInfo and stored under the trigger_info key.
     */
    TriggerInfo triggerInfo;
    Boolean isFirstOnboarding;
    Boolean independentTriggerClosed;
    String  discoveryIconState;
    Boolean isInHibernate;

    public static JSONObject toJson(DiscoveryIconMetrics discoveryIconMetrics) throws JSONException {
        if (discoveryIconMetrics == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("initial_trigger_type", discoveryIconMetrics.initialTriggerType);
        // If TriggerInfo.toJson returns null, put stores nothing and trigger_info is absent.
        jsonObject.put("trigger_info", TriggerInfo.toJson(discoveryIconMetrics.triggerInfo));
        jsonObject.put("is_first_onboarding", discoveryIconMetrics.isFirstOnboarding);
        jsonObject.put("discovery_icon_state", discoveryIconMetrics.discoveryIconState);
        jsonObject.put("independent_trigger_closed", discoveryIconMetrics.independentTriggerClosed);
        jsonObject.put("is_in_hibernate", discoveryIconMetrics.isInHibernate);
        return jsonObject;
    }

    public static DiscoveryIconMetrics fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        DiscoveryIconMetrics discoveryIconMetrics = new DiscoveryIconMetrics();

        String initialTriggerType = jsonObject.optString("initial_trigger_type");
        // A missing or non-object trigger_info gives null here, and that null is passed on to
        // TriggerInfo.fromJson.
        JSONObject triggerInfoJsonObject = jsonObject.optJSONObject("trigger_info");
        TriggerInfo triggerInfo = TriggerInfo.fromJson(triggerInfoJsonObject);
        // When their keys are absent, the three flags read as false and the two strings as empty,
        // so nulls that toJson dropped do not come back as null.
        Boolean isFirstOnboarding = jsonObject.optBoolean("is_first_onboarding");
        String discoveryIconState = jsonObject.optString("discovery_icon_state");
        Boolean independentTriggerClosed = jsonObject.optBoolean("independent_trigger_closed");
        Boolean isInHibernate = jsonObject.optBoolean("is_in_hibernate");

        discoveryIconMetrics.setInitialTriggerType(initialTriggerType);
        discoveryIconMetrics.setTriggerInfo(triggerInfo);
        discoveryIconMetrics.setIsFirstOnboarding(isFirstOnboarding);
        discoveryIconMetrics.setDiscoveryIconState(discoveryIconState);
        discoveryIconMetrics.setIndependentTriggerClosed(independentTriggerClosed);
        discoveryIconMetrics.setIsInHibernate(isInHibernate);
        return discoveryIconMetrics;
    }

    public void setInitialTriggerType(String initialTriggerType) {
        this.initialTriggerType = initialTriggerType;
    }

    public void setTriggerInfo(TriggerInfo triggerInfo) {
        this.triggerInfo = triggerInfo;
    }

    public void setIsFirstOnboarding(Boolean isFirstOnboarding) {
        this.isFirstOnboarding = isFirstOnboarding;
    }

    public void setDiscoveryIconState(String discoveryIconState) {
        this.discoveryIconState = discoveryIconState;
    }

    public void setIndependentTriggerClosed(Boolean independentTriggerClosed) {
        this.independentTriggerClosed = independentTriggerClosed;
    }

    public void setIsInHibernate(Boolean isInHibernate) {
        this.isInHibernate = isInHibernate;
    }
}
