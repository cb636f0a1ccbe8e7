/*
 * Records seven menu click flags and converts them to and from a flat JSON object with one
 * snake_case key per flag. Both converters return null for null input. A null flag is omitted on
 * write and a missing one reads back as false, so null does not survive a round trip.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On interaction of menu items
 */
public class MenuItemClickInfo {
    /**
     * Boxed Booleans; only a null value, not false, keeps a key out of the JSON.
     */
    Boolean muteButtonClick;
    Boolean repeatButtonClick;
    Boolean changeLanguageButtonClick;
    Boolean crossButtonClick;
    Boolean centreBarClick;
    Boolean optionSelectedClick;
    Boolean languageSelectedClick;

    public static JSONObject toJson(MenuItemClickInfo menuItemClickInfo) throws JSONException {
        if(menuItemClickInfo==null){
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        // Each key string here must match the one read in fromJson; if they differ, that flag is
        // always read as false.
        jsonObject.put("mute_button_click", menuItemClickInfo.muteButtonClick);
        jsonObject.put("repeat_button_click", menuItemClickInfo.repeatButtonClick);
        jsonObject.put("change_language_button_click", menuItemClickInfo.changeLanguageButtonClick);
        jsonObject.put("cross_button_click", menuItemClickInfo.crossButtonClick);
        jsonObject.put("centre_bar_click", menuItemClickInfo.centreBarClick);
        jsonObject.put("option_selected_click", menuItemClickInfo.optionSelectedClick);
        jsonObject.put("language_selected_click", menuItemClickInfo.languageSelectedClick);
        return jsonObject;
    }

    public static MenuItemClickInfo fromJson(JSONObject jsonObject) {
        if(jsonObject==null){
            return null;
        }

        MenuItemClickInfo menuItemClickInfo = new MenuItemClickInfo();
        // optBoolean returns false both for a missing key and for a value it cannot read as a
        // boolean, so malformed input never throws here.
        Boolean muteButtonClick = jsonObject.optBoolean("mute_button_click");
        Boolean repeatButtonClick = jsonObject.optBoolean("repeat_button_click");
        Boolean changeLanguageButtonClick = jsonObject.optBoolean("change_language_button_click");
        Boolean crossButtonClick = jsonObject.optBoolean("cross_button_click");
        Boolean centreBarClick = jsonObject.optBoolean("centre_bar_click");
        Boolean optionSelectedClick = jsonObject.optBoolean("option_selected_click");
        Boolean languageSelectedClick = jsonObject.optBoolean("language_selected_click");
        menuItemClickInfo.setMuteButtonClick(muteButtonClick);
        menuItemClickInfo.setRepeatButtonClick(repeatButtonClick);
        menuItemClickInfo.setChangeLanguageButtonClick(changeLanguageButtonClick);
        menuItemClickInfo.setCrossButtonClick(crossButtonClick);
        menuItemClickInfo.setCentreBarClick(centreBarClick);
        menuItemClickInfo.setOptionSelectedClick(optionSelectedClick);
        menuItemClickInfo.setLanguageSelectedClick(languageSelectedClick);
        return menuItemClickInfo;
    }

    public void setCentreBarClick(Boolean centreBarClick) {
        this.centreBarClick = centreBarClick;
    }

    public void setChangeLanguageButtonClick(Boolean changeLanguageButtonClick) {
        this.changeLanguageButtonClick = changeLanguageButtonClick;
    }

    public void setCrossButtonClick(Boolean crossButtonClick) {
        this.crossButtonClick = crossButtonClick;
    }

    public void setLanguageSelectedClick(Boolean languageSelectedClick) {
        this.languageSelectedClick = languageSelectedClick;
    }

    public void setMuteButtonClick(Boolean muteButtonClick) {
        this.muteButtonClick = muteButtonClick;
    }

    public void setOptionSelectedClick(Boolean optionSelectedClick) {
        this.optionSelectedClick = optionSelectedClick;
    }

    public void setRepeatButtonClick(Boolean repeatButtonClick) {
        this.repeatButtonClick = repeatButtonClick;
    }
}
