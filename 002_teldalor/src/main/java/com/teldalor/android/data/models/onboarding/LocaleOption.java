/*
 * Parses a locale option from JSON and exposes only its displayed text. Both "locale_name" and
 * "displayed_text" must be present, but only the displayed text is stored.
 */
package com.teldalor.android.data.models.onboarding;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds a single locale option */
public class LocaleOption {
    String displayedText;

    public LocaleOption(String localeName, String displayedText) {
        this.displayedText = displayedText;
    }

    public static LocaleOption fromJson(JSONObject localeOptionJson) throws JSONException {
        String localeName = localeOptionJson.getString("locale_name");
        String displayedText = localeOptionJson.getString("displayed_text");
        return new LocaleOption(localeName, displayedText);
    }

    public String getDisplayedText() {
        return displayedText;
    }
}
