/*
 * Converts a pilot configuration, made of a stealth-mode flag and a config version string, to and
 * from JSON. A null input gives null output in both directions.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class PilotConfig {

    Boolean stealthMode;
    String pilotConfigVersion;

    public static JSONObject toJson(PilotConfig pilotConfig) throws JSONException{
        if(pilotConfig == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("is_stealth_mode", pilotConfig.stealthMode);
        jsonObject.put("pilot_config_version", pilotConfig.pilotConfigVersion);

        return jsonObject;
    }

    public static PilotConfig fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }

        PilotConfig pilotConfig = new PilotConfig();

        // optBoolean reads a missing is_stealth_mode as false. The parsed flag is therefore never
        // null, even though toJson leaves a null flag out.
        Boolean stealthMode = jsonObject.optBoolean("is_stealth_mode");
        String pilotConfigVersion = jsonObject.optString("pilot_config_version");

        pilotConfig.setStealthMode(stealthMode);
        pilotConfig.setPilotConfigVersion(pilotConfigVersion);

        return pilotConfig;
    }
    public void setStealthMode(Boolean stealthMode) {
        this.stealthMode = stealthMode;
    }

    public void setPilotConfigVersion(String pilotConfigVersion) {
        this.pilotConfigVersion = pilotConfigVersion;
    }
}
