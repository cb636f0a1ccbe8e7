/*
 * Extends the search node with what is needed to point at a view: a pointer type, a flag for
 * highlighting clickable views, an optional scroll target, an optional tooltip dialog and an
 * auto-scroll flag. fromJson reads the search fields, the child and sibling hints and a matches
 * map. It then recurses for scroll_identifier and hands tooltip_info to DialogInfo.fromJson.
 * isValidPointer and hasNesting report whether the pointer and its nesting value hold usable
 * content.
 */
package com.teldalor.android.data.models.nativemodels;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.teldalor.android.data.models.dialog.DialogInfo;

public class PointerIdentifier extends NativeSearchNode{
    String pointerType;
    boolean  highlightClickable;
    PointerIdentifier scrollIdentifier;
    private DialogInfo tooltipInfo;
    boolean autoScroll;
    private PointerIdentifier(String searchString,
                              String searchType,
                              ChildIdentifier childIdentifier,
                              SiblingIdentifier siblingIdentifier,
                              Map<String, Object> matches,
                              String pointerType,
                              String nesting,
                              boolean highlightClickable,
                              PointerIdentifier scrollIdentifier,
                              DialogInfo tooltipInfo,
                              boolean  autoScroll){
        // The two trailing superclass arguments are passed as null for every pointer.
        super(searchString, searchType, childIdentifier, siblingIdentifier, matches, nesting, null, null);

        this.pointerType = pointerType;
        this.highlightClickable = highlightClickable;
        this.scrollIdentifier = scrollIdentifier;
        this.tooltipInfo = tooltipInfo;
        this.autoScroll = autoScroll;
    }

    /**
     * search_string and search_type are required, and every other key is optional.
     */
    public static PointerIdentifier fromJson(JSONObject pointerIdentifierObj) throws JSONException {
        String searchString = pointerIdentifierObj.getString("search_string");
        String searchType = pointerIdentifierObj.getString("search_type");

        ChildIdentifier childInfo = null;
        JSONObject childInfoObj = pointerIdentifierObj.optJSONObject("child_info");
        if(childInfoObj != null){
            childInfo = ChildIdentifier.fromJson(childInfoObj);
        }

        SiblingIdentifier siblingInfo = null;
        JSONObject siblingInfoObj = pointerIdentifierObj.optJSONObject("sibling_info");
        if(siblingInfoObj != null){
            siblingInfo = SiblingIdentifier.fromJson(siblingInfoObj);
        }

        // matches is never null; it stays empty when the JSON has no matches object.
        Map<String, Object> matches = new HashMap<>();

        JSONObject matchesOb;
        if ((matchesOb = pointerIdentifierObj.optJSONObject("matches")) != null) {
            Iterator<String> keysIter = matchesOb.keys();
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                // The text entry is copied into a nested string map, so {"text":{"en":"Pay"}}
                // becomes text -> {en -> Pay}. If text is not an object, the key is skipped
                // entirely, and each inner value is cast to String, so a non-string value throws
                // ClassCastException.
                if (key.equals("text")) {
                    Map<String, String> textObj = new HashMap<>();
                    JSONObject textJson;
                    if ((textJson = matchesOb.optJSONObject("text")) != null) {
                        Iterator<String> textKeysIter = textJson.keys();
                        while (textKeysIter.hasNext()) {
                            String textKey = textKeysIter.next();
                            String textValue = (String) textJson.get(textKey);
                            textObj.put(textKey, textValue);
                        }
                        matches.put(key, textObj);
                    }
                } else {
                    // Other keys keep their raw org.json value, which may be a string, number,
                    // boolean, JSONObject, JSONArray or JSONObject.NULL.
                    matches.put(key, matchesOb.get(key));
                }
            }
        }

        String pointerType = pointerIdentifierObj.optString("pointer_type");
        // nesting falls back to null only when the key is missing; hasNesting also screens out
        // empty and "null" values.
        String nesting = pointerIdentifierObj.optString("nesting", null);
        boolean highlightClickable = pointerIdentifierObj.optBoolean("highlight_clickable");

        PointerIdentifier scrollIdentifier = null;
        JSONObject scrollIdentifierObj = pointerIdentifierObj.optJSONObject("scroll_identifier");
        if(scrollIdentifierObj != null){
            // Scroll targets are parsed recursively, so they need search_string and search_type as
            // well.
            scrollIdentifier = PointerIdentifier.fromJson(scrollIdentifierObj);
        }

        DialogInfo tooltipInfo = null;
        JSONObject tooltipInfoObj = pointerIdentifierObj.optJSONObject("tooltip_info");
        if(tooltipInfoObj != null){
            tooltipInfo = DialogInfo.fromJson(tooltipInfoObj);
        }
        boolean isAutoScroll = pointerIdentifierObj.optBoolean("auto_scroll");
        return new PointerIdentifier(searchString,
                searchType,
                childInfo,
                siblingInfo,
                matches,
                pointerType,
                nesting,
                highlightClickable,
                scrollIdentifier,
                tooltipInfo,
                isAutoScroll);
    }

    /**
     * Example: a pointer of type NONE, or one with an empty search string, is not valid, and a
     * null pointer or null type also fails. Because optString yields an empty string for a missing
     * pointer_type, a parsed pointer without a type passes the null and NONE checks.
     */
    public static boolean isValidPointer(PointerIdentifier pointerIdentifier) {
        return pointerIdentifier != null &&
                pointerIdentifier.getPointerType() != null &&
                !pointerIdentifier.getSearchString().isEmpty() &&
                !"NONE".equals(pointerIdentifier.getPointerType());
    }

    /**
     * Null, an empty string and the literal text null all count as no nesting.
     */
    @Override
    public boolean hasNesting() {
        return this.nesting != null && !this.nesting.isEmpty() && !this.nesting.equals("null");
    }

    public String getPointerType() {
        return pointerType;
    }

    public boolean isHighlightClickable() {
        return highlightClickable;
    }

    public PointerIdentifier getScrollIdentifier() {
        return scrollIdentifier;
    }

    public DialogInfo getTooltipInfo() {
        return tooltipInfo;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }
}
