/*
 * Holds one criterion for finding a view on a native screen and builds it from a JSON object.
 * `fromJson` reads the required `search_string` and `search_type` keys and the optional child,
 * sibling, matches, nesting, recycler and page id entries. It turns the `text` and `text_error`
 * matches into string maps through `parseStringMap`. The `has…` predicates then classify the node
 * by which relative position indexes are set. The copy constructor and `setRecyclerInfo` are the
 * only other ways the fields change.
 */
package com.teldalor.android.data.models.nativemodels;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeSearchNode {
    String searchString;
    String searchType;
    ChildIdentifier childInfo;
    SiblingIdentifier siblingInfo;
    /**
     * Values are either String-to-String maps (for the keys "text" and "text_error") or the raw
     * value org.json returned for any other key.
     */
    Map<String, Object> matches;
    String nesting;
    RecyclerInfo recyclerInfo;
    Integer pageId;

    NativeSearchNode(
            String searchString,
            String searchType,
            ChildIdentifier childInfo,
            SiblingIdentifier siblingInfo,
            Map<String, Object> matches,
            String nesting,
            RecyclerInfo recyclerInfo,
            Integer pageId) {
        this.searchString = searchString;
        this.searchType = searchType;
        this.childInfo = childInfo;
        this.siblingInfo = siblingInfo;
        this.matches = matches;
        this.nesting = nesting;
        this.recyclerInfo = recyclerInfo;
        this.pageId = pageId;
    }

    /**
     * Copies references only, so the copy shares the same `matches` map and identifier objects
     * with `other`.
     */
    public NativeSearchNode(NativeSearchNode other) {
        searchString = other.searchString;
        searchType = other.searchType;
        childInfo = other.childInfo;
        siblingInfo = other.siblingInfo;
        matches = other.matches;
        nesting = other.nesting;
        recyclerInfo = other.recyclerInfo;
        pageId = other.pageId;
    }

    /**
     * Missing "search_string" or "search_type" throws JSONException; every other key is optional
     * and becomes null, except `matches`, which is an empty map when absent.
     */
    public static NativeSearchNode fromJson(JSONObject searchNodeJson) throws JSONException {
        String searchString = searchNodeJson.getString("search_string");
        String searchType = searchNodeJson.getString("search_type");

        JSONObject childInfoJson;
        ChildIdentifier childIdentifier = null;
        if ((childInfoJson = searchNodeJson.optJSONObject("child_info")) != null) {
            childIdentifier = ChildIdentifier.fromJson(childInfoJson);
        }

        JSONObject siblingInfoJson;
        SiblingIdentifier siblingIdentifier = null;
        if ((siblingInfoJson = searchNodeJson.optJSONObject("sibling_info")) != null) {
            siblingIdentifier = SiblingIdentifier.fromJson(siblingInfoJson);
        }

        JSONObject matchesJson;
        HashMap<String, Object> matches = new HashMap<>();
        if ((matchesJson = searchNodeJson.optJSONObject("matches")) != null) {
            Iterator<String> keys = matchesJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // If "text" or "text_error" is not a JSON object, `parseStringMap` returns null
                // and the key is skipped, so it is absent from `matches` rather than stored as
                // null.
                if (key.equals("text")) {
                    HashMap<String, String> textMap;
                    if ((textMap = parseStringMap(matchesJson, "text")) == null) continue;
                    matches.put(key, textMap);
                } else if (key.equals("text_error")) {
                    HashMap<String, String> textErrorMap;
                    if ((textErrorMap = parseStringMap(matchesJson, "text_error")) == null) continue;
                    matches.put(key, textErrorMap);
                } else {
                    // Any other key keeps whatever type org.json holds for it, for example a
                    // Boolean, Integer, JSONObject or JSONArray.
                    matches.put(key, matchesJson.get(key));
                }
            }
        }

        // Absent "nesting" yields null here.
        String nesting = searchNodeJson.optString("nesting", null);

        JSONObject recyclerInfoJson;
        RecyclerInfo recyclerInfo = null;
        if ((recyclerInfoJson = searchNodeJson.optJSONObject("recycler_info")) != null) {
            recyclerInfo = RecyclerInfo.fromJson(recyclerInfoJson);
        }

        // pageId has three states: null when "page_id" is absent, the integer when it is numeric,
        // and -1 when it is present but not convertible to an int.
        Integer pageId = null;
        if (searchNodeJson.has("page_id")) {
            pageId = searchNodeJson.optInt("page_id", -1);
        }

        return new NativeSearchNode(
                searchString, searchType, childIdentifier, siblingIdentifier, matches, nesting, recyclerInfo, pageId);
    }

    private static HashMap<String, String> parseStringMap(JSONObject parent, String key) throws JSONException {
        HashMap<String, String> data = new HashMap<>();
        JSONObject object;
        if ((object = parent.optJSONObject(key)) == null) return null;
        Iterator<String> innerKeys = object.keys();
        while (innerKeys.hasNext()) {
            String innerKey = innerKeys.next();
            // Each inner value must be a JSON string; a number or object fails this cast with
            // ClassCastException.
            String value = (String) object.get(innerKey);
            data.put(innerKey, value);
        }
        return data;
    }

    /**
     * Treats null, empty text and the literal text "null" all as no nesting.
     */
    public boolean hasNesting() {
        return nesting != null && !nesting.isEmpty() && !nesting.equals("null");
    }

    /**
     * An index of -1 counts the same as a missing identifier. Together with `hasSiblingOnly` and
     * `hasChildAndSibling`, at most one of the three is true, and all are false when neither index
     * is set.
     */
    public boolean hasChildOnly() {
        return getChildInfo() != null
                && getChildInfo().getIndex() != -1
                && (getSiblingInfo() == null || getSiblingInfo().getIndex() == -1);
    }

    public boolean hasSiblingOnly() {
        return getSiblingInfo() != null
                && getSiblingInfo().getIndex() != -1
                && (getChildInfo() == null || getChildInfo().getIndex() == -1);
    }

    public boolean hasChildAndSibling() {
        return getChildInfo() != null
                && getSiblingInfo() != null
                && getChildInfo().getIndex() != -1
                && getSiblingInfo().getIndex() != -1;
    }

    public String getSearchString() {
        return searchString;
    }

    public String getSearchType() {
        return searchType;
    }

    public ChildIdentifier getChildInfo() {
        return childInfo;
    }

    public SiblingIdentifier getSiblingInfo() {
        return siblingInfo;
    }

    public String getNesting() {
        return nesting;
    }

    public Map<String, Object> getMatches() {
        return matches;
    }

    public RecyclerInfo getRecyclerInfo() {
        return recyclerInfo;
    }

    public Integer getPageId() {
        return pageId;
    }

    public void setRecyclerInfo(RecyclerInfo recyclerInfo) {
        this.recyclerInfo = recyclerInfo;
    }
}
