/*
 * Holds an event's language settings (current language, app locale, and whether the client set the
 * language) and converts them to and from an org.json JSONObject with snake_case keys. Both toJson
 * and fromJson return null for a null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSettings {
    String appLocale = "ang";
    String currentLanguage = "jiny_user_no_language";
    Boolean languageSetByClient;

    /**
     * Writes each field under its key. org.json's put removes a key whose value is null, so an
     * unset languageSetByClient is left out of the output instead of being written as null.
     */
    public static JSONObject toJson(LanguageSettings languageSettings) throws JSONException{

        if(languageSettings == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("current_language", languageSettings.currentLanguage);
        jsonObject.put("app_locale", languageSettings.appLocale);
        jsonObject.put("is_language_set_by_client", languageSettings.languageSetByClient);

        return jsonObject;

    }

    public static LanguageSettings fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        LanguageSettings languageSettings = new LanguageSettings();

        // A missing current_language reads as an empty string, which replaces the field default. A
        // missing app_locale falls back to "ang", the same as the field default. A missing flag
        // reads as false through optBoolean.
        String currentLanguage = jsonObject.optString("current_language");
        String appLocale = jsonObject.optString("app_locale", "ang");
        Boolean languageSetByClient = jsonObject.optBoolean("is_language_set_by_client");

        languageSettings.setCurrentLanguage(currentLanguage);
        languageSettings.setLanguageSetByClient(languageSetByClient);
        languageSettings.setAppLocale(appLocale);

        return languageSettings;

    }
    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public void setLanguageSetByClient(Boolean languageSetByClient) {
        this.languageSetByClient = languageSetByClient;
    }

    public void setAppLocale(String appLocale) {
        this.appLocale = appLocale;
    }
}
