/*
 * Records which interface controls were clicked, as boolean flags, and serializes them for
 * analytics. Only flags set to true are written, each under its own key, so an object with no
 * flags set serializes to an empty JSON object.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickInfo {
    boolean mute;
    boolean repeat;
    boolean languageChange;
    boolean englishLanguage;
    boolean hindiLanguage;
    boolean discovery;
    boolean thoughtBubble;
    boolean thoughtBubbleCross;

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setLanguageChange(boolean languageChange) {
        this.languageChange = languageChange;
    }

    public void setEnglishLanguage(boolean englishLanguage) {
        this.englishLanguage = englishLanguage;
    }

    public void setHindiLanguage(boolean hindiLanguage) {
        this.hindiLanguage = hindiLanguage;
    }

    public void setDiscovery(boolean discovery) {
        this.discovery = discovery;
    }

    public void setThoughtBubble(boolean thoughtBubble) {
        this.thoughtBubble = thoughtBubble;
    }

    public void setThoughtBubbleCross(boolean thoughtBubbleCross) {
        this.thoughtBubbleCross = thoughtBubbleCross;
    }

    public static JSONObject toJson(ClickInfo clickInfo) throws JSONException {
        // A null input gives null, and EventPayload.toJson's put then leaves the click section
        // out.
        if (clickInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        // Example: after setMute(true) and setRepeat(true) the result is
        // {"mute_button":true,"repeat_button":true}. A flag set back to false just omits its key
        // rather than writing false.
        if (clickInfo.mute) {
            jsonBase.put("mute_button", true);
        }
        if (clickInfo.repeat) {
            jsonBase.put("repeat_button", true);
        }
        if (clickInfo.languageChange) {
            jsonBase.put("language_change_button", true);
        }
        if (clickInfo.englishLanguage) {
            jsonBase.put("english_language_button", true);
        }
        if (clickInfo.hindiLanguage) {
            jsonBase.put("hindi_language_button", true);
        }
        if (clickInfo.discovery) {
            jsonBase.put("discovery_button", true);
        }

        if (clickInfo.thoughtBubble) {
            jsonBase.put("thought_bubble", true);
        }
        if (clickInfo.thoughtBubbleCross) {
            jsonBase.put("thought_bubble_cross", true);
        }
        return jsonBase;
    }
}
