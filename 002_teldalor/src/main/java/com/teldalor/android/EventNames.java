/*
 * Names analytics events and their parameters as string constants and forwards events to the
 * listener registered through Jiny. There are two dispatch paths: dispatchEvent for one key/value
 * pair and EventBuilder.send for a map. Both pass the same three gates: the "callbacks" feature
 * must be on, the event name must not appear in that feature's ignore_events list, and a listener
 * must be set; otherwise they return null. When an event is dispatched, the listener gets the
 * parameter map and the caller gets that map wrapped under the event name.
 */
package com.teldalor.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.AppUtils;

public class EventNames {

    public static String abEvent = "jiny_ab_event";

    public static String triggerEvent = "jiny_trigger_event";

    public static String triggerOptInEvent = "jiny_trigger_opt_in_event";

    public static String flowOptInEvent = "jiny_flow_opt_in_event";

    public static String stopEvent = "jiny_stop_event";

    public static String instructionEvent = "jiny_instruction_event";

    public static String nonJinyInstructionEvent = "non_jiny_instruction_event";

    public static String jinyPageEvent = "jiny_page_event";

    public static String nonJinyPageEvent = "non_jiny_page_event";

    public static String activityEvent = "jiny_activity_event";

    public static String dismissIconEvent = "jiny_dismiss_icon_event";

    public static String promptType = "prompt_type";

    public static String discoveryState = "discovery_state";

    public static String pilotMode = "jiny_pilot_mode";

    public static String triggerName = "trigger_name";

    public static String optIn = "jiny_opt_in";

    public static String state = "jiny_state";

    public static String flowName = "flow_name";

    public static String instruction = "jiny_instruction";

    public static String lang = "jiny_lang";

    public static String panelOpen = "is_panel_open";

    public static String iconDismissed = "is_icon_dismissed";

    public static String pageName = "jiny_page_name";

    public static String experimentCode = "experiment_code";

    public static String jinyBucket = "JINY_BUCKET";

    public static String nonJinyBucket = "NON_JINY_BUCKET";

    public static String trueValue = "true";

    public static String falseValue = "false";

    /**
     * Example: dispatchEvent("jiny_stop_event", "jiny_state", "on") calls the listener with
     * {"jiny_state":"on"} and returns {"jiny_stop_event":{"jiny_state":"on"}}. A null return means
     * the event was not delivered.
     */
    public static Map<String, Map<String, String>> dispatchEvent(String eventName, String key, String value) {
        if (!Jiny.getPreferences().hasFeature("callbacks")) {
            return null;
        }

        if (isIgnoredEvent(eventName)) {
            return null;
        }

        JinyEventListener jinyListener = Jiny.getEventListener();
        if (jinyListener == null)
            return null;

        Map<String, String> valueMap = new HashMap<>();
        valueMap.put(key, value);
        Map<String, Map<String, String>> wrapperMap = new HashMap<>();
        wrapperMap.put(eventName, valueMap);
        jinyListener.onEvent(eventName, valueMap);
        return wrapperMap;
    }

    /**
     * Hands the builder's own map to the listener and into the result, so later changes to that
     * map are visible through both.
     */
    private static Map<String, Map<String, String>> dispatchEventMap(String eventName, HashMap<String, String> map) {
        if (!Jiny.getPreferences().hasFeature("callbacks")) {
            return null;
        }

        if (isIgnoredEvent(eventName)) {
            return null;
        }

        JinyEventListener jinyListener = Jiny.getEventListener();
        if (jinyListener == null)
            return null;

        Map<String, Map<String, String>> wrapperMap = new HashMap<>();
        wrapperMap.put(eventName, map);
        jinyListener.onEvent(eventName, map);
        return wrapperMap;
    }

    public static EventBuilder newEventBuilder() {
        return new EventBuilder();
    }

    public static String getBucket() {
        if (Jiny.getPreferences().isStealthMode())
            return nonJinyBucket;
        return jinyBucket;
    }

    /**
     * Builds a fresh map on each call. pilotMode is added only when GuideState.stealthModeSet is
     * true, with NON_JINY_BUCKET in stealth mode and JINY_BUCKET otherwise. experimentCode is
     * added only when it is non-null. With neither set, the map is empty.
     */
    public static Map<String, String> getCommonParams() {
        Map<String, String> map = new HashMap<>();
        if (GuideState.stealthModeSet)
            map.put(EventNames.pilotMode, getBucket());

        String experimentCode = GuideState.experimentCode;
        if (experimentCode != null)
            map.put(EventNames.experimentCode, experimentCode);

        return map;

    }

    /**
     * Uses an exact, case-sensitive match and skips null or empty entries; when there is no list,
     * nothing is ignored.
     */
    private static boolean isIgnoredEvent(String eventName) {
        List<String> ignoredEvents = getIgnoredEvents();
        if (ignoredEvents != null && !ignoredEvents.isEmpty()) {
            for (String event : ignoredEvents) {
                if (event != null && !event.isEmpty()) {
                    if (event.equals(eventName))
                        return true;
                }
            }
        }
        return false;
    }

    private static List<String> getIgnoredEvents() {
        // Reads the feature config again on every call, so a changed ignore list takes effect on
        // the next dispatch. A missing key, an empty array or a conversion error yields null.
        Map<String, Object> configMap = Jiny.getPreferences().getFeatureData("callbacks");
        if (configMap != null && !configMap.isEmpty() && configMap.containsKey("ignore_events")) {
            JSONArray array = (JSONArray) configMap.get("ignore_events");

            if (array != null && array.length() != 0) {
                try {
                    return AppUtils.jsonToList(array);
                } catch (JSONException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Accumulates parameters into one map, and putParams overwrites keys already present. Calling
     * send() again dispatches the same map again.
     */
    public static class EventBuilder {

        HashMap<String, String> map = new HashMap<>();
        String eventName;

        public EventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventBuilder putParam(String key, String value) {
            map.put(key, value);
            return this;
        }

        public EventBuilder putParams(Map<String, String> eventData) {
            map.putAll(eventData);
            return this;
        }

        /**
         * Needs both a name and at least one parameter, so a builder with only a name sends
         * nothing and returns null.
         */
        public Map<String, Map<String, String>> send() {
            if (eventName == null) {
                JinyLogger.logDebug("Event name cannot be null. make sure to call setEventName()");
                return null;
            }

            if (map.isEmpty())
                return null;

            return dispatchEventMap(eventName, map);
        }
    }

}
