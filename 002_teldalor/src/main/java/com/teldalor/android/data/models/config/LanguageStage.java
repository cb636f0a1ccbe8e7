/*
 * LanguageStage pairs an optional NativeSearchNode with a map of language option strings, both
 * read from JSON. The constructor is private, so fromJson is the only way to build one.
 */
package com.teldalor.android.data.models.config;

import com.teldalor.android.data.models.nativemodels.NativeSearchNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageStage {
    NativeSearchNode nativeStageIdentifier;
    Map<String, String> languageOptions;

    private LanguageStage(NativeSearchNode nativeStageIdentifier, Map<String, String> languageOptions) {
        this.nativeStageIdentifier = nativeStageIdentifier;
        this.languageOptions = languageOptions;
    }

    public static LanguageStage fromJson(JSONObject jsonObject) throws JSONException {
        NativeSearchNode nativeStageIdentifier = null;
        // native_stage_identifier is optional; without it the identifier stays null.
        JSONObject nativeStageJson = jsonObject.optJSONObject("native_stage_identifier");
        if (nativeStageJson != null) {
            nativeStageIdentifier = NativeSearchNode.fromJson(nativeStageJson);
        }
        // language_options is required and must be a JSON object.
        JSONObject languageOptionsJson = jsonObject.getJSONObject("language_options");

        Map<String, String> languageOptions = new HashMap<>();

        Iterator<String> iter1 = languageOptionsJson.keys();
        while (iter1.hasNext()) {
            String key = iter1.next();
            // The direct cast means every option value must be a JSON string. A number, object or
            // JSON null throws ClassCastException rather than JSONException.
            String value = (String) languageOptionsJson.get(key);
            languageOptions.put(key, value);
        }

        return new LanguageStage(nativeStageIdentifier, languageOptions);
    }

    public NativeSearchNode getNativeStageIdentifier() {
        return nativeStageIdentifier;
    }

    public Map<String, String> getLanguageOptions() {
        return languageOptions;
    }
}
