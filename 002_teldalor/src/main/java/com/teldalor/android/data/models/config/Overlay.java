/*
 * Overlay describes an overlay through a type string, a flag for dismissal on an outside touch,
 * and OverlayAnimation entries keyed by state name. fromJson builds the map with
 * OverlayAnimation.fromJson, and getAnimation later looks an entry up by state.
 */
package com.teldalor.android.data.models.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Overlay {
    String type;
    boolean outsideDismiss;
    Map<String, OverlayAnimation> data;

    public Overlay(String type, boolean outsideDismiss, Map<String, OverlayAnimation> data) {
        this.type = type;
        this.outsideDismiss = outsideDismiss;
        this.data = data;
    }

    public static Overlay fromJson(JSONObject json) throws JSONException {
        String type = json.getString("type");
        // data is required, and each of its values must be a JSON object.
        JSONObject dataJson = json.getJSONObject("data");

        boolean outsideDismiss = false;
        // outside_dismiss is optional and defaults to false.
        if (json.has("outside_dismiss")) {
            outsideDismiss = json.getBoolean("outside_dismiss");
        }

        Map<String, OverlayAnimation> data = new HashMap<>();

        Iterator<String> iter = dataJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            OverlayAnimation value = OverlayAnimation.fromJson(dataJson.getJSONObject(key));
            data.put(key, value);
        }
        return new Overlay(type, outsideDismiss, data);
    }

    public OverlayAnimation getAnimation(String animationState) {
        // fromJson always builds a map, so data is null only when the public constructor was given
        // null. An unknown state also yields null.
        if (data == null) return null;
        return data.get(animationState);
    }

    public String getType() {
        return type;
    }

    public boolean isOutsideDismiss() {
        return outsideDismiss;
    }
}
