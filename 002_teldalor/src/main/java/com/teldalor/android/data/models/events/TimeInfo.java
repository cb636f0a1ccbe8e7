/*
 * Carries an event's time zone and timestamp, both as plain strings, and converts them to and from
 * JSON. A null input gives null output.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeInfo {

    String timeZone = "IST";
    String timestamp;

    public static JSONObject toJson(TimeInfo timeInfo) throws JSONException{
        if(timeInfo == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("time_zone", timeInfo.timeZone);
        jsonObject.put("timestamp", timeInfo.timestamp);
        return jsonObject;
    }

    public static TimeInfo fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }

        TimeInfo timeInfo = new TimeInfo();

        // A missing time_zone is read as an empty string and replaces the "IST" default. That
        // default only survives on instances built directly, not on parsed ones.
        String timeZone = jsonObject.optString("time_zone");
        String timeStamp = jsonObject.optString("timestamp");

        timeInfo.setTimeZone(timeZone);
        timeInfo.setTimestamp(timeStamp);

        return timeInfo;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
