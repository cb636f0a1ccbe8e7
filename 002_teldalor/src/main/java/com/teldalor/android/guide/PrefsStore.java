/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. It offers typed
 * getters and setters for SDK flags, per-trigger and per-flow counters, the raw configuration
 * rules JSON and per-locale sound lists. Setters write through apply(), so later reads see a value
 * at once while the disk write happens in the background. Getters swallow exceptions and return
 * the caller's default, so a key stored under another type reads as the default instead of
 * throwing. Sound lists are kept as one JSON object per key with one entry per locale, and
 * putSoundConfig merges into it in place.
 */
package com.teldalor.android.guide;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.config.JinyConfig;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {


    private SharedPreferences prefs;

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization makes sure the instance is created once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final PrefsStore instance = new PrefsStore();
    }

    public static PrefsStore getInstance() {
        return InstanceHolder.instance;
    }

    private PrefsStore() {
        // Jiny's application must be available before the first getInstance call, because the
        // instance is built here.
        prefs = Jiny.getApplication().getSharedPreferences("jiny_android_shared_preference", Context.MODE_PRIVATE);
    }

    private void putJson(String key, JSONObject json) {
        putString(key, json.toString());
    }

    private void putInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds another type. That case, and
     * any other exception, returns defaultValue.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private String getString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    private JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void putString(String key, String value) {
        edit().putString(key, value).apply();
    }


    public void remove(String key) {
        edit().remove(key).apply();
    }

    public void clear() {
        edit().clear().apply();

    }

    public int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Map<String,?> getAll() {
        return prefs.getAll();
    }

    public JinyConfig getConfigRules() {
        String json = getString("jiny_client_configuration_rules", null);
        // Null here means the rules were never saved or were removed.
        if (json == null) return null;
        JinyConfig config = null;
        // A JSONException from JinyConfig.fromJson is logged and null is returned.
        try {
            config = JinyConfig.fromJson(parseJson(json));
        } catch (JSONException e) {
            JinyLogger.logError("Error while parsing JinyConfig from SharedPrefs : " + e.getMessage());
        }
        return config;
    }

    public void setConfigRules(String rules) {
        putString("jiny_client_configuration_rules", rules);
    }

    /**
     * Expects the stored value to be a JSON object keyed by locale. Unparsable text or a locale
     * with no entry ends in the catch and returns null.
     */
    public JSONArray getJsonArray(String key, String locale) {
        String soundJson = getString(key, null);
        if (soundJson != null) {
            try {
                JSONObject json = new JSONObject(soundJson);
                // org.json's getString throws JSONException when the locale key is absent, which
                // the catch below handles.
                String arrayStr = json.getString(locale);
                if (arrayStr == null) return null;
                return new JSONArray(arrayStr);
            } catch (JSONException e) {
            }
        }


        return null;
    }

    /**
     * Synchronized so that two calls cannot both read the old object and each write back a copy
     * missing the other's locale.
     */
    public synchronized void putSoundConfig(String key, String locale, JSONArray sounds) {

        JSONObject json = null;
        String old = getString(key, null);
        try {
            // Merges into the existing object. A stored {"en":[..]} plus locale "hi" gives
            // {"en":[..],"hi":[..]}, and writing the same locale again replaces its list.
            json = (old == null) ? new JSONObject() : new JSONObject(old);

            json.put(locale, sounds);
        } catch (JSONException e) {
            JinyLogger.logError("Error while parsing Sound Config from SharedPrefs : " + e.getMessage());
        }

        if (json != null) {
            // Records true for this locale in GuideState.actionFlags, and only when the write
            // below happens.
            GuideState.actionFlags.put(locale,true);
            putJson(key, json);
        }
    }

    public void setGoogleId(String googleId) {
        putString("jiny_client_google_id", googleId);
    }

    String getGoogleId() {
        // Returns the fixed placeholder id until setGoogleId stores one.
        return getString("jiny_client_google_id", "jiny_default_google_ad_id");
    }

    void setLocale(String locale) {
        putString("current_locale", locale);
    }

    String getLocale() {
        return getString("current_locale", null);
    }

    public void setFirstTime(boolean isFirstTime) {
        putBoolean("is_first_time", isFirstTime);
    }

    /**
     * Defaults to true, so a fresh install counts as the first run until setFirstTime(false) is
     * saved.
     */
    public boolean isFirstTime() {
        return getBoolean("is_first_time", true);

    }

    boolean isMuted() {
        return getBoolean("is_muted", false);
    }


    void setMuted(boolean is_muted) {
        putBoolean("is_muted", is_muted);
    }

    void setLeftAligned(boolean isAligned) {
        putBoolean("is_left_aligned", isAligned);
    }

    boolean isLeftAligned() {
        return getBoolean("is_left_aligned", false);
    }

    void setServerSwitchedOn(boolean isServerSwitchedOn) {
        putBoolean("is_server_switched_on", isServerSwitchedOn);
    }

    boolean isServerSwitchedOn() {
        // Defaults to true when never set.
        return getBoolean("is_server_switched_on", true);
    }

    /**
     * Counters are stored per id under a prefix plus the id. For example, trigger "42" uses
     * "triggered_frequency_42", which reads as 0 until first written.
     */
    int getTriggeredFrequency(String triggerId) {
        return getInt("triggered_frequency_" + triggerId, 0);
    }

    int getTriggerShowedFrequency(String triggerId) {
        return getInt("trigger_showed_frequency_" + triggerId, 0);
    }

    int getFlowFrequency(String flowId) {
        return getInt("flow_frequency_" + flowId, 0);
    }


    void setTriggerShowedFrequency(String triggerId, int frequency) {
        putInt("trigger_showed_frequency_" + triggerId, frequency);
    }

    void setTriggeredFrequency(String triggerId, int triggered) {
        putInt("triggered_frequency_" + triggerId, triggered);
    }
    void setTriggeredSuccessFrequency(String triggerId, int success) {
        putInt("triggered_success_frequency_" + triggerId, success);
    }
    int getTriggeredSuccessFrequency(String triggerId) {
        return getInt("triggered_success_frequency_" + triggerId, 0);
    }
    void setFlowFrequency(String flowId, int frequency) {
        putInt("flow_frequency_" + flowId, frequency);
    }

    void setConfigVersion(String configVersion) {
        putString("config_version", configVersion);
    }

    void setStealthMode(boolean isStealthMode) {
        putBoolean("stealth_mode", isStealthMode);
    }

    public boolean isStealthMode() {
        return getBoolean("stealth_mode", false);
    }

    public boolean isFlowSelectedFirstTime() {
        // Defaults to true when never set.
        return getBoolean("is_flow_selected_first_time", true);
    }

    public void setMutedFor(Integer triggerId, boolean isMuted) {
        // The Integer is concatenated as text, so a null id uses the key "is_muted_null".
        putBoolean("is_muted_" + triggerId, isMuted);
    }

    public boolean isMutedFor(Integer triggerId) {
        return getBoolean("is_muted_" + triggerId, false);
    }

    public void setFlowSelectedFirstTime(boolean isFirstTime) {
        putBoolean("is_flow_selected_first_time", isFirstTime);
    }

    /**
     * Writes the same value as setFlowSelectedFirstTime(false).
     */
    public void resetFlowSelectedFirstTime() {
        putBoolean("is_flow_selected_first_time", false);
    }


    void setJinyIconDismissed(boolean isDismissed) {
        putBoolean("is_jiny_icon_dismissed", isDismissed);
    }

    boolean isJinyIconDismissed() {
        return getBoolean("is_jiny_icon_dismissed", false);
    }


    void setExperimentCode(String experimentCode) {

        putString("experiment_code", experimentCode);
    }

    /**
     * Null when no experiment code has been saved.
     */
    String getExperimentCode() {
        return getString("experiment_code", null);
    }


}
