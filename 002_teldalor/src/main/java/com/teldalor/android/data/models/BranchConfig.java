/*
 * Parses a branch definition into locale titles keyed by name and an ordered list of flows,
 * passing each entry to LocaleOption.fromJson or Flow.fromJson. The titles map is never null,
 * while flows can be null. The getters return the stored collections themselves, so a caller that
 * changes them changes this object.
 */
package com.teldalor.android.data.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleOption;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchConfig {

    /**
     * Package-private, so classes in this package can read or replace them directly.
     */
    Map<String, LocaleOption> branchTitles;
    List<Flow> branchFlows;

    public BranchConfig(Map<String, LocaleOption> branchTitles, List<Flow> branchFlows) {
        this.branchTitles = branchTitles;
        this.branchFlows = branchFlows;
    }

    /**
     * A missing "branch_title" gives no titles. Every title value must be an object, or
     * getJSONObject throws. A missing "branch_flows" gives null flows, while an empty array gives
     * an empty list.
     */
    public static BranchConfig fromJson(JSONObject object) throws JSONException {
        Map<String, LocaleOption> branchTitles = new HashMap<>();
        JSONObject branchTitlesJson = object.optJSONObject("branch_title");
        // An empty iterator stands in for a missing object, so the loop runs zero times without a
        // separate null branch.
        Iterator<String> titleKeys = branchTitlesJson != null ? branchTitlesJson.keys() : new ArrayList<String>().iterator();
        while (titleKeys.hasNext()) {
            String key = titleKeys.next();
            LocaleOption localeOption = LocaleOption.fromJson(branchTitlesJson.getJSONObject(key));
            branchTitles.put(key, localeOption);
        }
        JSONArray branchFlowsJson = object.optJSONArray("branch_flows");
        List<Flow> flows = null;
        if (branchFlowsJson != null) {
            flows = new ArrayList<>();
            // A non-object element throws JSONException and fails the whole parse; otherwise the
            // flows keep the array's order.
            for (int i = 0; i < branchFlowsJson.length(); i++) {
                JSONObject flow = branchFlowsJson.getJSONObject(i);
                Flow f = Flow.fromJson(flow);
                flows.add(f);
            }
        }
        return new BranchConfig(branchTitles, flows);
    }

    public Map<String, LocaleOption> getBranchTitles() {
        return branchTitles;
    }

    public List<Flow> getBranchFlows() {
        return branchFlows;
    }
}
