/*
 * AnimationSet2 groups a list of Animation2 entries with a play mode string and a starting point
 * string, all read from one JSON object. fromJson hands each array element to Animation2.fromJson,
 * so one bad element aborts the whole set.
 */
package com.teldalor.android.data.models.animation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationSet2 {
    private List<Animation2> animations;
    private String playMode;
    private String startingPoint;

    public AnimationSet2(List<Animation2> animations, String playMode, String startingPoint) {
        this.animations = animations;
        this.playMode = playMode;
        this.startingPoint = startingPoint;
    }

    /**
     * play_mode, starting_point and animations are all required. Animations keep the order of the
     * JSON array, and an empty array gives an empty list.
     */
    public static AnimationSet2 fromJson(JSONObject jsonObject) throws JSONException {
        String playMode = jsonObject.getString("play_mode");
        String startingPoint = jsonObject.getString("starting_point");
        JSONArray animationsArray = jsonObject.getJSONArray("animations");
        List<Animation2> animations = new ArrayList<>();

        for (int i = 0; i < animationsArray.length(); i++) {
            JSONObject animationJson = animationsArray.getJSONObject(i);
            Animation2 animation2 = Animation2.fromJson(animationJson);
            animations.add(animation2);
        }

        return new AnimationSet2(animations, playMode, startingPoint);

    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this set.
     */
    public List<Animation2> getAnimations() {
        return animations;
    }

    public String getPlayMode() {
        return playMode;
    }

    public String getStartingPoint() {
        return startingPoint;
    }
}
