/*
 * Holds a config data string and a list of language codes. enabled stays true unless the
 * three-argument constructor sets it; fromJson never changes it.
 */
package com.teldalor.android.data.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageConfig {

    private String configData;
    private List<String> languages;
    /**
     * Public and mutable, so any holder can switch it after construction.
     */
    public boolean enabled = true;

    public LanguageConfig(String configData, List<String> languages) {
        this.configData = configData;
        this.languages = languages;
    }

    public LanguageConfig(boolean enabled, String configData, List<String> languages) {
        this.enabled = enabled;
        this.configData = configData;
        this.languages = languages;
    }

    public static LanguageConfig fromJson(JSONObject object) throws JSONException {
        // Becomes an empty string, not null, when the key is missing.
        String configData = object.optString("config_data");
        JSONArray array = object.optJSONArray("jiny_languages");
        // A missing array and an empty array both give null languages, so callers must check for
        // null rather than for emptiness.
        if (array == null || array.length() == 0) {
            return new LanguageConfig(configData, null);
        }
        List<String> languages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            languages.add(array.getString(i));
        }
        return new LanguageConfig(configData, languages);
    }

    public String getConfigData() {
        return configData;
    }

    public List<String> getLanguages() {
        return languages;
    }
}
