/*
 * Describes how a tooltip looks and behaves: title, description and call-to-action text styles,
 * dismissal options, colors, border width and auto-dismiss delay. fromJson parses the nested
 * styles through BaseTextStyle.fromJson and TooltipTextStyle.fromJsonWithBorder, then reads the
 * scalar settings; the getters expose everything without setters.
 */
package com.teldalor.android.data.models.tooltip;

import org.json.JSONException;
import org.json.JSONObject;

public class TooltipInfo {
    private BaseTextStyle title;
    private BaseTextStyle desc;
    /**
     * The call-to-action uses the bordered subclass, so it carries its own background color,
     * border color and border width as well.
     */
    private TooltipTextStyle cta;
    private boolean autoDismiss;
    private boolean outsideDismiss;
    private String bgColor;
    private String borderColor;
    private int borderWidth;
    private long autoDismissDelay;

    public TooltipInfo(
            BaseTextStyle title,
            BaseTextStyle desc,
            TooltipTextStyle cta,
            boolean autoDismiss,
            boolean outsideDismiss,
            String bgColor,
            String borderColor,
            int borderWidth,
            long autoDismissDelay
    ) {
        this.title = title;
        this.desc = desc;
        this.cta = cta;
        this.autoDismiss = autoDismiss;
        this.outsideDismiss = outsideDismiss;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.autoDismissDelay = autoDismissDelay;
    }

    public static TooltipInfo fromJson(JSONObject jsonObject) throws JSONException {
        BaseTextStyle title = null;
        // title_info and cta_info are optional and leave their style null when absent; desc_info
        // is read with getJSONObject, which throws JSONException when it is missing.
        JSONObject titleJSON = jsonObject.optJSONObject("title_info");
        if (titleJSON != null) {
            title = BaseTextStyle.fromJson(titleJSON);
        }
        BaseTextStyle description = null;
        JSONObject descJSON = jsonObject.getJSONObject("desc_info");
        if (descJSON != null) {
            description = BaseTextStyle.fromJson(descJSON);
        }
        TooltipTextStyle cta = null;
        JSONObject ctaJSON = jsonObject.optJSONObject("cta_info");
        if (ctaJSON != null) {
            cta = TooltipTextStyle.fromJsonWithBorder(ctaJSON);
        }
        boolean autoDismiss = jsonObject.optBoolean("auto_dismiss");
        // outside_dismiss defaults to true when absent, while auto_dismiss defaults to false.
        boolean outsideDismiss = jsonObject.optBoolean("outside_dismiss", true);
        // bg_color is required; border_color falls back to an empty string and border_width to 0.
        String bgColor = jsonObject.getString("bg_color");
        String borderColor = jsonObject.optString("border_color");
        int borderWidth = jsonObject.optInt("border_width");
        // Read as an int and widened to long; a missing delay gives 0.
        long autoDismissDelay = jsonObject.optInt("auto_dismiss_delay", 0);
        return new TooltipInfo(
                title,
                description,
                cta,
                autoDismiss,
                outsideDismiss,
                bgColor,
                borderColor,
                borderWidth,
                autoDismissDelay
        );
    }

    public boolean isAutoDismiss() {
        return this.autoDismiss;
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

    public BaseTextStyle getTitle() {
        return title;
    }

    public BaseTextStyle getDesc() {
        return desc;
    }

    public TooltipTextStyle getCta() {
        return cta;
    }
}
