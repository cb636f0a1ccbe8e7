/*
 * Wraps one experiment code string and converts it to and from JSON under experiment_code,
 * returning null for null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentInfo {
    String experimentCode;

    public static JSONObject toJson(ExperimentInfo experimentInfo) throws JSONException {
        if(experimentInfo==null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("experiment_code", experimentInfo.experimentCode);
        return jsonObject;
    }

    public static ExperimentInfo fromJson(JSONObject jsonObject) {
        if(jsonObject==null){
            return null;
        }
        ExperimentInfo experimentInfo = new ExperimentInfo();
        // A missing key reads as an empty string, so a code left null on write comes back as
        // empty.
        String experimentCode = jsonObject.optString("experiment_code");
        experimentInfo.setExperimentCode(experimentCode);
        return experimentInfo;
    }

    public void setExperimentCode(String experimentCode) {
        this.experimentCode = experimentCode;
    }
}
