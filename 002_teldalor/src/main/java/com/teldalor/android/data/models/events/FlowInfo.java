/*
 * Describes a flow and an optional branch flow (ids, names and an is-branch flag) and converts it
 * to and from JSON with static methods that return null for null input. Null fields are left out
 * on write; on read, missing strings become empty and a missing is_branch becomes false.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flow in which user is in.
 */
public class FlowInfo {
    String flowId;
    String flowName;
    /**
     * Boxed, so it can stay unset; the branch id and name are written whether or not this flag is
     * true.
     */
    Boolean isBranch;
    String branchFlowId;
    String branchFlowName;

    public static JSONObject toJson(FlowInfo flowInfo) throws JSONException {
        if(flowInfo == null){
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("flow_id", flowInfo.flowId);
        jsonObject.put("flow_name", flowInfo.flowName);
        jsonObject.put("is_branch", flowInfo.isBranch);
        jsonObject.put("branch_flow_name", flowInfo.branchFlowName);
        jsonObject.put("branch_flow_id", flowInfo.branchFlowId);
        return jsonObject;
    }

    public static FlowInfo fromJson(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }

        FlowInfo flowInfo = new FlowInfo();
        String flowId = jsonObject.optString("flow_id");
        String flowName = jsonObject.optString("flow_name");
        // Nothing ties the branch fields to isBranch; all five values are read independently of
        // one another.
        Boolean isBranch = jsonObject.optBoolean("is_branch");
        String branchFlowName = jsonObject.optString("branch_flow_name");
        String branchFlowId = jsonObject.optString("branch_flow_id");
        flowInfo.setFlowId(flowId);
        flowInfo.setFlowName(flowName);
        flowInfo.setIsBranch(isBranch);
        flowInfo.setBranchFlowName(branchFlowName);
        flowInfo.setBranchFlowId(branchFlowId);
        return flowInfo;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setIsBranch(Boolean isBranch) {
        this.isBranch = isBranch;
    }

    public void setBranchFlowId(String branchFlowId) {
        this.branchFlowId = branchFlowId;
    }

    public void setBranchFlowName(String branchFlowName) {
        this.branchFlowName = branchFlowName;
    }
}
