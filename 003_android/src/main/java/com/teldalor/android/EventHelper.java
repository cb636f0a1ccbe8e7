/*
 * Delivers SDK callback events to the listener registered by the app, passing each event name with
 * a map of string parameters. fireEvent sends a single key and value. EventBuilder gathers several
 * parameters and sends them when build() is called. Both paths go through the same checks: the
 * "callbacks" feature must be on, the name must not be in that feature's "ignore_events" list, and
 * a listener must be set. A successful send returns a one-entry map from the event name to the
 * parameters sent; otherwise null is returned. getEventParams assembles the common pilot-mode and
 * experiment parameters from GuideState.
 */
package com.teldalor.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.AppUtils;

public class EventHelper {
    public static String abEventName = "jiny_ab_event";
    public static String triggerEventName = "jiny_trigger_event";
    public static String triggerOptInEventName = "jiny_trigger_opt_in_event";
    public static String flowOptInEventName = "jiny_flow_opt_in_event";
    public static String stopEventName = "jiny_stop_event";
    public static String instructionEventName = "jiny_instruction_event";
    public static String nonJinyInstructionEventName = "non_jiny_instruction_event";
    public static String jinyPageEventName = "jiny_page_event";
    public static String nonJinyPageEventName = "non_jiny_page_event";
    public static String activityEventName = "jiny_activity_event";
    public static String dismissIconEventName = "jiny_dismiss_icon_event";
    public static String promptTypeKey = "prompt_type";
    public static String discoveryStateKey = "discovery_state";
    public static String pilotModeKey = "jiny_pilot_mode";
    public static String triggerNameKey = "trigger_name";
    public static String optInKey = "jiny_opt_in";
    public static String stateKey = "jiny_state";
    public static String flowNameKey = "flow_name";
    public static String instructionKey = "jiny_instruction";
    public static String langKey = "jiny_lang";
    public static String isPanelOpenKey = "is_panel_open";
    public static String isIconDismissedKey = "is_icon_dismissed";
    public static String pageNameKey = "jiny_page_name";
    public static String experimentCodeKey = "experiment_code";
    public static String jinyBucketValue = "JINY_BUCKET";
    public static String nonJinyBucketValue = "NON_JINY_BUCKET";
    public static String trueValue = "true";
    public static String falseValue = "false";

    /**
     * The parameter map handed to the listener is the same object stored in the returned map, so
     * any change the listener makes to it is also seen by the caller.
     */
    public static Map<String, Map<String, String>> fireEvent(String eventName,String key,String value) {
        if (!Jiny.getPreferences().hasFeature("callbacks")) {
            return null;
        }
        if (isIgnoredEvent(eventName)) {
            return null;
        }
        JinyEventListener eventListener = Jiny.getEventListener();
        if (eventListener == null) return null;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(key,value);
        Map<String, Map<String, String>> eventMap = new HashMap<>();
        eventMap.put(eventName,hashMap);
        // The listener runs synchronously on the calling thread, before the map is returned.
        eventListener.onEvent(eventName, hashMap);
        return eventMap;
    }

    private static Map<String, Map<String, String>> fireEventWithMap(String eventName,HashMap<String, String> hashMap) {
        if (!Jiny.getPreferences().hasFeature("callbacks")) {
            return null;
        }
        if (isIgnoredEvent(eventName)) {
            return null;
        }
        JinyEventListener eventListener = Jiny.getEventListener();
        if (eventListener == null) return null;
        Map<String, Map<String, String>> eventMap = new HashMap<>();
        eventMap.put(eventName,hashMap);
        eventListener.onEvent(eventName, hashMap);
        return eventMap;
    }

    public static EventBuilder newEventBuilder() {
        return new EventBuilder();
    }

    /**
     * Collects an event name and parameters through chained calls; nothing is sent until build()
     * is called.
     */
    public static class EventBuilder {
        String eventName;
        /**
         * A later put with a key that already exists overwrites the earlier value.
         */
        HashMap<String, String> params = new HashMap<String, String>();

        public EventBuilder() {

        }

        public EventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventBuilder putParam(String key,String value) {
            params.put(key,value);
            return this;
        }

        public EventBuilder putAllParams(Map<String, String> eventParams) {
            params.putAll(eventParams);
            return this;
        }

        /**
         * Returns null without firing when the name is unset or no parameter was added, so a built
         * event always carries at least one parameter. The builder's own map is passed on, not a
         * copy, so later putParam calls on the same builder change the map the listener received.
         */
        public Map<String, Map<String, String>> build() {
            if(eventName == null) {
                JinyLogger.logDebug("Event name cannot be null. make sure to call setEventName()");
                return null;
            }
            if(params.isEmpty()) {
                return null;
            }

            return EventHelper.fireEventWithMap(eventName,params);
        }
    }

    public static String getBucket() {
        // Returns NON_JINY_BUCKET when stealth mode is on and JINY_BUCKET otherwise.
        return Jiny.getPreferences().isStealthMode() ? nonJinyBucketValue : jinyBucketValue;
    }

    public static Map<String, String> getEventParams() {
        Map<String, String> eventValue=new HashMap<>();
        // The pilot mode entry is added only when GuideState reports stealth mode as set. For
        // example, with the flag set, stealth mode on and no experiment code, the result is
        // {jiny_pilot_mode=NON_JINY_BUCKET}.
        if (GuideState.stealthModeSet) {
            eventValue.put(pilotModeKey,getBucket());
        }
        String experimentCode = GuideState.experimentCode;
        if (experimentCode != null){
            eventValue.put(experimentCodeKey,experimentCode);
        }
        return eventValue;
    }

    private static boolean isIgnoredEvent (String eventName) {
        List<String> ignoreEvents = getIgnoreEvents();
        // When there is no ignore list, no event is ignored.
        if (ignoreEvents == null || ignoreEvents.isEmpty()) return false;
        for (String s : ignoreEvents) {
            // Blank entries are skipped, and matching is exact and case-sensitive. For example,
            // with ["", "jiny_stop_event"], stopEventName skips the first entry, matches the
            // second and returns true.
            if (s == null || s.isEmpty()) continue;
            if(s.equals(eventName)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getIgnoreEvents () {
        Map<String, Object> callbacks = Jiny.getPreferences().getFeatureData("callbacks");
        if(callbacks == null || callbacks.isEmpty()) return null;
        if (!callbacks.containsKey("ignore_events")) return null;
        // The value stored under "ignore_events" must be a JSONArray for this cast to succeed.
        JSONArray jsonArray = (JSONArray) callbacks.get("ignore_events");
        if (jsonArray == null || jsonArray.length() == 0) return null;
        try {
            // A conversion failure is treated like a missing list, so no event is ignored.
            return AppUtils.jsonToList(jsonArray);
        } catch (JSONException e) {
            return null;
        }
    }

}
