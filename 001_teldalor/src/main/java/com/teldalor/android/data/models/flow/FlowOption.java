/*
 * Pairs a locale name with displayed text, read from the required locale_name and displayed_text
 * properties; fromJson throws JSONException if either one is missing.
 */
package com.teldalor.android.data.models.flow;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowOption {
    String localeName;
    String displayedText;

    public FlowOption(String localeName, String displayedText) {
        this.localeName = localeName;
        this.displayedText = displayedText;
    }
    public static FlowOption fromJson(JSONObject flowOptionJson) throws JSONException {
        String localeName = flowOptionJson.getString("locale_name");
        String displayedText = flowOptionJson.getString("displayed_text");

        return new FlowOption(localeName,
                displayedText
        );
    }


    public String getDisplayedText() {
        return displayedText;
    }
}
