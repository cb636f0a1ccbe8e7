package com.teldalor.android;

import java.util.Map;

/**
 * Host callback set with JinySDK.setJinyEventListener. It receives the SDK's events when the
 * "callbacks" feature is on and the event is not in its ignore list.
 */
public interface JinyEventListener {

    /**
     * Called synchronously on the thread that raised the event, with the event name (one of the
     * EventNames values) and its key-value data.
     */
    void onEvent(String eventName, Map<String, String> data);
}
