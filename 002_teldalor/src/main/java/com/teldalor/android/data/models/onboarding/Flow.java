/*
 * Models a named flow of native and web pages with per-locale option texts. `fromJson` builds it
 * from JSON, delegating each page to `NativePage.fromJson` or `WebPage.fromJson`. The copy
 * constructor rebuilds both page lists with each page's own copy constructor. It keeps the same
 * `flowOptions` map instance. `extractFlowIds` collects the ids of a list of flows.
 */
package com.teldalor.android.data.models.onboarding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teldalor.android.data.models.nativemodels.NativePage;

public class Flow {
    Integer flowId;
    String flowName;
    Map<String, LocaleOption> flowOptions;
    ArrayList<NativePage> nativePages;
    ArrayList<WebPage> webPages;

    /**
     * A null page list in `other` stays null here rather than becoming an empty list.
     */
    public Flow(Flow other) {
        this.flowId = other.flowId;
        this.flowName = other.flowName;
        this.flowOptions = other.flowOptions;

        ArrayList<NativePage> nativePages;
        if ((nativePages = other.getNativePages()) != null) {
            this.nativePages = new ArrayList<>();
            for (NativePage page : nativePages) {
                this.nativePages.add(new NativePage(page));
            }
        }

        ArrayList<WebPage> webPages;
        if ((webPages = other.getWebPages()) != null) {
            this.webPages = new ArrayList<>();
            for (WebPage page : webPages) {
                this.webPages.add(new WebPage(page));
            }
        }
    }

    public Flow(
            Integer flowId,
            String flowName,
            Map<String, LocaleOption> flowOptions,
            ArrayList<NativePage> nativePages,
            ArrayList<WebPage> webPages) {
        this.flowId = flowId;
        this.flowName = flowName;
        this.flowOptions = flowOptions;
        this.nativePages = nativePages;
        this.webPages = webPages;
    }

    /**
     * Returns one id per flow in the order of `flows`; an empty input gives an empty list.
     */
    public static ArrayList<Integer> extractFlowIds(List<Flow> flows) {
        ArrayList<Integer> flowIds = new ArrayList<>();
        for (Flow flow : flows) {
            flowIds.add(flow.flowId);
        }

        return flowIds;
    }

    /**
     * "flow_id", "flow_name" and "flow_options" are required and throw JSONException if missing.
     * Each entry of "flow_options" must itself be an object, keyed by any string.
     */
    public static Flow fromJson(JSONObject jinyFlow) throws JSONException {
        int flowId = jinyFlow.getInt("flow_id");

        String flowName = jinyFlow.getString("flow_name");

        HashMap<String, LocaleOption> flowOptions = new HashMap<>();
        JSONObject flowOptionsJson = jinyFlow.getJSONObject("flow_options");
        for (Iterator<String> it = flowOptionsJson.keys(); it.hasNext(); ) {
            String key = it.next();
            LocaleOption localeOption = LocaleOption.fromJson(flowOptionsJson.getJSONObject(key));
            flowOptions.put(key, localeOption);
        }

        // Unlike `flowOptions`, the page lists stay null when their arrays are absent, so callers
        // must check for null before iterating.
        ArrayList<NativePage> nativePages = null;
        JSONArray nativePagesJson = jinyFlow.optJSONArray("jiny_native_pages");
        if (nativePagesJson != null) {
            nativePages = new ArrayList<>();
            for (int i = 0; i < nativePagesJson.length(); i++) {
                NativePage nativePage = NativePage.fromJson(nativePagesJson.getJSONObject(i));
                nativePages.add(nativePage);
            }
        }

        ArrayList<WebPage> webPages = null;
        JSONArray webPagesJson = jinyFlow.optJSONArray("jiny_web_pages");
        if (webPagesJson != null) {
            webPages = new ArrayList<>();
            for (int i = 0; i < webPagesJson.length(); i++) {
                WebPage webPage = WebPage.fromJson(webPagesJson.getJSONObject(i));
                webPages.add(webPage);
            }
        }

        return new Flow(flowId, flowName, flowOptions, nativePages, webPages);
    }

    public Integer getFlowId() {
        return flowId;
    }

    public String getFlowName() {
        return flowName;
    }

    public Map<String, LocaleOption> getFlowOptions() {
        return flowOptions;
    }

    public ArrayList<NativePage> getNativePages() {
        return nativePages;
    }

    public ArrayList<WebPage> getWebPages() {
        return webPages;
    }
}
