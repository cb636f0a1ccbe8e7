/*
 * Parses branch settings from JSON into a map of FlowOption titles keyed by their JSON keys and a
 * list of Flow objects. Both sections are optional, but any malformed entry inside them throws
 * JSONException out of fromJson.
 */
package com.teldalor.android.data.models;

import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.FlowOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchConfig {
    List<Flow> flows;
    Map<String, FlowOption> titles;

    /**
     * Leaves both fields null; only fromJson and the two-argument constructor fill them.
     */
    public BranchConfig() {
    }

    public BranchConfig(Map<String, FlowOption> titles, List<Flow> flows) {
        this.titles = titles;
        this.flows = flows;
    }

    public static BranchConfig fromJson(JSONObject json) throws JSONException {
        Map<String, FlowOption> titles = new HashMap<String, FlowOption>();
        JSONObject titlesJsonBase = json.optJSONObject("branch_title");
        // When "branch_title" is absent, an empty iterator makes the loop run zero times, so
        // titles ends up an empty map and is never null.
        Iterator<String> keys = titlesJsonBase != null ? titlesJsonBase.keys() : new ArrayList<String>().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jsonObject = titlesJsonBase.getJSONObject(key);
            FlowOption option = FlowOption.fromJson(jsonObject);
            titles.put(key, option);
        }
        JSONArray flowsJson = json.optJSONArray("branch_flows");
        // Flows stay null when "branch_flows" is missing but become an empty list when the array
        // is present and empty, so callers of getFlows must handle both cases.
        List<Flow> flows = null;
        if (flowsJson != null) {
            flows = new ArrayList<>();
            for (int i = 0; i < flowsJson.length(); i++) {
                JSONObject flowJson = flowsJson.getJSONObject(i);
                Flow flow = Flow.fromJson(flowJson);
                flows.add(flow);
            }
        }
        return new BranchConfig(titles, flows);
    }

    public Map<String, FlowOption> getTitles() {
        return titles;
    }

    public List<Flow> getFlows() {
        return flows;
    }
}
