/*
 * Describes how to locate a view. It holds a search string and type, optional child and sibling
 * references that can nest further Identifiers, a match map, a nesting string, recycler details
 * and an optional page id. parse builds it from JSON and recurses through ChildInfo and
 * SiblingInfo for nested references. The three predicates classify which of the child and sibling
 * indexes are set. recyclerInfo is the only field with a setter, so it is the only one changed
 * after construction.
 */
package com.teldalor.android.data.models.nativemodels;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Identifier {

    String searchString;
    String searchType;
    ChildInfo childInfo;
    SiblingInfo siblingInfo;
    String nesting;
    /**
     * Keys "text" and "text_error" hold string-to-string maps; every other key holds the raw JSON
     * value as parsed.
     */
    Map<String, Object> matches;
    RecyclerInfo recyclerInfo;
    /**
     * Null when the JSON lacked page_id; -1 when the key exists but its value cannot be read as an
     * int.
     */
    Integer pageId;

    Identifier(
            String searchString,
            String searchType,
            ChildInfo childInfo,
            SiblingInfo siblingInfo,
            Map<String, Object> matches,
            String nesting,
            RecyclerInfo recyclerInfo,
            Integer pageId
    ) {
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
     * Shallow copy: the new object shares the same match map and the same child, sibling and
     * recycler objects, so mutating any of them through one copy is visible through the other.
     */
    public Identifier(Identifier identifier) {
        this.searchString = identifier.searchString;
        this.searchType = identifier.searchType;
        this.childInfo = identifier.childInfo;
        this.siblingInfo = identifier.siblingInfo;
        this.matches = identifier.matches;
        this.nesting = identifier.nesting;
        this.recyclerInfo = identifier.recyclerInfo;
        this.pageId = identifier.pageId;
    }

    /**
     * search_string and search_type are required and throw JSONException when missing; every other
     * key is optional.
     */
    public static Identifier parse(JSONObject jsonObject) throws JSONException {
        String searchString = jsonObject.getString("search_string");
        String searchType = jsonObject.getString("search_type");

        JSONObject JSONchildInfo = jsonObject.optJSONObject("child_info");
        ChildInfo childInfo = null;
        if (JSONchildInfo != null) {
            childInfo = ChildInfo.parse(JSONchildInfo);
        }

        JSONObject JSONSiblingInfo = jsonObject.optJSONObject("sibling_info");
        SiblingInfo siblingInfo = null;
        if (JSONSiblingInfo != null) {
            siblingInfo = SiblingInfo.parse(JSONSiblingInfo);
        }

        // The map is always created here, so an Identifier built by parse never has null matches,
        // even when "matches" is absent.
        Map<String, Object> matches = new HashMap<>();
        JSONObject matchesJson = jsonObject.optJSONObject("matches");
        if (matchesJson != null) {
            Iterator<String> iterator = matchesJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // For "text" and "text_error", a value that is not a JSON object makes
                // parseMatches return null, and the key is dropped rather than stored raw.
                if (key.equals("text")) {
                    HashMap<String, String> map = parseMatches(matchesJson, "text");
                    if (map == null) continue; else matches.put(key, map);
                } else if (key.equals("text_error")) {
                    HashMap<String, String> map = parseMatches(matchesJson, "text_error");
                    if (map == null) continue; else matches.put(key, map);
                } else {
                    matches.put(key, matchesJson.get(key));
                }
            }
        }

        // The null fallback keeps an absent nesting as null instead of an empty string.
        String nesting = jsonObject.optString("nesting", null);
        RecyclerInfo recyclerInfo = null;
        JSONObject recyclerInfoObject = jsonObject.optJSONObject("recycler_info");
        if (recyclerInfoObject != null) {
            recyclerInfo = RecyclerInfo.fromJson(recyclerInfoObject);
        }
        Integer pageId = null;
        // has() decides presence, so an absent page id stays null rather than becoming -1.
        if (jsonObject.has("page_id")) {
            pageId = jsonObject.optInt("page_id", -1);
        }

        return new Identifier(
                searchString, searchType, childInfo, siblingInfo,
                matches, nesting, recyclerInfo, pageId
        );
    }

    /** Reads the nested object under the given key as a string map; null if it is absent. */
    private static HashMap<String, String> parseMatches(JSONObject matchesJson, String key) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject object = matchesJson.optJSONObject(key);
        if (object == null) return null;
        Iterator<String> textKeys = object.keys();
        while (textKeys.hasNext()) {
            String textKey = textKeys.next();
            // Each value must be a JSON string; any other type makes this cast throw
            // ClassCastException.
            map.put(textKey, (String) object.get(textKey));
        }
        return map;
    }

    /**
     * A literal "null" string counts as absent too: null, "" and "null" all give false, while "a"
     * gives true.
     */
    public boolean hasNesting() {
        return nesting != null && !nesting.isEmpty() && !nesting.equals("null");
    }

    /**
     * An index counts as set when it is not -1. At most one of isChildOnly, isSiblingOnly and
     * hasChildAndSibling is true, and all three are false when neither index is set. For example,
     * child 0 with sibling -1 makes only this method true; child 0 with sibling 2 makes only
     * hasChildAndSibling true.
     */
    public boolean isChildOnly() {
        return getChildInfo() != null
                && getChildInfo().getIndex() != -1
                && (getSiblingInfo() == null || getSiblingInfo().getIndex() == -1);
    }

    public boolean isSiblingOnly() {
        return getSiblingInfo() != null
                && getSiblingInfo().getIndex() != -1
                && (getChildInfo() == null || getChildInfo().getIndex() == -1);
    }

    public boolean hasChildAndSibling() {
        return getChildInfo() != null && getSiblingInfo() != null && getChildInfo().getIndex() != -1 && getSiblingInfo().getIndex() != -1;
    }

    public String getSearchString() {
        return searchString;
    }

    public String getSearchType() {
        return searchType;
    }

    public ChildInfo getChildInfo() {
        return childInfo;
    }

    public SiblingInfo getSiblingInfo() {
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

    /**
     * Lets recycler details be attached after parsing; parse itself sets this field only when
     * recycler_info is present.
     */
    public void setRecyclerInfo(RecyclerInfo recyclerInfo) {
        this.recyclerInfo = recyclerInfo;
    }
}
