/*
 * Carries a two-level string map, writes each outer key as a nested JSON object, and reads each
 * key back through AppUtils.jsonToMap.
 */
package com.teldalor.android.data.models.events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.teldalor.android.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCallback {

    private Map<String, Map<String, String>> data;

    public ClientCallback(Map<String, Map<String, String>> data) {
        this.data = data;
    }

    /**
     * Returns null when the map is null or empty, and skips entries whose inner map is null or
     * empty. For example, {a: {}, b: {k: v}} gives {"b":{"k":"v"}}, and {a: {}} alone gives an
     * empty object, not null.
     */
    public static JSONObject toJson(ClientCallback clientCallback) throws JSONException {
        if (clientCallback == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        if (clientCallback.data != null && !clientCallback.data.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> entry : clientCallback.data.entrySet()) {
                String key = entry.getKey();
                Map<String, String> value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    jsonObject.put(key, new JSONObject(value));
                }
            }

            return jsonObject;
        } else {
            return null;
        }
    }

    /**
     * Keeps every top-level key. optJSONObject yields null for a value that is not an object, and
     * AppUtils.jsonToMap receives that null.
     */
    public static ClientCallback fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        Iterator<String> iterator = jsonObject.keys();
        Map<String, Map<String, String>> data = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject jsonValue = jsonObject.optJSONObject(key);
            Map<String, String> valueMap = AppUtils.jsonToMap(jsonValue);
            data.put(key, valueMap);
        }
        return new ClientCallback(data);
    }
}
