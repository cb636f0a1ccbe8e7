/*
 * Holds a stage's id, its name and its page name, and writes them under snake_case keys. A null
 * input gives null, and null fields are left out of the output.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class StageInfo {
    String stageId;
    String stageName;
    String pageName;

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public static JSONObject toJson(StageInfo stageInfo) throws JSONException {
        if(stageInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        jsonBase.put("stage_id", stageInfo.stageId);
        jsonBase.put("stage_name", stageInfo.stageName);
        jsonBase.put("page_name", stageInfo.pageName);

        return jsonBase;
    }
}
