/*
 * Parses a language settings block into an enabled flag, a language map of string values, and a
 * region string that is empty when absent.
 */
package com.teldalor.android.data.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSettings {

    private boolean enabled;
    private Map<String, String> languages;
    private String region;

    private LanguageSettings(boolean enabled, Map<String, String> languages, String region) {
        this.enabled = enabled;
        this.languages = languages;
        this.region = region;
    }

    public static LanguageSettings fromJson(JSONObject object) throws JSONException {

        boolean enabled = object.optBoolean("enabled");
        Map<String, String> languages = new HashMap<>();
        // The "languages" object must be present: optJSONObject returns null without it, and the
        // keys() call below then throws NullPointerException.
        JSONObject languagesJson = object.optJSONObject("languages");
        Iterator<String> iterator = languagesJson.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Each value must be a JSON string; any other type fails this cast with
            // ClassCastException.
            String value = (String) languagesJson.get(key);
            languages.put(key, value);
        }
        String region = object.optString("region");
        return new LanguageSettings(enabled, languages, region);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, String> getLanguages() {
        return languages;
    }

    public String getRegion() {
        return region;
    }
}
