/*
 * Animation2 holds one animation description read from JSON: its type, start and end values,
 * interpolator name, duration, repeat count, repeat mode and start offset. All of these are kept
 * as the raw JSON strings and numbers, and there are no setters. Callers turn the stored names
 * into framework objects with the static helpers toInterpolator and parseRepeatMode. fromJson is
 * the only parsing path shown, and it fills every field through the constructor.
 */
package com.teldalor.android.data.models.animation;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import org.json.JSONException;
import org.json.JSONObject;

public class Animation2 {
    private String animationType ;
    private String fromValue ;
    private String toValue ;
    private String interpolator  ;
    private int duration  ;
    private int repeatCount  ;
    /**
     * Kept as the raw JSON text; parseRepeatMode converts it to a ValueAnimator constant.
     */
    private String repeatMode;
    private long startOffset;

    public Animation2(String animationType, String fromValue, String toValue, String interpolator, int duration, int repeatCount, String repeatMode , long startOffset) {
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
     * Every key except start_offset is required, so a missing or wrongly typed key throws
     * JSONException and no object is built.
     */
    public static Animation2 fromJson(JSONObject json) throws JSONException {
        String animationType = json.getString("animation_type");
        String fromValue = json.getString("fromValue");
        String toValue = json.getString("toValue");
        String interpolator = json.getString("interpolator");
        int duration = json.getInt("duration");
        int repeatCount = json.getInt("repeat_count");
        // When start_offset is absent it becomes 0.
        long startOffset = json.optLong("start_offset", 0);
        String repeatMode = json.getString("repeat_mode") ;

        return new Animation2(animationType, fromValue, toValue, interpolator, duration, repeatCount,repeatMode ,startOffset);
    }
    /**
     * Matching is exact and case-sensitive, and the accepted names are not all upper case:
     * "Bounce" and "OverShoot" match, but "BOUNCE" does not. Each call returns a new interpolator
     * instance. A null name throws NullPointerException because the code switches on the string.
     */
    public static Interpolator toInterpolator(String interpolationName) {
        switch (interpolationName) {
            case "ACCELERATE":
                return new AccelerateInterpolator();
            case "DECELERATE":
                return new DecelerateInterpolator();
            case "ACCELERATE_DECELERATE":
                return new AccelerateDecelerateInterpolator();
            case "Bounce":
                return new BounceInterpolator();
            case "LINEAR":
                return new LinearInterpolator();
            case "OverShoot":
                return new OvershootInterpolator();
            default:
                // Unknown names give null, so callers must check the result before passing it to
                // an animator.
                return null;
        }
    }

    /**
     * The exact strings "RESTART" and "REVERSE" map to the ValueAnimator repeat modes, and any
     * other string falls back to RESTART, the animator's default. A null
     * argument throws NullPointerException.
     */
    public static int parseRepeatMode(String repeatMode) {
        switch (repeatMode) {
            case "RESTART":
                return ValueAnimator.RESTART;
            case "REVERSE":
                return ValueAnimator.REVERSE;
            default:
                return ValueAnimator.RESTART;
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
