/*
 * Converts an API key and user id pair to and from JSON under api_key and user_id, returning null
 * for null input in both directions.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api key and user id of the client.
 */
public class ClientPreference {
    String apiKey;
    String userId;

    public static JSONObject toJson(ClientPreference clientPreference) throws JSONException {
        if (clientPreference == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("api_key",clientPreference.apiKey);
        jsonObject.put("user_id",clientPreference.userId);
        return jsonObject;
    }

    public static ClientPreference fromJson(JSONObject jsonObject) {
        if(jsonObject==null){
            return null;
        }
        ClientPreference clientPreference = new ClientPreference();
        // optString yields an empty string for a missing key, so a null apiKey or userId, whose
        // key toJson omits, reads back as empty rather than null.
        String apiKey = jsonObject.optString("api_key");
        String userId = jsonObject.optString("user_id");
        clientPreference.setApiKey(apiKey);
        clientPreference.setUserId(userId);
        return clientPreference;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
