/*
 * Trigger is one trigger definition parsed from config: id, name, stage identifiers, mode, flow
 * index, optional language stage and discovery overlay, and two boolean flags. The consumed flag
 * is not read from JSON and starts false; callers flip it through setConsumed. createDefault
 * builds a placeholder whose id is -1, and isDefault checks for that id. getNativeStage,
 * getWebStage and getStageName reach into stageIdentifiers and return null whenever a link in that
 * chain is missing.
 */
package com.teldalor.android.data.models.config;

import com.teldalor.android.data.models.VisibilityConfig;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.onboarding.Pointer;
import com.teldalor.android.data.models.onboarding.WebStage;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {
    /**
     * Boxed so getId can return an Integer. fromJson and createDefault both assign it.
     */
    Integer id;
    String name;
    VisibilityConfig stageIdentifiers;
    String mode;
    int flowIndex;
    /**
     * Runtime state only: false after parsing and changed only through setConsumed.
     */
    boolean consumed = false;
    LanguageStage languageIdentifier;
    Overlay discoveryInfo;

    boolean hideKeyboard;

    boolean autoStart;

    /**
     * Used only by createDefault. The fields it leaves unset stay null, zero or false.
     */
    private Trigger() {
    }

    private Trigger(int id, String name, VisibilityConfig stageIdentifiers, String mode, int flowIndex, LanguageStage languageIdentifier, Overlay discoveryInfo, boolean hideKeyboard    , boolean autoStart ) {
        this.id = id;
        this.name = name;
        this.stageIdentifiers = stageIdentifiers;
        this.mode = mode;
        this.flowIndex = flowIndex;
        this.languageIdentifier = languageIdentifier;
        this.discoveryInfo = discoveryInfo;
        this.hideKeyboard=hideKeyboard;
        this.autoStart=autoStart;
    }

    public static Trigger fromJson(JSONObject json) throws JSONException {
        // trigger_id, trigger_name, trigger_stage_identifiers, trigger_mode and trigger_flow_index
        // are required. language_identifier and discovery_info are optional and stay null when
        // absent.
        int id = json.getInt("trigger_id");
        String name = json.getString("trigger_name");
        VisibilityConfig stageIdentifiers = VisibilityConfig.fromJson(json.getJSONObject("trigger_stage_identifiers"));
        String mode = json.getString("trigger_mode");
        int flowIndex = json.getInt("trigger_flow_index");
        JSONObject languageIdentifierJson = json.optJSONObject("language_identifier");
        LanguageStage languageIdentifier = null;
        if (languageIdentifierJson != null) {
            languageIdentifier = LanguageStage.fromJson(languageIdentifierJson);
        }

        JSONObject discoveryInfoJson = json.optJSONObject("discovery_info");
        Overlay discoveryInfo = null;
        if (discoveryInfoJson != null) {
            discoveryInfo = Overlay.fromJson(discoveryInfoJson);
        }

        // Both flags default to false when missing.
        boolean hideKeyboard=json.optBoolean("hide_keyboard",false);
        boolean autoStart=json.optBoolean("auto_start",false);

        return new Trigger(id, name, stageIdentifiers, mode, flowIndex, languageIdentifier, discoveryInfo,hideKeyboard,autoStart);
    }

    /**
     * Because stageIdentifiers and mode stay null, the stage accessors on this trigger return null
     * and isMultiFlow returns false.
     */
    public static Trigger createDefault() {
        Trigger defaultTrigger = new Trigger();
        defaultTrigger.id = -1;
        return defaultTrigger;
    }

    public boolean isMultiFlow() {
        // Calling equals on the constant keeps a null mode from throwing and makes the result
        // false.
        return "MULTI_FLOW_TRIGGER".equals(mode);
    }

    public boolean isDefault() {
        // Tests for the -1 id that createDefault uses as its marker.
        return id == -1;
    }

    /**
     * Returns the native stage's pointer identifier, or null when there are no stage identifiers
     * or no native stage.
     */
    public PointerIdentifier getNativeStage() {
        if (stageIdentifiers != null && stageIdentifiers.getNativeStage() != null) {
            NativeStage nativeStageSearchNode = stageIdentifiers.getNativeStage();
            return nativeStageSearchNode.getPointerIdentifier();
        }
        return null;
    }

    /**
     * The web counterpart of getNativeStage, giving the web stage's pointer or null.
     */
    public com.teldalor.android.data.models.onboarding.Pointer getWebStage() {
        if (stageIdentifiers != null && stageIdentifiers.getWebStage() != null) {
            WebStage webStageSearchNode = stageIdentifiers.getWebStage();
            return webStageSearchNode.getPointerIdentifier();
        }
        return null;
    }

    public String getStageName() {
        // The native stage wins: when both stages exist, the native sound name is returned and the
        // web stage is not consulted.
        if (stageIdentifiers != null) {

            NativeStage nativeStage = stageIdentifiers.getNativeStage();
            if (nativeStage != null) {
                return nativeStage.getSoundName();
            }

            WebStage webStage = stageIdentifiers.getWebStage();
            if (webStage != null) {
                return webStage.getSoundName();
            }

            return null;
        }
        return null;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public VisibilityConfig getStageIdentifiers() {
        return stageIdentifiers;
    }

    public String getMode() {
        return mode;
    }

    public int getFlowIndex() {
        return flowIndex;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public LanguageStage getLanguageIdentifier() {
        return languageIdentifier;
    }

    public Overlay getDiscoveryInfo() {
        return discoveryInfo;
    }

    public boolean isHideKeyboard() {
        return hideKeyboard;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }
}
