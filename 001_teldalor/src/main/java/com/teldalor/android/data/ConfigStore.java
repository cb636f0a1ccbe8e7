package com.teldalor.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldalor.android.SdkLogger;
import com.teldalor.android.data.models.FlowGroups;
import com.teldalor.android.data.models.config.FlowConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is central storage for storing all parameters
 * related to the SDK's SharedPreferences
 */
public class ConfigStore {

    /**
     * Every value lives in one private preferences file named "jiny_android_shared_preference".
     */
    private SharedPreferences preferences;
    private static ConfigStore instance = null;

    /**
     * Private constructor to ensure using class
     * in singleton way.
     *
     * @param context context
     */
    private ConfigStore(Context context) {
        String preferenceKey = "jiny_android_shared_preference";
        preferences = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
    }

    /**
     * Initialize will create instance of ConfigStore using provided context
     *
     * @param context context
     */
    public static void init(Context context) {
        // Only the first call's context is used. Later calls keep the existing instance.
        if (instance == null)
            instance = new ConfigStore(context);
    }

    /**
     * Returns the singleton instance of ConfigStore.
     * Throws if init has not been called yet.
     *
     * @return ConfigStore instance
     */
    public static ConfigStore getInstance() {
        if (instance == null)
            throw new RuntimeException("Make sure to call init at-least once.");

        return instance;
    }

    /**
     * Saves JSONObject in the SharedPreferences using given key
     * @param key key
     * @param value JSONObject
     */
    private void putJson(String key, JSONObject value) {
        // Stored as a string, so readers must parse it back, as getClientConfig and getBankConfig
        // do.
        putString2(key, value.toString());
    }

    /**
     * Saves integer value in SharedPreferences using given key
     *
     * @param key   for the pair
     * @param value integer value
     */
    private void putInt2(String key, int value) {
        edit().putInt(key, value).apply();
    }

