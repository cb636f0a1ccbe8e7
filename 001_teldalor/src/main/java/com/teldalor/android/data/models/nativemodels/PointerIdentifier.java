/*
 * Extends Identifier with pointer settings: a pointer type, highlight and auto-scroll flags,
 * tooltip data and an optional scroll identifier that is itself a PointerIdentifier. parse2 reads
 * the same locating fields as Identifier.parse and recurses for scroll_identifier. It never sets
 * recycler info or page id, so both start as null. isUsable combines null, type and search-string
 * checks into a single test.
 */
package com.teldalor.android.data.models.nativemodels;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.teldalor.android.data.models.tooltip.TooltipInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PointerIdentifier extends Identifier {

    String pointerType;
    boolean highlightClickable;
    boolean autoScroll;
    PointerIdentifier scrollIdentifier;
    private TooltipInfo tooltipInfo;

    private PointerIdentifier(
            String searchString,
            String searchType,
            ChildInfo childInfo,
            SiblingInfo siblingInfo,
            Map<String, Object> matches,
            String pointerType,
            String nesting,
            boolean highlightClickable,
            PointerIdentifier scrollIdentifier,
            TooltipInfo tooltipInfo,
            boolean autoScroll
    ) {
        // Recycler info and page id are passed as null; the inherited setRecyclerInfo can attach
        // recycler details later.
        super(
                searchString, searchType, childInfo, siblingInfo,
                matches, nesting,
                null,
                null
        );
        this.pointerType = pointerType;
        this.highlightClickable = highlightClickable;
        this.scrollIdentifier = scrollIdentifier;
        this.tooltipInfo = tooltipInfo;
        this.autoScroll = autoScroll;
    }

    /**
     * search_string and search_type are required; every other key falls back to null, an empty
     * string or false.
     */
    public static PointerIdentifier parse2(JSONObject jsonObject) throws JSONException {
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

        Map<String, Object> matches = new HashMap<>();
        JSONObject matchesJson = jsonObject.optJSONObject("matches");
        if (matchesJson != null) {
            Iterator<String> iterator = matchesJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Unlike Identifier.parse, only "text" is converted into a string map, so
                // "text_error" and all other keys are stored as raw JSON values. A "text" value
                // that is not an object is skipped, and each text value must be a JSON string or
                // the cast throws.
                if (key.equals("text")) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = matchesJson.optJSONObject("text");
                    if (object == null) continue;
                    Iterator<String> textKeys = object.keys();
                    while (textKeys.hasNext()) {
                        String textKey = textKeys.next();
                        map.put(textKey, (String) object.get(textKey));
                    }
                    matches.put(key, map);
                } else {
                    matches.put(key, matchesJson.get(key));
                }
            }
        }

        // optString without a fallback returns an empty string when the key is absent.
        String pointerType = jsonObject.optString("pointer_type");

        String nesting = jsonObject.optString("nesting", null);

        boolean highlightClickable = jsonObject.optBoolean("highlight_clickable");

        PointerIdentifier scrollIdentifier = null;
        JSONObject scrollIdentifierRaw = jsonObject.optJSONObject("scroll_identifier");
        if (scrollIdentifierRaw != null) {
            // Recursive: a scroll identifier may carry its own scroll_identifier, to whatever
            // depth the JSON nests.
            scrollIdentifier = parse2(scrollIdentifierRaw);
        }

        TooltipInfo tooltipInfo = null;
        JSONObject tooltipInfoJson = jsonObject.optJSONObject("tooltip_info");
        if (tooltipInfoJson != null) {
            tooltipInfo = TooltipInfo.fromJson(tooltipInfoJson);
        }

        boolean autoScroll = jsonObject.optBoolean("auto_scroll");

        return new PointerIdentifier(
                searchString, searchType, childInfo, siblingInfo,
                matches, pointerType, nesting,
                highlightClickable, scrollIdentifier,
                tooltipInfo,
                autoScroll
        );
    }

    @Override
    public boolean hasNesting() {
        return nesting != null && !nesting.isEmpty() && !nesting.equals("null");
    }

    /**
     * Needs a non-null identifier, a non-null pointer type other than NONE, and a non-empty search
     * string. For example, type NONE fails whatever the search string is.
     */
    public static boolean isUsable(PointerIdentifier identifier) {
        return identifier != null
                && identifier.getPointerType() != null
                && !identifier.getSearchString().isEmpty()
                && !"NONE".equals(identifier.getPointerType());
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

    public TooltipInfo getTooltipInfo() {
        return tooltipInfo;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }
}
