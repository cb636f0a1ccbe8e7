/*
 * Parses a localized text style from JSON by collecting the "text" object into a key-to-string map
 * and reading colour, font, weight and size. getText and getColor read back the stored map and
 * colour.
 */
package com.teldalor.android.data.models.dialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TextStyle {
    private Map<String, String> texts;
    private String color;

    public TextStyle(Map<String, String> texts, String color, String font, String fontWeight, int size) {
        this.texts = texts;
        this.color = color;
    }

    public static TextStyle fromJson(JSONObject json) throws JSONException {

        Map<String, String> text = null;

        JSONObject textObj;
        // The map stays null, not empty, when the "text" key is missing, and every value in it is
        // read with getString.
        if ((textObj = json.optJSONObject("text")) != null) {
            text = new HashMap<>();
            Iterator<String> iterator = textObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = textObj.getString(key);
                text.put(key, value);
            }
        }
        String color = json.optString("color");
        String font = json.optString("font");
        String fontWeight = json.optString("font_weight");
        int size = json.optInt("size", -1);
        return new TextStyle(text, color, font, fontWeight, size);
    }

    /**
     * Returns null both when no text map was parsed and when the map has no entry for the given
     * locale key.
     */
    public String getText(String locale) {
        if(texts == null)
            return null;
        return texts.get(locale);
    }

    public String getColor() {
        return color;
    }
}
