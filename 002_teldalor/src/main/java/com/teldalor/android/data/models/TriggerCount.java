/*
 * Holds counters for one trigger and flow pair parsed from JSON. Only "count" is required; the ids
 * default to an empty string and the other counts to 0 when absent. No setters exist, so values
 * stay as parsed.
 */
package com.teldalor.android.data.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerCount {
    private String triggerId;
    private String flowId;
    private int count;
    private int showCount;
    private final int successCountWithoutJiny;

    public TriggerCount(String triggerId, String flowId, int count, int showCount, int successCountWithoutJiny) {
        this.triggerId = triggerId;
        this.flowId = flowId;
        this.count = count;
        this.showCount = showCount;
        this.successCountWithoutJiny = successCountWithoutJiny;
    }

    public static TriggerCount fromJson(JSONObject object) throws JSONException {
        String triggerId = object.optString("trigger_id");
        String flowId = object.optString("flow_id");
        // getInt throws JSONException when "count" is missing or not numeric, which fails the
        // whole parse.
        int count = object.getInt("count");
        int showCount = object.optInt("show_count");
        int successCountWithoutJiny = object.optInt("success_count_without_jiny");
        return new TriggerCount(triggerId, flowId, count, showCount, successCountWithoutJiny);
    }

    public int getSuccessCountWithoutJiny() {
        return successCountWithoutJiny;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public String getFlowId() {
        return flowId;
    }

    public int getCount() {
        return count;
    }

    public int getShowCount() {
        return showCount;
    }
}
