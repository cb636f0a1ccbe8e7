/*
 * Holds one flow parsed from JSON: its id, name, keyed options and optional lists of native and
 * web pages. fromJson reads the flow fields, builds each FlowOption, Page and WebPage through
 * their own parsers, and passes everything to the full constructor. The copy constructor rebuilds
 * both page lists element by element but shares the options map with the source flow. The only
 * mutator is setWebPages, which replaces the web page list as a whole.
 */
package com.teldalor.android.data.models.flow;

import com.teldalor.android.data.models.nativemodels.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flow {
    Integer flowId;
    String flowName;
    /**
     * Keyed by the property names found under flow_options; each value is parsed by
     * FlowOption.fromJson.
     */
    Map<String, FlowOption> flowOptions;
    ArrayList<Page> nativePages;
    ArrayList<WebPage> webPages;

    public Flow(Flow flow) {
        this.flowId = flow.flowId;
        this.flowName = flow.flowName;
        // The options map is shared by reference, so a change made through either flow's map shows
        // in both.
        this.flowOptions = flow.flowOptions;
        ArrayList<Page> pages = flow.getNativePages();
        // A null list stays null in the copy rather than becoming an empty list.
        if (pages !=null) {
            nativePages = new ArrayList<>();
            for (Page page: pages)
                nativePages.add(new Page(page));
        }

        ArrayList<WebPage> frames = flow.getWebPages();
        if (frames != null) {
            webPages = new ArrayList<>();
            for (WebPage frame: frames)
                webPages.add(new WebPage(frame));
        }
    }

    public Flow(Integer flowId, String flowName, Map<String, FlowOption> flowOptions, ArrayList<Page> nativePages, ArrayList<WebPage> webPages) {
        this.flowId = flowId;
        this.flowName = flowName;
        this.flowOptions = flowOptions;
        this.nativePages = nativePages;
        this.webPages = webPages;
    }

    /**
     * Returns ids in the order of the given list; duplicates and null ids are kept as they are.
     */
    public static ArrayList<Integer> extractFlowIds(List<Flow> flows) {
        ArrayList<Integer> flowIds = new ArrayList<>();
        for (Flow flow: flows)
            flowIds.add(flow.flowId);
        return flowIds;
    }


    public static Flow fromJson(JSONObject flowJson) throws JSONException {
        int id = flowJson.getInt("flow_id");
        String name = flowJson.getString("flow_name");
        HashMap<String, FlowOption> flowOptions = new HashMap<>();
        // flow_options is required: getJSONObject throws JSONException when it is missing, and
        // every value under it must itself be an object.
        JSONObject optionJSON = flowJson.getJSONObject("flow_options");
        Iterator<?> keys = optionJSON.keys();

        while( keys.hasNext() ) {
            String key = (String) keys.next();
            flowOptions.put(key, FlowOption.fromJson(optionJSON.getJSONObject(key)));

        }

        // An absent page array leaves its list null, not empty, so callers of getNativePages and
        // getWebPages must handle null.
        ArrayList<Page> nativePages = null;
        JSONArray nativePagesJSON = flowJson.optJSONArray("jiny_native_pages");
        if (nativePagesJSON != null) {
            nativePages = new ArrayList<>();
            for(int j = 0; j < nativePagesJSON.length(); j++)
                nativePages.add(Page.parse(nativePagesJSON.getJSONObject(j)));
        }

        ArrayList<WebPage> webPages = null;
        JSONArray framesJSON = flowJson.optJSONArray("jiny_web_pages");
        if (framesJSON != null) {
            webPages = new ArrayList<>();
            for(int j = 0; j < framesJSON.length(); j++) {
                webPages.add(WebPage.fromJson(framesJSON.getJSONObject(j)));
            }
        }


        return new Flow(id,
                name,
                flowOptions,
                nativePages,
                webPages
        );

    }

    public Integer getFlowId() {
        return flowId;
    }

    public String getFlowName() {
        return flowName;
    }

    public Map<String, FlowOption> getFlowOptions() {
        return flowOptions;
    }

    public ArrayList<Page> getNativePages() {
        return nativePages;
    }

    public ArrayList<WebPage> getWebPages() {
        return webPages;
    }

    public void setWebPages(ArrayList<WebPage> webPages) {
        this.webPages = webPages;
    }
}
