package com.teldalor.android.data.models.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Texts of one entry of an overlay's "data": the title of the force-discovery card and the labels
 * of its opt-in and opt-out buttons.
 */
public class OverlayAnimation {
    String title;
    String optInText;
    String optOutText;

    public OverlayAnimation(String title, String optInText, String optOutText) {
        this.title = title;
        this.optInText = optInText;
        this.optOutText = optOutText;
    }

    /**
     * "title", "opt_in_text" and "opt_out_text" are all required, or JSONException is thrown.
     */
    public static OverlayAnimation fromJson(JSONObject json) throws JSONException {
        String title = json.getString("title");
        String optInText = json.getString("opt_in_text");
        String optOutText = json.getString("opt_out_text");
        return new OverlayAnimation(title, optInText, optOutText);
    }

    public String getTitle() {
        return title;
    }

    public String getOptInText() {
        return optInText;
    }

    public String getOptOutText() {
        return optOutText;
    }
}
