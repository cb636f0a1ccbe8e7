/*
 * Pairs a time zone label with a timestamp string for analytics output, returning null for a null
 * input.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeInfo {
    /**
     * This default stays unless setTimeZone replaces it, so "time_zone" is always written unless
     * it is explicitly set to null.
     */
    String timeZone = "IST";
    String timestamp;

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public static JSONObject toJson(TimeInfo timeInfo) throws JSONException {
        if (timeInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        jsonBase.put("time_zone", timeInfo.timeZone);
        jsonBase.put("timestamp", timeInfo.timestamp);
        return jsonBase;
    }
}
