/*
 * Serializes a trigger's id and name together with a nested TypeInfo under discovery_info. The
 * nested part is handled by TypeInfo's own toJson and fromJson.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerInfo {

    String triggerId;
    String triggerName;
    TypeInfo discoveryInfo;


    public static JSONObject toJson(TriggerInfo triggerInfo) throws JSONException{

        if(triggerInfo == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("trigger_id", triggerInfo.triggerId);
        jsonObject.put("trigger_name", triggerInfo.triggerName);
        jsonObject.put("discovery_info", TypeInfo.toJson(triggerInfo.discoveryInfo));

        return jsonObject;
    }

    public static TriggerInfo fromJson(JSONObject jsonObject){

        if(jsonObject == null){
            return null;
        }
        TriggerInfo triggerInfo = new TriggerInfo();

        triggerInfo.setTriggerId(jsonObject.optString("trigger_id"));
        triggerInfo.setTriggerName(jsonObject.optString("trigger_name"));
        // optJSONObject returns null when the key is missing or does not hold an object. In that
        // case TypeInfo is not parsed and the discovery info stays null.
        JSONObject discoveryInfoJson = jsonObject.optJSONObject("discovery_info");
        TypeInfo typeInfo = null;
        try {
            if(discoveryInfoJson != null) {
                typeInfo = TypeInfo.fromJson(discoveryInfoJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        triggerInfo.setDiscoveryInfo(typeInfo);
        return triggerInfo;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public void setDiscoveryInfo(TypeInfo discoveryInfo) {
        this.discoveryInfo = discoveryInfo;
    }


}
