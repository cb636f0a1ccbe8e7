/*
 * Wraps the single googleAdId string and converts it to and from JSON under google_ad_id,
 * returning null for null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleUserInfo {
    String googleAdId;

    public static JSONObject toJson(GoogleUserInfo googleUserInfo) throws JSONException {
        if(googleUserInfo==null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("google_ad_id",googleUserInfo.googleAdId);
        return jsonObject;
    }

    public static GoogleUserInfo fromJson(JSONObject jsonObject) {
        if(jsonObject==null){
            return null;
        }
        GoogleUserInfo googleUserInfo = new GoogleUserInfo();
        // A missing key reads as an empty string, so a null id, whose key toJson omits, reads back
        // as empty.
        String googleAdId = jsonObject.optString("google_ad_id");
        googleUserInfo.setGoogleAdId(googleAdId);
        return googleUserInfo;
    }

    public void setGoogleAdId(String googleAdId) {
        this.googleAdId = googleAdId;
    }
}
