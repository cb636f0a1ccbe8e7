/*
 * Parses a recursive feature tree. Each node has an enabled flag, false when absent, plus an
 * optional map of nested features and an optional map of raw data; each map is null when its key
 * is missing. Nesting depth follows the JSON.
 */
package com.teldalor.android.data.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureConfig {

    private final boolean isEnabledFlag;
    private Map<String, FeatureConfig> features;
    private Map<String, Object> data;

    private FeatureConfig(boolean isEnabledFlag, Map<String, FeatureConfig> features, Map<String, Object> data) {
        this.isEnabledFlag = isEnabledFlag;
        this.features = features;
        this.data = data;
    }

    public static FeatureConfig fromJson(JSONObject object) throws JSONException {
        boolean isEnabledFlag = object.optBoolean("enabled");
        JSONObject featuresJson = object.optJSONObject("features");
        Map<String, FeatureConfig> features = null;
        if (featuresJson != null) {
            features = new HashMap<>();
            Iterator<String> iterator = featuresJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A non-object value under "features" fails this cast with ClassCastException
                // rather than JSONException.
                FeatureConfig featureConfig = FeatureConfig.fromJson((JSONObject) featuresJson.get(key));
                features.put(key, featureConfig);
            }
        }
        JSONObject dataJson = object.optJSONObject("data");
        Map<String, Object> data = null;
        if (dataJson != null) {
            data = new HashMap<>();
            Iterator<String> iterator = dataJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Values are stored as org.json returns them (strings, numbers, booleans, nested
                // JSONObject or JSONArray, or JSONObject.NULL), without conversion.
                Object value = dataJson.get(key);
                data.put(key, value);
            }
        }
        return new FeatureConfig(isEnabledFlag, features, data);
    }

    public boolean isEnabled() {
        return isEnabledFlag;
    }

    public Map<String, FeatureConfig> getFeatures() {
        return features;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
