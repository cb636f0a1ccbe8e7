package com.teldalor.android.data.models;

import org.json.JSONObject;

/**
 * Immutable once built. The only way to get an instance is fromJson.
 */
public class ToggleConfig {

    private final boolean enabled;

    private ToggleConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A missing "enabled" key yields false.
     */
    public static ToggleConfig fromJson(JSONObject json) {
        boolean enabled = json.optBoolean("enabled");
        return new ToggleConfig(enabled);
    }
}
