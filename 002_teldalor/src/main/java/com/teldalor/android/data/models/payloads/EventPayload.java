/*
 * Wraps a serialized event in an envelope object with a random id, the device id and API key from
 * the preferences, a fixed android type and time information.
 */
package com.teldalor.android.data.models.payloads;

import com.teldalor.android.Jiny;
import com.teldalor.android.data.models.events.TimeInfo;
import com.teldalor.android.events.EventFactory;
import com.teldalor.android.utils.TextMatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPayload {

    /**
     * The json argument is stored under data as a plain string, not parsed into a nested object,
     * so it appears quoted when the envelope is serialized.
     */
    public static JSONObject build(String json) throws JSONException {
        JSONObject jinyEvent = new JSONObject();
        jinyEvent.put("id", TextMatcher.randomId());
        jinyEvent.put("jiny_session_id", Jiny.getPreferences().getDeviceId());
        jinyEvent.put("client_id", Jiny.getPreferences().getApiKey());
        jinyEvent.put("type", "android");
        jinyEvent.put("time_info", TimeInfo.toJson(EventFactory.basicInfo()));
        jinyEvent.put("data", json);
        return jinyEvent;
    }
}
