/*
 * Describes the on-screen pointer for a stage: the text to search for, per-locale alternatives,
 * pointer type, highlight and auto-scroll flags and optional tooltip dialog info. `fromJson`
 * parses these from JSON. `isPointerActive` decides from the pointer type whether the pointer
 * should be considered at all.
 */
package com.teldalor.android.data.models.onboarding;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.teldalor.android.data.models.dialog.DialogInfo;

public class Pointer {
    String searchString;
    Map<String, String> localeSearchStrings;
    /**
     * The constructor always overwrites this initial value; `fromJson` supplies "NORMAL" itself
     * when the key is absent.
     */
    String pointerType = "NORMAL";
    boolean highlightClickable;
    private DialogInfo tooltipInfo;
    private boolean autoScroll;

    private Pointer(
            String searchString,
            String pointerType,
            boolean highlightClickable,
            DialogInfo tooltipInfo,
            boolean autoScroll,
            Map<String, String> localeSearchStrings) {
        this.searchString = searchString;
        this.pointerType = pointerType;
        this.highlightClickable = highlightClickable;
        this.tooltipInfo = tooltipInfo;
        this.autoScroll = autoScroll;
        this.localeSearchStrings = localeSearchStrings;
    }

    /**
     * "search_string" and "highlight_clickable" are required. "auto_scroll" defaults to false, and
     * tooltip info and locale search strings stay null when absent.
     */
    public static Pointer fromJson(JSONObject jsonObject) throws JSONException {
        String searchString = jsonObject.getString("search_string");
        String pointerType = jsonObject.optString("pointer_type", null);
        if (pointerType == null) pointerType = "NORMAL";

        boolean highlightClickable = jsonObject.getBoolean("highlight_clickable");

        JSONObject tooltipInfoJson;
        DialogInfo tooltipInfo = null;
        if ((tooltipInfoJson = jsonObject.optJSONObject("tooltip_info")) != null) {
            tooltipInfo = DialogInfo.fromJson(tooltipInfoJson);
        }

        boolean autoScroll = jsonObject.optBoolean("auto_scroll");

        Map<String, String> localeSearchStrings = null;
        JSONObject localeSearchStringsJson;
        // Each value must be a string; a locale key mapping to another type throws JSONException
        // from `getString`.
        if ((localeSearchStringsJson = jsonObject.optJSONObject("locale_search_string"))
                != null) {
            localeSearchStrings = new HashMap<>();
            for (Iterator<String> it = localeSearchStringsJson.keys(); it.hasNext(); ) {
                String locale = it.next();
                String searchStringLocale = localeSearchStringsJson.getString(locale);
                localeSearchStrings.put(locale, searchStringLocale);
            }
        }

        return new Pointer(searchString, pointerType, highlightClickable, tooltipInfo, autoScroll, localeSearchStrings);
    }

    /**
     * Check whether a Pointer has a valid pointer type
     *
     * @param pointer object to be checked
     * @return true if pointer type is valid else false
     */
    public static boolean isPointerActive(Pointer pointer) {
        // For example, a null pointer, an empty type or the type "NONE" gives false, while
        // "NORMAL" gives true. Any other non-empty type also counts as active.
        return pointer != null
                && pointer.getPointerType() != null
                && !pointer.getPointerType().isEmpty()
                && !"NONE".equals(pointer.getPointerType());
    }

    public String getSearchString() {
        return searchString;
    }

    public Map<String, String> getLocaleSearchStrings() {
        return localeSearchStrings;
    }

    public String getPointerType() {
        return pointerType;
    }

    public boolean isHighlightClickable() {
        return this.highlightClickable;
    }

    public DialogInfo getTooltipInfo() {
        return tooltipInfo;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }
}
