/*
 * Converts four nullable panel and branch flags to and from JSON under snake_case keys, for the
 * jiny_bottom_activity_state_info section of an analytics event. Both converters return null for
 * null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of determining visibility of bottom menu.
 */
public class BottomActivityStateInfo {
    /**
     * Boxed Booleans, so an unset flag stays null and is left out of the JSON rather than written
     * as false.
     */
    Boolean optionPanelVisible;
    Boolean languagePanelVisible;
    Boolean branchEnabled;
    Boolean disableAssistantPanelVisible;

    public static JSONObject toJson(BottomActivityStateInfo bottomActivityStateInfo) throws JSONException {
        if(bottomActivityStateInfo==null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        // The keys are written in a different order than fromJson reads them; JSON objects are
        // unordered, so only the key strings have to match.
        jsonObject.put("option_panel_visible",bottomActivityStateInfo.optionPanelVisible);
        jsonObject.put("language_panel_visible",bottomActivityStateInfo.languagePanelVisible);
        jsonObject.put("disable_assistant_panel_visible",bottomActivityStateInfo.disableAssistantPanelVisible);
        jsonObject.put("branch_enabled",bottomActivityStateInfo.branchEnabled);
        return jsonObject;
    }

    public static BottomActivityStateInfo fromJson(JSONObject jsonObject) {
        if(jsonObject==null){
            return null;
        }
        BottomActivityStateInfo bottomActivityStateInfo = new BottomActivityStateInfo();
        // optBoolean returns false for a missing key, so a flag that was null when written reads
        // back as false, never null.
        Boolean optionPanelVisible = jsonObject.optBoolean("option_panel_visible");
        Boolean languagePanelVisible = jsonObject.optBoolean("language_panel_visible");
        Boolean branchEnabled = jsonObject.optBoolean("branch_enabled");
        Boolean disableAssistantPanelVisible = jsonObject.optBoolean("disable_assistant_panel_visible");
        bottomActivityStateInfo.setOptionPanelVisible(optionPanelVisible);
        bottomActivityStateInfo.setLanguagePanelVisible(languagePanelVisible);
        bottomActivityStateInfo.setBranchEnabled(branchEnabled);
        bottomActivityStateInfo.setDisableAssistantPanelVisible(disableAssistantPanelVisible);
        return bottomActivityStateInfo;
    }

    public void setOptionPanelVisible(Boolean optionPanelVisible) {
        this.optionPanelVisible = optionPanelVisible;
    }

    public void setLanguagePanelVisible(Boolean languagePanelVisible) {
        this.languagePanelVisible = languagePanelVisible;
    }

    public void setBranchEnabled(Boolean branchEnabled) {
        this.branchEnabled = branchEnabled;
    }

    public void setDisableAssistantPanelVisible(Boolean disableAssistantPanelVisible) {
        this.disableAssistantPanelVisible = disableAssistantPanelVisible;
    }
}
