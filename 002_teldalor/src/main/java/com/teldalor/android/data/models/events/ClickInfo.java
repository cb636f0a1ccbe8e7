/*
 * Wraps a single pointer-click flag that starts as false in the constructor and reads as false
 * when pointer_click is missing, and converts it to and from JSON.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickInfo {
    Boolean pointerClick;

    public ClickInfo() {
        pointerClick = false;
    }

    public static JSONObject toJson(ClickInfo clickInfo) throws JSONException {
        if (clickInfo == null) return null;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pointer_click", clickInfo.pointerClick);
        return jsonObject;
    }

    public static ClickInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        ClickInfo clickInfo = new ClickInfo();
        Boolean pointerClick = jsonObject.optBoolean("pointer_click", false);
        clickInfo.setPointerClick(pointerClick);
        return clickInfo;
    }

    /**
     * Passing null here makes toJson omit pointer_click, even though every new instance starts at
     * false.
     */
    public void setPointerClick(Boolean pointerClick) {
        this.pointerClick = pointerClick;
    }
}
