/*
 * Holds three nullable destroy and disable flags and converts them to and from JSON with static
 * methods that return null for null input; a null flag is omitted on write and a missing flag is
 * read back as false.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * state of callbacks.
 */
public class CallbacksInfo {
    /**
     * Boxed, so a flag can stay unset; unset flags produce no JSON key.
     */
    Boolean jinyDestroy;
    Boolean jinyDisable;
    Boolean jinyDisableAssistant;

    public static JSONObject toJson(CallbacksInfo callbacksInfo) throws JSONException {
        if (callbacksInfo == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("jiny_destroy", callbacksInfo.jinyDestroy);
        jsonObject.put("jiny_disable", callbacksInfo.jinyDisable);
        jsonObject.put("jiny_disable_assistant", callbacksInfo.jinyDisableAssistant);
        return jsonObject;
    }

    public static CallbacksInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        CallbacksInfo callbacksInfo = new CallbacksInfo();
        // Defaults to false when the key is absent, so toJson followed by fromJson turns null
        // flags into false.
        Boolean jinyDestroy = jsonObject.optBoolean("jiny_destroy");
        Boolean jinyDisable = jsonObject.optBoolean("jiny_disable");
        Boolean jinyDisableAssistant = jsonObject.optBoolean("jiny_disable_assistant");
        callbacksInfo.setJinyDestroy(jinyDestroy);
        callbacksInfo.setJinyDisable(jinyDisable);
        callbacksInfo.setJinyDisableAssistant(jinyDisableAssistant);
        return callbacksInfo;
    }

    public void setJinyDestroy(Boolean jinyDestroy) {
        this.jinyDestroy = jinyDestroy;
    }

    public void setJinyDisable(Boolean jinyDisable) {
        this.jinyDisable = jinyDisable;
    }

    public void setJinyDisableAssistant(Boolean jinyDisableAssistant) {
        this.jinyDisableAssistant = jinyDisableAssistant;
    }
}
