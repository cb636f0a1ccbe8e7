/*
 * Holds the styling and dismissal settings of a dialog read from JSON: title and description text
 * styles, a button style, colours, border width and an auto-dismiss delay. fromJson hands each
 * nested object to TextStyle.fromJson or ButtonStyle.fromJson, reads the flat fields and passes
 * everything to the constructor. The getters return the stored values as they are, and nothing
 * changes them after construction.
 */
package com.teldalor.android.data.models.dialog;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogInfo {
    private TextStyle titleInfo, descInfo;
    private ButtonStyle ctaInfo;
    private boolean autoDismiss, outsideDismiss;//auto dismiss enabled or not
    private String bgColor,borderColor;
    private int borderWidth;
    private long autoDismissDelay;

    public DialogInfo(TextStyle titleInfo, TextStyle descInfo, ButtonStyle ctaInfo, boolean autoDismiss, boolean outsideDismiss, String bgColor, String borderColor, int borderWidth, long autoDismissDelay) {
        this.titleInfo = titleInfo;
        this.descInfo = descInfo;
        this.ctaInfo = ctaInfo;
        this.autoDismiss = autoDismiss;
        this.outsideDismiss = outsideDismiss;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.autoDismissDelay = autoDismissDelay;
    }

    /**
     * The title and button sections are optional and give null when missing. The description
     * object and bg_color are read with the throwing getters, so a payload lacking either makes
     * this method throw JSONException.
     */
    public static DialogInfo fromJson(JSONObject jsonObject) throws JSONException {
        JSONObject titleObj;
        TextStyle titleInfo = null;
        if((titleObj = jsonObject.optJSONObject("title_info")) != null){
            titleInfo = TextStyle.fromJson(titleObj);
        }
        JSONObject descObj;
        TextStyle descInfo = null;
        if((descObj = jsonObject.getJSONObject("desc_info")) != null){
            descInfo = TextStyle.fromJson(descObj);
        }

        JSONObject ctaObj;
        ButtonStyle ctaInfo = null;
        if((ctaObj = jsonObject.optJSONObject("cta_info")) != null){
            ctaInfo = ButtonStyle.fromJson(ctaObj);
        }

        boolean autoDismiss = jsonObject.optBoolean("auto_dismiss");
        // Outside-touch dismissal defaults to true when the key is missing, while auto_dismiss
        // defaults to false.
        boolean outsideDismiss = jsonObject.optBoolean("outside_dismiss", true);
        String bgColor = jsonObject.getString("bg_color");
        String borderColor = jsonObject.optString("border_color");
        int borderWidth = jsonObject.optInt("border_width");
        // The delay is read as an int and widened to long, defaulting to 0. border_width also
        // defaults to 0 here, unlike the -1 that ButtonStyle uses.
        long autoDismissDelay = jsonObject.optInt("auto_dismiss_delay",0);
        return new DialogInfo(titleInfo,descInfo,ctaInfo,autoDismiss,outsideDismiss,bgColor,borderColor,borderWidth,autoDismissDelay);
    }

    public boolean isAutoDismiss() {
        return autoDismiss;
    }

    public boolean isOutsideDismiss() {
        return outsideDismiss;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public long getAutoDismissDelay() {
        return autoDismissDelay;
    }

    public TextStyle getTitleInfo() {
        return titleInfo;
    }

    public TextStyle getDescInfo() {
        return descInfo;
    }

    public ButtonStyle getCtaInfo() {
        return ctaInfo;
    }
}
