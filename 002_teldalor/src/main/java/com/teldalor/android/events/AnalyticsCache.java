/*
 * Keeps analytics payloads in the settings store under keys built from their own ids, so they can
 * be resent later. Events go under "analytics_" plus the event id, and session parameter records
 * go under "analytics_param_" plus the record id. storeEvent and storeEventParams parse the JSON
 * only to build the key. The remove methods parse it again to find the same key.
 * resendCachedEvents walks every stored entry and hands each payload that parses to
 * AnalyticsSender's stored-path posters.
 */
package com.teldalor.android.events;

import android.support.annotation.Nullable;

import com.teldalor.android.Jiny;
import com.teldalor.android.data.models.events.AnalyticsEvent;
import com.teldalor.android.data.models.snapshot.session.SessionRecord;
import com.teldalor.android.guide.PrefsStore;

import java.util.Map;

public class AnalyticsCache {

    /**
     * Removes nothing itself: each entry stays stored until removeEvent or removeEventParams is
     * called with JSON carrying the same id.
     */
    public static void resendCachedEvents() {
        Map<String, ?> allEntries = Jiny.getSettings().getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // param keys also start with "analytics_", so they are excluded here
            if(entry.getKey().startsWith("analytics_") && !entry.getKey().startsWith("analytics_param_")) {
                String eventJson = (String) entry.getValue();
                // Empty or unparseable payloads are skipped, so one bad entry does not stop the
                // rest from being resent.
                if(eventJson == null || eventJson.isEmpty()) continue;
                AnalyticsEvent event = AnalyticsEvent.fromJsonString(eventJson);
                if(event == null) continue;
                AnalyticsSender.postEventPayloadSilently(event);
            }
            else if(entry.getKey().startsWith("analytics_param_")) {
                String paramJson = (String) entry.getValue();
                if(paramJson == null || paramJson.isEmpty()) continue;
                SessionRecord session = SessionRecord.fromString(paramJson);
                if(session == null) continue;
                AnalyticsSender.postParamsPayloadSilently(session);
            }
        }
    }

    /**
     * Storing two payloads with the same event id overwrites the first, because the key depends
     * only on the id. JSON that does not parse is dropped without any error.
     */
    public static void storeEvent(String eventJson) {
        PrefsStore prefs = Jiny.getSettings();
        String key = eventKey(eventJson);
        if(key == null || key.isEmpty()) return;
        prefs.putString(key, eventJson);
    }

    /**
     * The JSON must parse to an event with the same id as the stored one, or the key will differ
     * and nothing is removed.
     */
    public static void removeEvent(String eventJson) {
        PrefsStore prefs = Jiny.getSettings();
        String key = eventKey(eventJson);
        if(key == null || key.isEmpty()) return;
        prefs.remove(key);
    }

    public static  void storeEventParams(String paramJson) {
        PrefsStore prefs = Jiny.getSettings();
        String key = paramsKey(paramJson);
        if(key == null || key.isEmpty()) return;
        prefs.putString(key, paramJson);
    }

    public static void removeEventParams(String paramJson) {
        PrefsStore prefs = Jiny.getSettings();
        String key = paramsKey(paramJson);
        if(key == null || key.isEmpty()) return;
        prefs.remove(key);
    }

    @Nullable
    private static String eventKey(String eventJson) {
        AnalyticsEvent event = AnalyticsEvent.fromJsonString(eventJson);
        if(event == null) return null;
        else return "analytics_" + event.getEventId();
    }

    @Nullable
    private static String paramsKey(String paramJson) {
        SessionRecord session = SessionRecord.fromString(paramJson);
        if(session == null) return null;
        else return "analytics_param_" + session.getId();
    }
}
