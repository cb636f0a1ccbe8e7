/*
 * Describes the pointer for a stage: a search string, a pointer type, a clickable-highlight flag,
 * an optional tooltip and an auto-scroll flag. fromJson is the usual way in, called from
 * WebStage.fromJson for each stage's pointer_identifier object. isActive then reports whether a
 * given pointer carries a usable type.
 */
package com.teldalor.android.data.models.flow;

import com.teldalor.android.data.models.tooltip.TooltipInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Pointer {
    String searchString;
    /**
     * Default used by the no-argument constructor, matching the fallback that fromJson applies.
     */
    String pointerType = "NORMAL";
    boolean highlightClickable;
    private TooltipInfo tooltipInfo;
    private boolean autoScroll;

    public Pointer() {
    }

    private Pointer(
            String searchString,
            String pointerType,
            boolean highlightClickable,
            TooltipInfo tooltipInfo,
            boolean autoScroll) {
        this.searchString = searchString;
        this.pointerType = pointerType;
        this.highlightClickable = highlightClickable;
        this.tooltipInfo = tooltipInfo;
        this.autoScroll = autoScroll;
    }

    public static Pointer fromJson(JSONObject pointerJson) throws JSONException {
        // search_string and highlight_clickable are required; getString and getBoolean throw
        // JSONException when they are absent.
        String searchString = pointerJson.getString("search_string");
        String pointerType = pointerJson.optString("pointer_type", null);
        if (pointerType == null)
            pointerType = "NORMAL";
        boolean highlightClickable = pointerJson.getBoolean("highlight_clickable");
        TooltipInfo tooltipInfo = null;
        // tooltip_info is optional and leaves tooltipInfo null when absent.
        JSONObject tooltipJSON = pointerJson.optJSONObject("tooltip_info");
        if (tooltipJSON != null)
            tooltipInfo = TooltipInfo.fromJson(tooltipJSON);
        // A missing auto_scroll reads as false.
        boolean autoScroll = pointerJson.optBoolean("auto_scroll");
        return new Pointer(searchString, pointerType, highlightClickable, tooltipInfo, autoScroll);
    }

    /**
     * Example: a null pointer, a null or empty type, or "NONE" each give false, while "NORMAL"
     * gives true.
     */
    public static boolean isActive(Pointer pointer) {
        return pointer != null && pointer.getPointerType() !=null &&  !pointer.getPointerType().isEmpty() && !("NONE".equals(pointer.getPointerType()));
    }

    public String getSearchString() {
        return searchString;
    }

    public String getPointerType() {
        return pointerType;
    }

    public boolean isHighlightClickable() {
        return highlightClickable;
    }

    public TooltipInfo getTooltipInfo() {
        return tooltipInfo;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }
}
