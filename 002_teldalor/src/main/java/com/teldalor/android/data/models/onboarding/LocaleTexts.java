/*
 * Holds the user-facing texts for one locale, parsed from JSON by `fromJson`. Every key except
 * "jiny_download_progress_text" is required, and a missing one throws JSONException. The private
 * constructor takes eleven values but stores only the eight that have getters.
 */
package com.teldalor.android.data.models.onboarding;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleTexts {
    String localeId;
    String localeScript;
    String onboardingFirstText;
    String onboardingSecondText;
    String muteText;
    String repeatText;
    String changeLanguageText;
    String jinyHelpText;

    private LocaleTexts(
            String localeId,
            String localeName,
            String localeScript,
            String onboardingFirstText,
            String onboardingSecondText,
            String moreOptionsText,
            String muteText,
            String repeatText,
            String changeLanguageText,
            String jinyHelpText,
            String jinyDownloadProgressText) {
        this.localeId = localeId;
        this.localeScript = localeScript;
        this.onboardingFirstText = onboardingFirstText;
        this.onboardingSecondText = onboardingSecondText;
        this.muteText = muteText;
        this.repeatText = repeatText;
        this.changeLanguageText = changeLanguageText;
        this.jinyHelpText = jinyHelpText;
    }

    public static LocaleTexts fromJson(JSONObject json) throws JSONException {
        String localeId = json.getString("locale_id");
        String localeName = json.getString("locale_name");
        String localeScript = json.getString("locale_script");
        String onboardingFirstText = json.getString("onboarding_first_text");
        String onboardingSecondText = json.getString("onboarding_second_text");
        String moreOptionsText = json.getString("more_options_text");
        String muteText = json.getString("mute_text");
        String repeatText = json.getString("repeat_text");
        String changeLanguageText = json.getString("change_language_text");
        String jinyHelpText = json.getString("jiny_help_text");
        // Absent, this optional key yields an empty string rather than null.
        String jinyDownloadProgressText = json.optString("jiny_download_progress_text");

        return new LocaleTexts(
                localeId,
                localeName,
                localeScript,
                onboardingFirstText,
                onboardingSecondText,
                moreOptionsText,
                muteText,
                repeatText,
                changeLanguageText,
                jinyHelpText,
                jinyDownloadProgressText);
    }

    public String getLocaleId() {
        return localeId;
    }

    public String getLocaleScript() {
        return localeScript;
    }

    public String getOnboardingFirstText() {
        return onboardingFirstText;
    }

    public String getOnboardingSecondText() {
        return onboardingSecondText;
    }

    public String getMuteText() {
        return muteText;
    }

    public String getRepeatText() {
        return repeatText;
    }

    public String getChangeLanguageText() {
        return changeLanguageText;
    }

    public String getJinyHelpText() {
        return jinyHelpText;
    }
}
