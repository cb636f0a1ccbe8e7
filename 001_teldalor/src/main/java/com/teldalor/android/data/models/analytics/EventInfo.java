/*
 * Wraps one text value and converts it to and from a JSON object under the key "info".
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo {
    String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public static JSONObject toJson(EventInfo eventInfo) throws JSONException {
        JSONObject jsonBase = new JSONObject();
        // A null info removes the key, so the output is then an empty object.
        jsonBase.put("info", eventInfo.info);
        return jsonBase;
    }

    public static EventInfo fromJson(JSONObject obj) {
        if (obj == null) return null;
        EventInfo eventInfo = new EventInfo();
        // optString yields "" for a missing key, so a null info that goes through toJson and then
        // fromJson comes back as "" rather than null.
        eventInfo.setInfo(obj.optString("info"));
        return eventInfo;
    }
}