    /**
     * Saves boolean value in SharedPreferences using given key
     *
     * @param key   for the pair
     * @param value boolean value
     */
    private void putBoolean2(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    /**
     * Saves string value in SharedPreferences using given key
     *
     * @param key   for the pair
     * @param value string value
     */
    public void putString2(String key, String value) {
        edit().putString(key, value).apply();
    }

    /**
     * Removes stored value from SharedPreferences
     *
     * @param key key
     */
    public void remove2(String key) {
        // After removal, reads return the getter's default.
        edit().remove(key).apply();
    }

    /**
     * Checks if preference exists for given key then
     * returns the corresponding integer value,
     * otherwise just returns default value.
     *
     * @param key          for the pair
     * @param defaultValue default value
     * @return corresponding value or default value
     */
    public int getInt(String key, int defaultValue) {
        try {
            // getInt throws ClassCastException when the key holds another type, and that case
            // falls back to defaultValue.
            return preferences.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Checks if preference exists for given key then
     * returns the corresponding boolean value,
     * otherwise just returns default value.
     *
     * @param key          for the pair
     * @param defaultValue default value
     * @return corresponding value or default value
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        try {
            // A key stored with a different type reads as defaultValue instead of throwing.
            return preferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns the corresponding string value if exist,
     * otherwise returns default value.
     *
     * @param key          for the pair
     * @param defaultValue default value
     * @return corresponding value or default value
     */
    private String getString2(String key, String defaultValue) {
        try {
            // A non-string value stored under this key also reads as defaultValue.
            return preferences.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Creates and returns the new Editor instance
     *
     * @return new instance of Editor
     */
    private SharedPreferences.Editor edit() {
        // Each put uses its own Editor and apply(), so consecutive puts are not one atomic change.
        // apply() updates memory at once and writes to disk in the background.
        return preferences.edit();
    }

    /**
     * Returns JSONObject for given string value
     * otherwise returns null
     *
     * @param json json string
     * @return JSONObject or null
     */
    private JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Checks if provided key is exist in SharedPreferences,
     * then parses it & returns the corresponding FlowConfig.
     *
     * @return FlowConfig object or null
     */
    public FlowConfig getClientConfig() {
        // Must match the key in setClientConfig.
        String clientConfigKey = "jiny_client_configuration_rules";
        String jsonString = getString2(clientConfigKey, null);
        if (jsonString == null) return null;

        FlowConfig config = null;
        try {
            // Malformed stored JSON makes parseJson return null, and that null is passed on to
            // FlowConfig.fromJson. Only a JSONException from fromJson is caught; it is logged and
            // null is returned.
            JSONObject jsonObject = parseJson(jsonString);
            config = FlowConfig.fromJson(jsonObject);
        } catch (JSONException e) {
            SdkLogger.error("Error while parsing JinyConfig from SharedPrefs : " + e.getMessage());
        }
        return config;
    }

    /**
     * Saves the client config object into the
     * SharedPrefs.
     *
     * @param config JSONObject Config Object
     */
    public void setClientConfig(JSONObject config) {
        // Must match the key in getClientConfig.
        String clientConfigKey = "jiny_client_configuration_rules";
        putJson(clientConfigKey, config);
    }

    /**
     * Saves the bank config object into the
     * SharedPrefs.
     *
     * @param config JSONObject Config Object
     */
    public void setBankConfig(JSONObject config) {
        // Must match the key in getBankConfig.
        String bankConfigKey = "jiny_bank_configuration_rules";
        putJson(bankConfigKey, config);
    }

    /**
     * Fetches and returns the bank config object from the
     * SharedPrefs.
     *
     * @return FlowGroups object or null
     */
    public FlowGroups getBankConfig() {
        String bankConfigKey = "jiny_bank_configuration_rules";
        String jsonString = getString2(bankConfigKey, null);
        if (jsonString == null) return null;

        FlowGroups config = null;
        try {
            // As in getClientConfig, a malformed stored string reaches FlowGroups.fromJson as
            // null.
            JSONObject jsonObject = parseJson(jsonString);
            config = FlowGroups.fromJson(jsonObject);
        } catch (JSONException e) {
            SdkLogger.error("Error while parsing BankConfig from SharedPrefs : " + e.getMessage());
        }
        return config;
    }

    /**
     * Get nested field from JSON stored in SharedPrefs
     *
     * @param jsonKey  mapped key
     * @param jsonPath path of field
     * @return corresponding value or null
     */
    public JSONObject getJsonField(String jsonKey, String jsonPath) {
        String jsonString = getString2(jsonKey, null);
        if (jsonString == null) return null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The entry is itself a JSON string, as putSoundConfig writes it, so it is parsed a
            // second time. A missing key or an unparsable entry returns null.
            String json = jsonObject.getString(jsonPath);
            if (json == null) return null;
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Saves json object in SharedPrefs using key to map
     * Json object in slots address key.
     *
     * @param jsonKey   key for JSONObject
     * @param path      slot address key
     * @param json JSON object
     */
    public synchronized void putSoundConfig(String jsonKey, String path, JSONObject json) {
        // Read-modify-write of the whole object under jsonKey. For example, stored {"a":"{..}"}
        // plus path "b" becomes {"a":"{..}","b":"{..}"}, and an existing entry at path is
        // overwritten. synchronized only orders callers of this method; putString2 on the same key
        // is not covered.
        String jsonStringOld = getString2(jsonKey, null);
        JSONObject jsonObject = null;
        try {
            if (jsonStringOld == null) {
                jsonObject = new JSONObject();
            } else {
                // A malformed stored string throws here. jsonObject then stays null, and nothing
                // is written or flagged.
                jsonObject = new JSONObject(jsonStringOld);
            }
            jsonObject.put(path, json.toString());
        } catch (JSONException e) {
            SdkLogger.error("Error while parsing Sound Config from SharedPrefs : " + e.getMessage());
        }
        if (jsonObject != null) {
            // The flag for path is set only when a write follows.
            FlowConfigManager.boolFlags.put(path, true);
            putJson(jsonKey, jsonObject);
        }
    }

    /**
     * Saves GoogleId/AdvertisingId into SharedPrefs
     *
     * @param googleId AdvertisingId
     */
    public void setGoogleId(String googleId) {
        String googleIdKey = "jiny_client_google_id";
        putString2(googleIdKey, googleId);
    }

    /**
     * Returns GoogleId from SharedPrefs or returns the default id
     *
     * @return googleId or default value
     */
    String getGoogleId() {
        String googleIdKey = "jiny_client_google_id";
        // Returned when no id has been saved.
        String defaultValue = "jiny_default_google_ad_id";
        return getString2(googleIdKey, defaultValue);
    }

    /**
     * Saves locale into SharedPrefs
     *
     * @param locale language code
     */
    void setLocale(String locale) {
        String currentLocale = "current_locale";
        putString2(currentLocale, locale);
    }

    /**
     * Returns saved locale from SharedPrefs
     * or returns null.
     *
     * @return locale
     */
    String getLocale() {
        String currentLocale = "current_locale";
        // Null until setLocale has run.
        return getString2(currentLocale, null);
    }

    /**
     * Saves first time flag into SharedPrefs
     *
     * @param is_first_time is first time
     */
    public void setFirstTime(boolean is_first_time) {
        String firstTimeKey = "is_first_time";
        putBoolean2(firstTimeKey, is_first_time);
    }

    /**
     * Returns is first time value from SharedPrefs
     * or returns default value as true.
     *
     * @return is first time
     */
    public boolean isFirstTime() {
        String firstTimeKey = "is_first_time";
        // The default true applies only while the key has never been written.
        return getBoolean(firstTimeKey, true);
    }

    /**
     * Returns muted value from SharedPrefs
     * or returns default value as false.
     *
     * @return isMuted
     */
    boolean isMuted() {
        String mutedKey = "is_muted";
        return getBoolean(mutedKey, false);
    }

    /**
     * Saves is muted flag into SharedPrefs.
     *
     * @param isMuted is muted
     */
    void setMuted(boolean isMuted) {
        String mutedKey = "is_muted";
        putBoolean2(mutedKey, isMuted);
    }

    /**
     * Saves is left aligned flag into SharedPrefs.
     *
     * @param isLeftAligned is left aligned
     */
    void setLeftAligned(boolean isLeftAligned) {
        String leftAlignedKey = "is_left_aligned";
        putBoolean2(leftAlignedKey, isLeftAligned);
    }

    /**
     * Returns left aligned value from SharedPrefs
     * or returns default value as false.
     *
     * @return is left aligned
     */
    boolean isLeftAligned() {
        String leftAlignedKey = "is_left_aligned";
        return getBoolean(leftAlignedKey, false);
    }

    /**
     * Returns server switched on value from SharedPrefs
     * or returns default value as true.
     *
     * @return server switched on value
     */
    boolean isServerSwitchedOn() {
        String timeFrequencyKey = "is_server_switched_on";
        return getBoolean(timeFrequencyKey, true);
    }

    /**
     * Saves server switched on value to SharedPrefs
     *
     * @param serverSwitchedOn server switched on value
     */
    void setServerSwitchedOn(boolean serverSwitchedOn) {
        String timeFrequencyKey = "is_server_switched_on";
        putBoolean2(timeFrequencyKey, serverSwitchedOn);
    }

    /**
     * Returns triggered frequency for flow using flow guide
     * or returns default value.
     *
     * @param flowGuide flow guide
     * @return triggered frequency
     */
    int getTriggeredFrequency(String flowGuide) {
        // Per-flow counter key: flowGuide "x1" gives "triggered_frequency_x1", read as 0 until
        // first saved. The getter and setter must build the same string.
        String key = "triggered_frequency_" + flowGuide;
        return getInt(key, 0);
    }

    int getTriggerShowedFrequency(String flowGuide) {
        // This counter is separate from triggered_frequency_ and uses the same key as
        // setTriggerShowedFrequency.
        String key = "trigger_showed_frequency_" + flowGuide;
        return getInt(key, 0);
    }

    /**
     * Returns flow shown frequency for flow using flow guide
     * or returns default value.
     *
     * @param flowGuide flow guide
     * @return flow shown frequency
     */
    int getFlowFrequency(String flowGuide) {
        // Same key as setFlowFrequency.
        String key = "flow_frequency_" + flowGuide;
        return getInt(key, 0);
    }

    /**
     * Saves trigger showed frequency to SharedPrefs
     * using flow guide as key.
     *
     * @param flowGuide flow guide
     * @param value trigger showed frequency
     */
    void setTriggerShowedFrequency(String flowGuide, int value) {
        // Same key as getTriggerShowedFrequency.
        String key = "trigger_showed_frequency_" + flowGuide;
        putInt2(key, value);
    }

    /**
     * Saves triggered frequency to SharedPrefs
     * using flow guide as key.
     *
     * @param flowGuide flow guide
     * @param value triggered frequency
     */
    void setTriggeredFrequency(String flowGuide, int value) {
        String key = "triggered_frequency_" + flowGuide;
        putInt2(key, value);
    }

    /**
     * Saves triggered success frequency to SharedPrefs
     * using flow guide as key.
     *
     * @param flowGuide flow guide
     * @param value triggered success frequency
     */
    void setTriggeredSuccessFrequency(String flowGuide, int value) {
        // Same key as getTriggeredSuccessFrequency.
        String key = "triggered_success_frequency_" + flowGuide;
        putInt2(key, value);
    }

    /**
     * Returns triggered success frequency for flow using flow guide
     * or returns default value.
     *
     * @param flowGuide flow guide
     * @return triggered success frequency
     */
    int getTriggeredSuccessFrequency(String flowGuide) {
        String key = "triggered_success_frequency_" + flowGuide;
        return getInt(key, 0);
    }

    /**
     * Saves flow frequency to SharedPrefs
     * using flow guide as key.
     *
     * @param flowGuide flow guide
     * @param value flow frequency
     */
    void setFlowFrequency(String flowGuide, int value) {
        String key = "flow_frequency_" + flowGuide;
        putInt2(key, value);
    }

    /**
     * Saves config version to SharedPrefs
     *
     * @param configVersion config version
     */
    void setConfigVersion(String configVersion) {
        String configKey = "config_version";
        putString2(configKey, configVersion);
    }

    /**
     * Saves isStealthMode to SharedPrefs
     *
     * @param isStealthMode stealth mode flag
     */
    void setStealthMode(boolean isStealthMode) {
        String stealthModeKey = "stealth_mode";
        putBoolean2(stealthModeKey, isStealthMode);
    }

    /**
     * Fetches last state of isStealthMode
     * from SharedPrefs.
     *
     * @return last value of isStealthMode
     */
    public boolean isStealthMode() {
        String stealthModeKey = "stealth_mode";
        return getBoolean(stealthModeKey, false);
    }

    /**
     * Returns if flow is selected first time
     * or returns default true
     *
     * @return isFlowSelectedFirstTime
     */
    public boolean isFlowSelectedFirstTime() {
        String key = "is_flow_selected_first_time";
        // Stays true until clearFlowSelectedFirstTime writes false. Nothing in this class sets it
        // back to true.
        return getBoolean(key, true);
    }

    public void setSoundMuted(Integer soundType, boolean isSoundMuted) {
        // Per-type key: soundType 1 gives "is_muted_1", separate from the global "is_muted". A
        // null type gives "is_muted_null".
        String key = "is_muted_" + soundType;
        putBoolean2(key, isSoundMuted);
    }

    public boolean isSoundMuted(Integer soundType) {
        // Same key as setSoundMuted. A type that was never set reads as not muted.
        String key = "is_muted_" + soundType;
        return getBoolean(key, false);
    }

    /**
     * Saves flag to SharedPrefs that flow selected
     * after clearing previously set flag
     */
    public void clearFlowSelectedFirstTime() {
        String key = "is_flow_selected_first_time";
        // Writes false rather than removing the key, so isFlowSelectedFirstTime then reads false
        // instead of its default.
        putBoolean2(key, false);
    }

    /**
     * Saves icon dismissed flag into SharedPrefs.
     *
     * @param isIconDismissed is icon dismissed
     */
    void setIconDismissed(boolean isIconDismissed) {
        String iconDismissedKey = "is_jiny_icon_dismissed";
        putBoolean2(iconDismissedKey, isIconDismissed);
    }

    /**
     * Returns icon dismissed value from SharedPrefs
     * or returns default value as false.
     *
     * @return isIconDismissed
     */
    boolean isIconDismissed() {
        String iconDismissedKey = "is_jiny_icon_dismissed";
        return getBoolean(iconDismissedKey, false);
    }

    /**
     * Saves experiment code to SharedPrefs
     *
     * @param experimentCode experiment code
     */
    void setExperimentCode(String experimentCode) {
        String key = "experiment_code";
        putString2(key, experimentCode);
    }

    /**
     * Fetches last saved experiment code
     * from SharedPrefs.
     *
     * @return experimentCode last saved experiment code
     */
    String getExperimentCode() {
        String experimentCodeKey = "experiment_code";
        // Null until setExperimentCode has run.
        return getString2(experimentCodeKey, null);
    }

    /**
     * Fetches failed events
     * from SharedPrefs
     *
     * @return failed events
     */
    public String getFailedEvents() {
        // This class has no dedicated setter for this key; it is written through putString2 and
        // reads null when absent.
        return getString2("jiny_failed_events", null);
    }
}
