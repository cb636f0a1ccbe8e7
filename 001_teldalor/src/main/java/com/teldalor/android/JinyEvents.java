/*
 * Delivers named events with string properties to the listener returned by
 * Jiny.getEventListener(). A call is dropped unless the preferences report the "callbacks" feature
 * and a listener is present. trackEvent sends a single key-value pair at once, while EventBuilder
 * gathers several properties and send hands them to dispatchEvent, which applies the same two
 * checks.
 */
package com.teldalor.android;

import java.util.HashMap;

public class JinyEvents {

    /**
     * Event names passed as eventName to the listener.
     */
    public static String pilotEvent = "jiny_pilot_event";
    public static String triggerEvent = "jiny_trigger_event";
    public static String optInEvent = "jiny_opt_in_event";
    public static String flowUsedEvent = "jiny_flow_used_event";
    public static String instructionEvent = "jiny_instruction_event";
    public static String activityEvent = "jiny_activity_event";
    public static String dismissIconEvent = "jiny_dismiss_icon_event";

    /**
     * Property keys used in the event maps.
     */
    public static String pilotMode = "jiny_pilot_mode";
    public static String optIn = "jiny_opt_in";
    public static String triggerSeen = "trigger_seen";
    public static String isAutoTriggered = "is_auto_triggered";
    public static String flowUsed = "flow_used";
    public static String instruction = "jiny_instruction";
    public static String lang = "jiny_lang";
    public static String isFlowCompleted = "is_flow_completed";
    public static String isPanelOpen = "is_panel_open";
    public static String isIconDismissed = "is_icon_dismissed";

    /**
     * String values for the pilot-mode property.
     */
    public static String stealth = "STEALTH";
    public static String nonStealth = "NON_STEALTH";

    /**
     * Booleans are sent as these strings because every property map holds String values.
     */
    public static String trueValue = "true";
    public static String falseValue = "false";

    /**
     * Builds a fresh one-entry map on each call, after the feature and listener checks pass.
     */
    public static void trackEvent(String eventName, String key, String value){
        if(!Jiny.getPreferences().hasFeature("callbacks")){
            return;
        }
        JinyEventListener jinyEventListener = Jiny.getEventListener();
        if(jinyEventListener == null){
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        jinyEventListener.onEvent(eventName, map);
    }

    private static void dispatchEvent(String eventName, HashMap<String, String> data){
        if(!Jiny.getPreferences().hasFeature("callbacks")){
            return;
        }
        JinyEventListener jinyEventListener = Jiny.getEventListener();
        if(jinyEventListener == null){
            return;
        }
        jinyEventListener.onEvent(eventName, data);
    }

    public static EventBuilder newEvent(){
        return new EventBuilder();
    }

    public static class EventBuilder{

        String eventName;
        HashMap<String, String> properties = new HashMap<>();

        public EventBuilder setEventName(String eventName){
            this.eventName = eventName;
            return this;
        }

        /**
         * A repeated key replaces the earlier value, because properties is a HashMap.
         */
        public EventBuilder addProperty(String key, String value){
            properties.put(key, value);
            return this;
        }

        /**
         * Needs a name set first and at least one property; an event with no properties is dropped
         * without a log.
         */
        public void send(){
            if(eventName == null){
                JinyLogger.logDebug("Event name cannot be null. make sure to call setEventName()");
                return;
            }
            if(properties.isEmpty()){
                return;
            }
            dispatchEvent(eventName, properties);
        }
    }

}
