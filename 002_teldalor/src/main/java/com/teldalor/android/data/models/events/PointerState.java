/*
 * Records pointer state for an event as three Boolean flags and a pointer type string. It maps
 * that state to and from a JSONObject whose keys are the field names in snake_case. toJson and
 * fromJson are static and return null for null input. They are inverses except in how absent
 * values are handled.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class PointerState {
    Boolean normalPointerType;
    Boolean negativePointerType;
    Boolean jinyArrowClicked;
    String pointerType;

    public static JSONObject toJson(PointerState pointerState) throws JSONException {
        if(pointerState == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        // Null fields are not written, because org.json's put removes the key instead of storing
        // null.
        jsonObject.put("normal_pointer_type", pointerState.normalPointerType);
        jsonObject.put("negative_pointer_type", pointerState.negativePointerType);
        jsonObject.put("jiny_arrow_clicked", pointerState.jinyArrowClicked);
        jsonObject.put("pointer_type", pointerState.pointerType);
        return jsonObject;

    }

    public static PointerState fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        PointerState pointerState = new PointerState();
        // When a key is missing, each optBoolean yields false and optString yields an empty
        // string. After a round trip, unset flags become false and an unset pointer type becomes
        // "".
        Boolean normalPointerType = jsonObject.optBoolean("normal_pointer_type");
        Boolean negativePointerType = jsonObject.optBoolean("negative_pointer_type");
        Boolean jinyArrowClicked = jsonObject.optBoolean("jiny_arrow_clicked");
        String pointerType = jsonObject.optString("pointer_type");

        pointerState.setNormalPointerType(normalPointerType);
        pointerState.setNegativePointerType(negativePointerType);
        pointerState.setJinyArrowClicked(jinyArrowClicked);
        pointerState.setPointerType(pointerType);
        return pointerState;
    }
    public void setNormalPointerType(Boolean normalPointerType) {
        this.normalPointerType = normalPointerType;
    }

    public void setNegativePointerType(Boolean negativePointerType) {
        this.negativePointerType = negativePointerType;
    }

    public void setJinyArrowClicked(Boolean jinyArrowClicked) {
        this.jinyArrowClicked = jinyArrowClicked;
    }

    public void setPointerType(String pointerType) {
        this.pointerType = pointerType;
    }
}
