/*
 * Holds a flow's id and name and writes them as "flow_id" and "flow_name". A null input returns
 * null, and null values leave their keys out.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowInfo {
    String flowId;
    String flowName;

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public static JSONObject toJson(FlowInfo flowInfo) throws JSONException {
        if(flowInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        jsonBase.put("flow_id", flowInfo.flowId);
        jsonBase.put("flow_name", flowInfo.flowName);
        return jsonBase;
    }
}
