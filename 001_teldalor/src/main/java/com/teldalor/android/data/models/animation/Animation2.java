/*
 * Describes one view animation read from JSON: its type, start and end values as strings,
 * interpolator name, timing and repeat settings. fromJson builds an instance, and the getters hand
 * the stored strings back unconverted. Callers turn the interpolator and repeat-mode strings into
 * Android objects with the two static helpers.
 */
package com.teldalor.android.data.models.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import org.json.JSONException;
import org.json.JSONObject;

public class Animation2 {
    private String animationType;
    private String fromValue;
    private String toValue;
    private String interpolator;
    private int duration;
    private int repeatCount;
    private long startOffset;
    private String repeatMode;

    public Animation2(String animationType, String fromValue, String toValue, String interpolator, 
                      int duration, int repeatCount, String repeatMode, long startOffset) {
        this.animationType = animationType;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.interpolator = interpolator;
        this.duration = duration;
        this.repeatCount = repeatCount;
        this.repeatMode = repeatMode;
        this.startOffset = startOffset;
    }

    /**
     * Every key is required and throws JSONException when absent, except start_offset. The key
     * names mix snake_case and camelCase ("fromValue", "toValue"), so they must be matched
     * exactly.
     */
    public static Animation2 fromJson(JSONObject jsonObject) throws JSONException {
        String animationType = jsonObject.getString("animation_type");
        String fromValue = jsonObject.getString("fromValue");
        String toValue = jsonObject.getString("toValue");
        String interpolator = jsonObject.getString("interpolator");
        int duration = jsonObject.getInt("duration");
        int repeatCount = jsonObject.getInt("repeat_count");
        // optLong returns 0 when the key is missing or not convertible to a number, so the
        // animation then starts without delay.
        long startOffset = jsonObject.optLong("start_offset", 0);
        String repeatMode = jsonObject.getString("repeat_mode");
        
        return new Animation2(animationType, fromValue, toValue, interpolator, duration, repeatCount, repeatMode, startOffset);
    }

    /**
     * Matching is exact and case-sensitive, and the casing differs between names: "OVERSHOOT" or
     * "BOUNCE" fall to default and yield null, as does any unknown name. Callers must handle a
     * null interpolator. A null argument throws NullPointerException from the String switch.
     */
    public static Interpolator createInterpolator(String interpolatorStr) {
        switch (interpolatorStr) {
            case "LINEAR":
                return new LinearInterpolator();
            case "ACCELERATE":
                return new AccelerateInterpolator();
            case "DECELERATE":
                return new DecelerateInterpolator();
            case "ACCELERATE_DECELERATE":
                return new AccelerateDecelerateInterpolator();
            case "OverShoot":
                return new OvershootInterpolator();
            case "Bounce":
                return new BounceInterpolator();
            default:
                return null;
        }
    }

    /**
     * "RESTART" and "REVERSE" map to named repeat modes; every other string returns
     * Animation.RESTART, the default. A null argument throws NullPointerException.
     */
    public static int parseRepeatMode(String repeatModeStr) {
        switch (repeatModeStr) {
            case "RESTART":
                return Animation.RESTART;
            case "REVERSE":
                return Animation.REVERSE;
            default:
                return Animation.RESTART;
        }
    }


    public String getAnimationType() {
        return animationType;
    }

    public String getFromValue() {
        return fromValue;
    }

    public String getToValue() {
        return toValue;
    }

    public String getInterpolator() {
        return interpolator;
    }

    public int getDuration() {
        return duration;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public String getRepeatMode() {
        return repeatMode;
    }

}
