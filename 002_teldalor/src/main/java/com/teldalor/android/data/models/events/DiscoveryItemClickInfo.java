/*
 * Records which discovery item was clicked (four click flags, a clicked index and a nested map of
 * per-key string maps) and converts it to and from JSON. toJson writes the scalar fields directly
 * and turns the nested map into nested JSON objects through the JSONObject map constructor.
 * fromJson rebuilds the map by hand with two nested key loops. Both directions return null for
 * null input.
 */
package com.teldalor.android.data.models.events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryItemClickInfo {
    Boolean normalThoughtBubbleClick;
    /**
     * Boxed Integer so it can stay unset; an unset index is omitted on write but reads back as 0.
     */
    Integer normalThoughtBubbleClickedIndex;
    Boolean languageThoughtBubbleClick;
    Boolean discoveryIconClick;
    Boolean discoveryCrossClick;
    /**
     * Maps each outer key to an inner map of string values, stored under discovery_click_info.
     */
    Map<String, Map<String, String>> discoveryClickInfo;

    public static JSONObject toJson(DiscoveryItemClickInfo discoveryItemClickInfo) throws JSONException {
        if (discoveryItemClickInfo == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("normal_thought_bubble_click", discoveryItemClickInfo.normalThoughtBubbleClick);
        jsonObject.put("normal_thought_bubble_clicked_index", discoveryItemClickInfo.normalThoughtBubbleClickedIndex);
        jsonObject.put("language_thought_bubble_click", discoveryItemClickInfo.languageThoughtBubbleClick);
        jsonObject.put("discovery_icon_click", discoveryItemClickInfo.discoveryIconClick);
        jsonObject.put("discovery_cross_click", discoveryItemClickInfo.discoveryCrossClick);

        // A null map leaves discovery_click_info out, while an empty map writes it as {}.
        if (discoveryItemClickInfo.discoveryClickInfo != null) {
            jsonObject.put("discovery_click_info", new JSONObject(discoveryItemClickInfo.discoveryClickInfo));
        }

        return jsonObject;
    }

    public static DiscoveryItemClickInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        DiscoveryItemClickInfo discoveryItemClickInfo = new DiscoveryItemClickInfo();

        Boolean normalThoughtBubbleClick = jsonObject.optBoolean("normal_thought_bubble_click");
        // optInt yields 0 for a missing or non-numeric value, so index 0 and an absent index read
        // back the same.
        Integer normalThoughtBubbleClickedIndex = jsonObject.optInt("normal_thought_bubble_clicked_index");
        Boolean languageThoughtBubbleClick = jsonObject.optBoolean("language_thought_bubble_click");
        Boolean discoveryIconClick = jsonObject.optBoolean("discovery_icon_click");
        Boolean discoveryCrossClick = jsonObject.optBoolean("discovery_cross_click");

        JSONObject discoveryClickInfo = jsonObject.optJSONObject("discovery_click_info");
        // Stays null when discovery_click_info is absent or not an object, which matches the case
        // where toJson left it out.
        Map<String, Map<String, String>> discoveryClickMap = null;
        if (discoveryClickInfo != null) {
            discoveryClickMap = new HashMap<>();
            Iterator<String> discoveryState = discoveryClickInfo.keys();

            while (discoveryState.hasNext()) {
                String discoveryKey = discoveryState.next();
                JSONObject discoveryJsonObject = discoveryClickInfo.optJSONObject(discoveryKey);

                // An outer value that is not a JSON object is stored as a null inner map under its
                // key rather than skipped.
                Map<String, String> thoughtBubble = null;
                if (discoveryJsonObject != null) {
                    thoughtBubble = new HashMap<>();

                    Iterator<String> thoughtBubbleData = discoveryJsonObject.keys();
                    while (thoughtBubbleData.hasNext()) {
                        String thoughtBubbleKey = thoughtBubbleData.next();
                        // optString turns every inner value into text, so {"icon":{"n":2}} becomes
                        // the map icon -> {n -> "2"}.
                        String thoughtBubbleValue = discoveryJsonObject.optString(thoughtBubbleKey);

                        thoughtBubble.put(thoughtBubbleKey, thoughtBubbleValue);
                    }
                }

                discoveryClickMap.put(discoveryKey, thoughtBubble);
            }
        }
        discoveryItemClickInfo.setNormalThoughtBubbleClick(normalThoughtBubbleClick);
        discoveryItemClickInfo.setNormalThoughtBubbleClickedIndex(normalThoughtBubbleClickedIndex);
        discoveryItemClickInfo.setLanguageThoughtBubbleClick(languageThoughtBubbleClick);
        discoveryItemClickInfo.setDiscoveryIconClick(discoveryIconClick);
        discoveryItemClickInfo.setDiscoveryCrossClick(discoveryCrossClick);
        discoveryItemClickInfo.setDiscoveryClickInfo(discoveryClickMap);
        return discoveryItemClickInfo;
    }

    public void setNormalThoughtBubbleClick(Boolean normalThoughtBubbleClick) {
        this.normalThoughtBubbleClick = normalThoughtBubbleClick;
    }

    public void setNormalThoughtBubbleClickedIndex(Integer normalThoughtBubbleClickedIndex) {
        this.normalThoughtBubbleClickedIndex = normalThoughtBubbleClickedIndex;
    }

    public void setLanguageThoughtBubbleClick(Boolean languageThoughtBubbleClick) {
        this.languageThoughtBubbleClick = languageThoughtBubbleClick;
    }

    public void setDiscoveryIconClick(Boolean discoveryIconClick) {
        this.discoveryIconClick = discoveryIconClick;
    }

    public void setDiscoveryCrossClick(Boolean discoveryCrossClick) {
        this.discoveryCrossClick = discoveryCrossClick;
    }

    public void setDiscoveryClickInfo(Map<String, Map<String, String>> discoveryClickInfo) {
        this.discoveryClickInfo = discoveryClickInfo;
    }
}
