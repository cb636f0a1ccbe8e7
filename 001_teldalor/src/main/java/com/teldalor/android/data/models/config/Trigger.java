/*
 * Holds one trigger parsed from JSON: its id and name, the stage identifiers, the mode, the flow
 * index and optional language options. A mutable processed flag is changed only through
 * setProcessed. createEmpty builds a sentinel whose id is -1, which isEmpty detects. The stage
 * accessors look up pointer or sound data through TriggerConfig and return null when stage data is
 * absent.
 */
package com.teldalor.android.data.models.config;

import com.teldalor.android.data.models.TriggerConfig;
import com.teldalor.android.data.models.flow.Pointer;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.Stage;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {
    Integer triggerId;
    String triggerName;

    TriggerConfig stageIdentifiers;

    String triggerMode;
    int flowIndex;

    /**
     * Starts false for every instance and changes only through setProcessed.
     */
    boolean processed = false;
    LanguageOptions languageOptions;

    /**
     * Used only by createEmpty. It leaves the name, stage identifiers, mode and language options
     * null and the flow index at 0.
     */
    private Trigger(){
    }

    private Trigger(int triggerId, String triggerName, TriggerConfig stageIdentifiers, String triggerMode, int flowIndex, LanguageOptions languageOptions) {
        this.triggerId = triggerId;
        this.triggerName = triggerName;
        this.stageIdentifiers = stageIdentifiers;
        this.triggerMode = triggerMode;
        this.flowIndex = flowIndex;
        this.languageOptions = languageOptions;
    }

    /**
     * All keys are required except "language_identifier". When that key is absent, languageOptions
     * stays null.
     */
    public static Trigger fromJson(JSONObject json) throws JSONException {
        int triggerId = json.getInt("trigger_id");
        String triggerName = json.getString("trigger_name");

        TriggerConfig stageIdentifiers = TriggerConfig.fromJson(json.getJSONObject("trigger_stage_identifiers"));

        String triggerMode = json.getString("trigger_mode");
        int flowIndex = json.getInt("trigger_flow_index");
        JSONObject jsonObject = json.optJSONObject("language_identifier");
        LanguageOptions languageOptions = null;
        if(jsonObject != null)
            languageOptions = LanguageOptions.fromJson(jsonObject);

        return new Trigger(triggerId, triggerName, stageIdentifiers, triggerMode, flowIndex, languageOptions);
    }

    public static Trigger createEmpty() {
        Trigger t = new Trigger();
        // The value -1 marks the sentinel. A parsed trigger whose JSON trigger_id is -1 would also
        // report isEmpty.
        t.triggerId = -1;
        return t;
    }

    /**
     * An exact, case-sensitive comparison. A null mode, as in an empty trigger, gives false.
     */
    public boolean isMultiFlow() {
        return "MULTI_FLOW_TRIGGER".equals(triggerMode);
    }

    public boolean isEmpty() {
        return triggerId == -1;
    }

    /**
     * Returns null for an empty trigger or when no native stage is configured.
     */
    public PointerIdentifier getNativeStage() {
        if(stageIdentifiers == null || stageIdentifiers.getNativeStage() == null)
            return null;
        return stageIdentifiers.getNativeStage().getPointerIdentifier();
    }

    public Pointer getWebStage() {
        if(stageIdentifiers == null || stageIdentifiers.getWebStage() == null)
            return null;
        return stageIdentifiers.getWebStage().getPointer();
    }

    /**
     * A native stage takes precedence. If one exists, its sound name is returned even when that is
     * null, without falling back to the web stage's sound.
     */
    public String getStageName() {
        if(stageIdentifiers == null)
            return null;
        Stage stage = stageIdentifiers.getNativeStage();
        if(stage != null)
            return stage.getSoundName();

        WebStage webStage = stageIdentifiers.getWebStage();
        if(webStage != null)
            return webStage.getSound();

        return null;
    }


    public Integer getTriggerId() {
        return triggerId;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public TriggerConfig getStageIdentifiers() {
        return stageIdentifiers;
    }

    public String getTriggerMode() {
        return triggerMode;
    }


    public int getFlowIndex() {
        return flowIndex;
    }

    public boolean isProcessed() {
        return processed;
    }

    public LanguageOptions getLanguageOptions() {
        return languageOptions;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
