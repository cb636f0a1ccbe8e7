/*
 * Pairs an optional native stage identifier with a string-to-string map of language options, both
 * read from one JSON object. fromJson is its only entry point.
 */
package com.teldalor.android.data.models.config;

import com.teldalor.android.data.models.nativemodels.Identifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageOptions {
    Identifier nativeStageIdentifier;

    Map<String, String> options;

    private LanguageOptions(Identifier nativeStageIdentifier, Map<String, String> options) {
        this.nativeStageIdentifier = nativeStageIdentifier;
        this.options = options;
    }

    public static LanguageOptions fromJson(JSONObject json) throws JSONException {
        Identifier identifier = null;
        // Optional. The identifier stays null when "native_stage_identifier" is absent.
        JSONObject jsonObject = json.optJSONObject("native_stage_identifier");
        if(jsonObject != null)
            identifier =Identifier.parse(jsonObject);

        Map<String, String> options = new HashMap<>();
        // Required. A missing "language_options" throws JSONException.
        jsonObject = json.getJSONObject("language_options");
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // The cast throws ClassCastException for any non-string value, such as a JSON number
            // or nested object.
            options.put(key, (String) jsonObject.get(key));
        }
        return new LanguageOptions(identifier, options);
    }

    public Identifier getNativeStageIdentifier() {
        return nativeStageIdentifier;
    }

    public Map<String, String> getOptions() {
        return options;
    }

}
