/*
 * Wraps the selected language string and serializes it as "lang_selected". A null input returns
 * null, and a null language yields an empty object.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageInfo {
    String langSelected;

    public void setLangSelected(String langSelected) {
        this.langSelected = langSelected;
    }

    public static JSONObject toJson(LanguageInfo languageInfo) throws JSONException {
        if (languageInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        jsonBase.put("lang_selected", languageInfo.langSelected);
        return jsonBase;
    }
}
