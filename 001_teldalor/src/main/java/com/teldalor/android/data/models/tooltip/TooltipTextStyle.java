/*
 * A BaseTextStyle that adds a background color, border color and border width, used for the
 * tooltip call-to-action. fromJsonWithBorder repeats the base parsing of text, color, font, font
 * weight and size instead of calling BaseTextStyle.fromJson, so a change to the base property
 * names or defaults must be made in both places.
 */
package com.teldalor.android.data.models.tooltip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TooltipTextStyle extends BaseTextStyle {
    private String bgColor;
    private String borderColor;
    private int borderWidth;

    public TooltipTextStyle(Map<String, String> texts, String color, String font, String fontWeight, int size, String bgColor, String borderColor, int borderWidth) {
        super(texts, color, font, fontWeight, size);
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    public static TooltipTextStyle fromJsonWithBorder(JSONObject object) throws JSONException {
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
        String color = object.optString("color");
        String font = object.optString("font");
        String fontWeight = object.optString("font_weight");
        int size = object.optInt("size", -1);
        String bgColor = object.optString("bg_color");
        String borderColor = object.optString("border_color");
        // A missing border_width gives -1 here, while TooltipInfo's own border_width falls back to
        // 0; missing colors give empty strings.
        int borderWidth = object.optInt("border_width", -1);
        return new TooltipTextStyle(texts, color, font, fontWeight, size, bgColor, borderColor, borderWidth);
    }
}
