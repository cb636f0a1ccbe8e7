/*
 * Serializes the discovery section of an analytics event, writing each boolean only when it is
 * true and the language only when it is non-empty.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryInfo {
    boolean show;
    String language;
    boolean autoStop;
    boolean clickStop;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public static JSONObject toJson(DiscoveryInfo discoveryInfo) throws JSONException {
        if (discoveryInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        if (discoveryInfo.show) {
            jsonBase.put("show", true);
        }
        // Both a null and an empty language are omitted, so the output never carries an empty
        // language value.
        if (discoveryInfo.language != null && !discoveryInfo.language.isEmpty()) {
            jsonBase.put("language", discoveryInfo.language);
        }
        // The two stop flags follow the same only-when-true rule as show.
        if (discoveryInfo.autoStop) {
            jsonBase.put("auto_stop", true);
        }
        if (discoveryInfo.clickStop) {
            jsonBase.put("click_stop", true);
        }

        return jsonBase;
    }
}
