/*
 * Styling for a piece of tooltip text: a map of texts plus color, font, font weight and size,
 * parsed from JSON by fromJson. getText looks a text up by locale, so the keys of the text object
 * are treated as locales.
 */
package com.teldalor.android.data.models.tooltip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTextStyle {
    private Map<String, String> texts;
    private String color;
    private String font;
    private String fontWeight;
    private int size;

    public BaseTextStyle(Map<String, String> texts, String color, String font, String fontWeight, int size) {
        this.texts = texts;
        this.color = color;
        this.font = font;
        this.fontWeight = fontWeight;
        this.size = size;
    }

    public static BaseTextStyle fromJson(JSONObject object) throws JSONException {
        Map<String, String> texts = null;
        JSONObject textJSON = object.optJSONObject("text");
        if (textJSON != null) {
            texts = new HashMap<>();
            Iterator<?> keys = textJSON.keys();

            while( keys.hasNext() ) {
                String key = (String) keys.next();
                texts.put(key, textJSON.getString(key));

            }
        }
        // optString without a fallback gives an empty string, not null, for a missing property; a
        // missing size becomes -1.
        String color = object.optString("color");
        String font = object.optString("font");
        String fontWeight = object.optString("font_weight");
        int size = object.optInt("size", -1);
        return new BaseTextStyle(texts, color, font, fontWeight, size);
    }

    public String getText(String locale) {
        // Returns null both when no text object was present and when the locale has no entry.
        return texts == null ? null : texts.get(locale);
    }

    public String getColor() {
        return color;
    }
}
