/*
 * Turns a JSON object whose values are arrays into a map from each key to the WebPage objects
 * parsed from that array, kept in array order.
 */
package com.teldalor.android.data.models;

import com.teldalor.android.data.models.flow.WebPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowGroups {
    private Map<String, List<WebPage>> flows;

    public FlowGroups(Map<String, List<WebPage>> flows) {
        this.flows = flows;
    }

    public Map<String, List<WebPage>> getFlows() {
        return flows;
    }

    public static FlowGroups fromJson(JSONObject jsonObject) throws JSONException{
        // A null input yields null rather than an empty FlowGroups, while an empty object yields
        // an empty map.
        if(jsonObject == null) return null;
        Map<String, List<WebPage>> flows = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()){
            String next = iterator.next();
            // Every value must be an array of objects; otherwise JSONException propagates and no
            // partial result is returned.
            JSONArray jsonArray = jsonObject.getJSONArray(next);
            List<WebPage> list = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject flow = jsonArray.getJSONObject(i);
                WebPage webPage = WebPage.fromJson(flow);
                list.add(webPage);
            }
            flows.put(next, list);
        }

        return new FlowGroups(flows);
    }
}
