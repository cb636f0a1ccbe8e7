/*
 * Keeps analytics events that failed as one JSON list in ConfigStore under jiny_failed_events.
 * addFailedEvent parses an event string into an EventInfo and rewrites the stored list with it.
 * removeFailedEvent drops entries whose info matches and removes the key once the list is empty.
 * flushFailedEvents hands every stored entry to AnalyticsEvents.cacheEvent to be saved again. All
 * methods are static synchronized, so a read-modify-write of the list never interleaves with
 * another call of this class.
 */
package com.teldalor.android.analytics;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.models.analytics.EventInfo;
import com.teldalor.android.data.models.analytics.FailedEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedEventStore {
    public synchronized static void addFailedEvent(String eventJson) {

        EventInfo eventJsonWrapper = null;
        try {
            JSONObject jsonObject = new JSONObject(eventJson);
            eventJsonWrapper = EventInfo.fromJson(jsonObject);
        } catch (JSONException e) {
            JinyLogger.error("addFailedEventsToSharedPrefs : Analytics : " + e.getMessage());
        }
        List<EventInfo> pendingList = getFailedEvents();
        // contains relies on EventInfo equality. When no readable list is stored, or the event is
        // already in it, a new list holding only this event is written instead.
        if (pendingList != null && (!pendingList.contains(eventJsonWrapper))) {
            pendingList.add(eventJsonWrapper);
            JinyLogger.debug("addFailedEventsToSharedPrefs() : Analytics : pendingList size : " + pendingList.size());
        } else {
            pendingList = new ArrayList<>();
            pendingList.add(eventJsonWrapper);
            JinyLogger.debug("addFailedEventsToSharedPrefs() : Analytics : pendingList size : " + pendingList.size());
        }
        FailedEvents eventsWrapper = new FailedEvents();
        eventsWrapper.setEvents(pendingList);
        try {
            // The whole list is serialized and written back each time, replacing the stored value.
            String eventReadyToPost = FailedEvents.toJson(eventsWrapper).toString();
            ConfigStore.getInstance().putString("jiny_failed_events", eventReadyToPost);
            JinyLogger.debug("addFailedEventsToSharedPrefs() : Analytics : event saved");
        } catch (JSONException e) {
            JinyLogger.error("addFailedEventsToSharedPrefs : "+e.getMessage());
        }
    }

    /**
     * Returns null when nothing is stored, when the stored text is not valid JSON, or when the
     * wrapper parses to null.
     */
    private static synchronized List<EventInfo> getFailedEvents() {
        String eventsStr = ConfigStore.getInstance().readFailedEvents();
        if (eventsStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(eventsStr);
                FailedEvents failedEventsWrapper = FailedEvents.fromJson(jsonObject);
                if (failedEventsWrapper == null) {
                    return null;
                }
                return failedEventsWrapper.getEvents();
            } catch (JSONException e) {
                JinyLogger.error(e.getMessage());
                return null;
            }
        }
        return null;
    }

    private static synchronized String serializeEvents(List<EventInfo> events) {
        // Null signals that there is nothing to store, which removeFailedEvent turns into removing
        // the key.
        if (events == null || events.isEmpty()) {
            return null;
        }

        FailedEvents failedEventsWrapper = new FailedEvents();
        failedEventsWrapper.setEvents(events);

        try {
            return FailedEvents.toJson(failedEventsWrapper).toString();
        } catch (JSONException e) {
            JinyLogger.error(e.getMessage());
            return null;
        }
    }

    public static synchronized void flushFailedEvents() {
        // Entries stay in the store after being handed to cacheEvent; this method only copies them
        // into the event cache.
        if (hasFailedEvents()) {
            List<EventInfo> failedTobeRetried = getFailedEvents();
            if (failedTobeRetried == null || failedTobeRetried.isEmpty()) {
                JinyLogger.debug("startFlushForFailedEvents : Analytics : failedTobeRetried list size : 0");
                return;
            }

            JinyLogger.debug("startFlushForFailedEvents : Analytics : " + failedTobeRetried.size());
            for (EventInfo eventJsonWrapper : failedTobeRetried) {
                AnalyticsEvents.cacheEvent(eventJsonWrapper);
            }
        }
    }

    public static synchronized void removeFailedEvent(String eventJson) {
        if (eventJson == null) return;
        List<EventInfo> pendingList = getFailedEvents();
        if (pendingList == null || pendingList.isEmpty()){
            return;
        }

        // Each stored entry is compared by its info text with the info of the parsed argument, so
        // every entry with equal info is removed. If the argument is not valid JSON, the error is
        // printed and nothing is removed.
        for(Iterator<EventInfo> iterator = pendingList.iterator(); iterator.hasNext();) {
            EventInfo eventInfo = iterator.next();
            try {
                JSONObject jsonObject = new JSONObject(eventJson);
                EventInfo eventPayload = EventInfo.fromJson(jsonObject);
                String str = eventPayload.getInfo();
                if(eventInfo.getInfo().equals(str)){
                    iterator.remove();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ConfigStore configStore = ConfigStore.getInstance();
        String updatedEventList = serializeEvents(pendingList);
        JinyLogger.debug("removeFailedEventsFromSharedPrefs : Analytics : updated list size" + pendingList.size());
        // An empty list, or one that fails to serialize, removes the key, so hasFailedEvents then
        // reports false.
        if (updatedEventList != null && !pendingList.isEmpty()) {
            configStore.putString("jiny_failed_events", updatedEventList);
        } else {
            configStore.remove("jiny_failed_events");
        }
    }

    private synchronized static boolean hasFailedEvents() {
        // Only checks that a stored string exists, not that it parses or holds any event.
        return ConfigStore.getInstance().readFailedEvents() != null;
    }
}
