/*
 * Groups flow, page and stage sections and converts them to and from JSON by delegating each to
 * FlowInfo, PageInfo and StageInfo under flow_info, page_info and stage_info. Both directions
 * return null for null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context on user interacted.
 */
public class ContextTypeInfo {
    FlowInfo flowInfo;
    PageInfo pageInfo;
    StageInfo stageInfo;

    public static JSONObject toJson(ContextTypeInfo contextTypeInfo) throws JSONException {
        if(contextTypeInfo==null){
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        // When a sub-converter returns null, its key is left out, because put stores nothing for a
        // null value; FlowInfo.toJson does this for a null flowInfo.
        jsonObject.put("flow_info",FlowInfo.toJson(contextTypeInfo.flowInfo));
        jsonObject.put("page_info",PageInfo.toJson(contextTypeInfo.pageInfo));
        jsonObject.put("stage_info",StageInfo.toJson(contextTypeInfo.stageInfo));
        return jsonObject;
    }

    public static ContextTypeInfo fromJson(JSONObject jsonObject) {
        if(jsonObject==null){
            return null;
        }

        ContextTypeInfo contextTypeInfo = new ContextTypeInfo();
        // optJSONObject returns null when the key is missing or holds a non-object value, and
        // FlowInfo.fromJson then yields a null flowInfo.
        JSONObject jsonObjectFlowInfo = jsonObject.optJSONObject("flow_info");
        JSONObject jsonObjectPageInfo = jsonObject.optJSONObject("page_info");
        JSONObject jsonObjectStageInfo = jsonObject.optJSONObject("stage_info");
        FlowInfo flowInfo = FlowInfo.fromJson(jsonObjectFlowInfo);
        PageInfo pageInfo = PageInfo.fromJson(jsonObjectPageInfo);
        StageInfo stageInfo = StageInfo.fromJson(jsonObjectStageInfo);
        contextTypeInfo.setFlowInfo(flowInfo);
        contextTypeInfo.setPageInfo(pageInfo);
        contextTypeInfo.setStageInfo(stageInfo);
        return contextTypeInfo;
    }

    public void setFlowInfo(FlowInfo flowInfo) {
        this.flowInfo = flowInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public void setStageInfo(StageInfo stageInfo) {
        this.stageInfo = stageInfo;
    }
}
