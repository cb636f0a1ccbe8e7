/*
 * Represents one stored session: its ids, Google user info, analytics details and time info. Each
 * nested part is serialized by its own converter. fromString parses raw JSON text and returns null
 * instead of throwing, while fromJson passes a JSONException on to its caller.
 */
package com.teldalor.android.data.models.snapshot.session;

import android.support.annotation.Nullable;

import com.teldalor.android.AnalyticsDetails;
import com.teldalor.android.data.models.events.GoogleUserInfo;
import com.teldalor.android.data.models.events.TimeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRecord {
    String id;
    String jinySessionId;
    String clientId;
    GoogleUserInfo googleUserInfo;
    AnalyticsDetails analyticsDetails;
    TimeInfo timeInfo;

    /**
     * This method has no null check, so the record must be non-null. TimeInfo.toJson gives null
     * for a null time info, and put then drops that key.
     */
    public static JSONObject toJson(SessionRecord sessionRecord) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",sessionRecord.id);
        jsonObject.put("jiny_session_id", sessionRecord.jinySessionId);
        jsonObject.put("client_id", sessionRecord.clientId);
        jsonObject.put("google_user_info", GoogleUserInfo.toJson(sessionRecord.googleUserInfo));
        // build is used in both directions: here it is given an AnalyticsDetails, and in fromJson
        // it is given a JSONObject.
        jsonObject.put("analytics_details", AnalyticsDetails.build(sessionRecord.analyticsDetails));
        jsonObject.put("time_info", TimeInfo.toJson(sessionRecord.timeInfo));
        return jsonObject;
    }

    public static SessionRecord fromJson(JSONObject jsonObject) throws JSONException {
        if(jsonObject == null){
            return null;
        }
        SessionRecord sessionRecord = new SessionRecord();

        String id = jsonObject.optString("id");
        String jinySessionId = jsonObject.optString("jiny_session_id");
        String clientId = jsonObject.optString("client_id");
        // optJSONObject yields null for a missing or non-object key, and that null is passed
        // straight to each nested converter. TimeInfo.fromJson turns it into a null time info.
        GoogleUserInfo googleUserInfo = GoogleUserInfo.fromJson(jsonObject.optJSONObject("google_user_info"));
        AnalyticsDetails analyticsDetails = AnalyticsDetails.build(jsonObject.optJSONObject("analytics_details"));
        TimeInfo timeInfo = TimeInfo.fromJson(jsonObject.optJSONObject("time_info"));

        sessionRecord.setId(id);
        sessionRecord.setJinySessionId(jinySessionId);
        sessionRecord.setClientId(clientId);
        sessionRecord.setGoogleUserInfo(googleUserInfo);
        sessionRecord.setAnalyticsDetails(analyticsDetails);
        sessionRecord.setTimeInfo(timeInfo);

        return sessionRecord;
    }

    @Nullable
    public static SessionRecord fromString(String value) {
        SessionRecord tempInstance = null;
        try {
            // new JSONObject throws JSONException for text that is not a JSON object. That
            // exception, and any JSONException from fromJson, is caught and logged, leaving the
            // result null.
            tempInstance = SessionRecord.fromJson(new JSONObject(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempInstance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJinySessionId(String jinySessionId) {
        this.jinySessionId = jinySessionId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setGoogleUserInfo(GoogleUserInfo googleUserInfo) {
        this.googleUserInfo = googleUserInfo;
    }

    public void setAnalyticsDetails(AnalyticsDetails analyticsDetails) {
        this.analyticsDetails = analyticsDetails;
    }

    public void setTimeInfo(TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }
}
