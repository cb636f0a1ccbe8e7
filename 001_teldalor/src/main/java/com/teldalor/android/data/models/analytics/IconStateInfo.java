/*
 * Wraps the icon's current state string for analytics and serializes it as "current_state". A null
 * input returns null, and a null state yields an empty object.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class IconStateInfo {
    String currentState;

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public static JSONObject toJson(IconStateInfo iconStateInfo) throws JSONException {
        if (iconStateInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        jsonBase.put("current_state", iconStateInfo.currentState);
        return jsonBase;
    }
}
