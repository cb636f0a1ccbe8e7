/*
 * Describes a stage of an event by id, name, type and a success flag, and converts it to and from
 * JSON. A null input passes through as null.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class StageInfo {
    String stageId;
    String stageName;
    String stageType;
    /**
     * The flag is boxed, so toJson can leave is_success out entirely when no outcome was set.
     */
    Boolean isSuccess;

    public static JSONObject toJson(StageInfo stageInfo) throws JSONException{
        if(stageInfo == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        // Keys whose field is null are not written, because org.json's put drops a null value.
        jsonObject.put("stage_id", stageInfo.stageId);
        jsonObject.put("stage_name", stageInfo.stageName);
        jsonObject.put("stage_type", stageInfo.stageType);
        jsonObject.put("is_success", stageInfo.isSuccess);
        return jsonObject;
    }

    public static StageInfo fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        StageInfo stageInfo = new StageInfo();
        String stageId = jsonObject.optString("stage_id");
        String stageName = jsonObject.optString("stage_name");
        String stageType = jsonObject.optString("stage_type");
        // optBoolean turns a missing is_success into false. A stage whose outcome was never set
        // therefore reads back as unsuccessful.
        Boolean isSuccess = jsonObject.optBoolean("is_success");

        stageInfo.setStageId(stageId);
        stageInfo.setStageName(stageName);
        stageInfo.setStageType(stageType);
        stageInfo.setSuccess(isSuccess);

        return stageInfo;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public void setStageType(String stageType) {
        this.stageType = stageType;
    }

    public void setSuccess(Boolean success) {
        isSuccess = success;
    }
}
