/*
 * Parses a button style from a JSON object. It reads the same text map, colour, font, weight and
 * size keys as a plain text style, plus background colour, border colour and border width, and
 * hands them to the constructor, which builds through the text style constructor.
 */
package com.teldalor.android.data.models.dialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonStyle extends TextStyle {
    public ButtonStyle(Map<String, String> text, String color, String font, String fontWeight, int size, String bgColor, String borderColor, int borderWidth) {
        super(text, color, font, fontWeight, size);
    }

    public static ButtonStyle fromJson(JSONObject jsonObject) throws JSONException {

        Map<String, String> text = null;

        JSONObject textObj;
        // With no "text" object the map stays null rather than empty, so readers of it must allow
        // for null.
        if ((textObj = jsonObject.optJSONObject("text")) != null) {
            text = new HashMap<>();
            Iterator<String> iterator = textObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = textObj.getString(key);
                text.put(key, value);
            }
        }
        String color = jsonObject.optString("color");
        String font  = jsonObject.optString("font");
        String fontWeight = jsonObject.optString("font_weight");
        // Size and border width fall back to -1 when absent or not numeric, while the string
        // fields fall back to an empty string.
        int size = jsonObject.optInt("size", -1);
        String bgColor = jsonObject.optString("bg_color");
        String borderColor = jsonObject.optString("border_color");
        int borderWidth = jsonObject.optInt("border_width", -1);
        return new ButtonStyle(text, color, font, fontWeight, size, bgColor, borderColor, borderWidth);
    }
}
