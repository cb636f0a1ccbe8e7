/*
 * Holds a list of EventInfo entries and converts it to and from a JSON object whose single array
 * key holds one object per event, in list order.
 */
package com.teldalor.android.data.models.analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FailedEvents {

    List<EventInfo> events;

    public List<EventInfo> getEvents() {
        return events;
    }

    public void setEvents(List<EventInfo> events) {
        this.events = events;
    }

    public static JSONObject toJson(FailedEvents events) throws JSONException {
        JSONObject json = new JSONObject();
        // The events list must be set before this call; each entry is written with
        // EventInfo.toJson.
        List<EventInfo> eventsList = events.getEvents();
        JSONArray jsonArray = new JSONArray();
        for (EventInfo file : eventsList) {
            JSONObject jsonObject = EventInfo.toJson(file);
            jsonArray.put(jsonObject);
        }
        json.put("jiny_failed_events", jsonArray);
        return json;
    }

    public static FailedEvents fromJson(JSONObject obj) throws JSONException {
        // A null object gives null instead of an empty FailedEvents.
        if (obj == null) return null;
        FailedEvents failedEvents = new FailedEvents();
        List<EventInfo> failedEventsList = new ArrayList<>();
        // The array key is required; a missing key or a non-object element throws JSONException,
        // and no partial list is returned.
        JSONArray jsonArray = obj.getJSONArray("jiny_failed_events");
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject eventObj = jsonArray.getJSONObject(index);
            EventInfo eventInfo = EventInfo.fromJson(eventObj);
            failedEventsList.add(eventInfo);
        }
        failedEvents.setEvents(failedEventsList);
        return failedEvents;
    }
}
