/*
 * Holds four string attributes of a sound (name, version, player type and volume level) and
 * converts them to and from a JSONObject. Both directions return null for null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundInfo {

    String soundName;
    String soundVersion;
    String playerType;
    String volumeLevel;

    /**
     * A null field is omitted because org.json's put removes the key. The volume level is written
     * as a string, not as a number.
     */
    public static JSONObject toJson(SoundInfo soundInfo) throws JSONException{

        if(soundInfo == null){
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("sound_name", soundInfo.soundName);
        jsonObject.put("sound_version", soundInfo.soundVersion);
        jsonObject.put("player_type", soundInfo.playerType);
        jsonObject.put("volume_level", soundInfo.volumeLevel);

        return jsonObject;

    }

    public static SoundInfo fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        SoundInfo soundInfo = new SoundInfo();

        // Missing keys read back as empty strings, so a value that toJson omitted returns as "". A
        // numeric volume_level in the input is read as its string form.
        String soundName = jsonObject.optString("sound_name");
        String soundVersion = jsonObject.optString("sound_version");
        String playerType = jsonObject.optString("player_type");
        String volumeLevel = jsonObject.optString("volume_level");


        soundInfo.setSoundName(soundName);
        soundInfo.setSoundVersion(soundVersion);
        soundInfo.setPlayerType(playerType);
        soundInfo.setVolumeLevel(volumeLevel);

        return soundInfo;
    }
    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public void setSoundVersion(String soundVersion) {
        this.soundVersion = soundVersion;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setVolumeLevel(String volumeLevel) {
        this.volumeLevel = volumeLevel;
    }
}
