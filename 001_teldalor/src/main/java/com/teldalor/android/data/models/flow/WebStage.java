/*
 * Parses and holds one stage of a web page: identifiers, a Pointer, a sound name, a stage type, a
 * success flag and optional branch, animation and replacement data. fromJson reads required and
 * optional properties, falls back to NORMAL for a missing type and to -1 for a missing per-flow
 * frequency, and parses a replacement stage by calling itself recursively. createEmpty and
 * isPlaceholder share the -1 stage id as the placeholder marker. Copies are made through
 * copyStage, which clone also delegates to.
 */
package com.teldalor.android.data.models.flow;

import com.teldalor.android.data.models.BranchConfig;
import com.teldalor.android.data.models.animation.AnimationSet2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStage implements Cloneable {
    Integer stageId;
    String stageName;
    List<String> stageIdentifiers;
    Pointer pointer;
    String sound;
    /**
     * Default for stages made with the no-argument constructor; fromJson applies the same fallback
     * when stage_type is absent.
     */
    String stageType = "NORMAL";
    BranchConfig branchInfo;
    private AnimationSet2 pointerAnimation;
    private WebStage replaceStage;
    private boolean success;
    /**
     * -1 is both the field default and the value fromJson uses when frequency_per_flow is absent.
     */
    int frequencyPerFlow = -1;

    public WebStage() {

    }

    public WebStage(
            Integer stageId,
            String stageName,
            List<String> stageIdentifiers,
            Pointer pointer,
            String sound,
            String stageType,
            boolean success,
            BranchConfig branchInfo,
            AnimationSet2 pointerAnimation,
            WebStage replaceStage,
            int frequencyPerFlow ) {
        this.stageId = stageId;
        this.stageName = stageName;
        this.stageIdentifiers = stageIdentifiers;
        this.pointer = pointer;
        this.sound = sound;
        this.stageType = stageType;
        this.success = success;
        this.branchInfo = branchInfo;
        this.pointerAnimation = pointerAnimation;
        this.replaceStage = replaceStage;
        this.frequencyPerFlow = frequencyPerFlow;
    }

    public static WebStage fromJson(JSONObject stageJson) throws JSONException {
        // stage_id, stage_name, stage_identifiers, pointer_identifier and sound_name are required;
        // any one of them missing makes fromJson throw JSONException.
        Integer id =  stageJson.getInt("stage_id");
        String name = stageJson.getString("stage_name");
        // A missing is_success reads as false.
        boolean success = stageJson.optBoolean("is_success");
        JSONArray identifiersJSON = stageJson.getJSONArray("stage_identifiers");
        ArrayList<String> pageIdentifiers = new ArrayList<>();
        for (int j = 0; j < identifiersJSON.length(); j++)
            pageIdentifiers.add(identifiersJSON.getString(j));
        Pointer pointer = Pointer.fromJson(stageJson.getJSONObject("pointer_identifier"));

        String sound = stageJson.getString("sound_name");

        String stageType = stageJson.optString("stage_type", null);
        if(stageType==null)
            stageType="NORMAL";

        JSONObject branchInfoJSON = stageJson.optJSONObject("branch_info");

        BranchConfig branchInfo = null;
        // branch_info is parsed only for BRANCH stages: on any other type it is ignored and
        // branchInfo stays null, and a BRANCH stage without branch_info also gets null.
        if (stageType.equals("BRANCH") && branchInfoJSON != null)
            branchInfo = BranchConfig.fromJson(branchInfoJSON);

        AnimationSet2 pointerAnimation = null;
        JSONObject animationJSON = stageJson.optJSONObject("pointer_animation");
        if (animationJSON != null)
            pointerAnimation = AnimationSet2.fromJson(animationJSON);

        WebStage replaceStage = null;
        JSONObject replaceJSON = stageJson.optJSONObject("replace_stage");
        if (replaceJSON != null)
            replaceStage = WebStage.fromJson(replaceJSON);

        int frequencyPerFlow = stageJson.optInt("frequency_per_flow", -1);

        return new WebStage(
                id,
                name,
                pageIdentifiers,
                pointer,
                sound,
                stageType,
                success,
                branchInfo,
                pointerAnimation,
                replaceStage,
                frequencyPerFlow
        );

    }

    /**
     * Only the id is set; every other field keeps its default, such as a null pointer and the
     * NORMAL type.
     */
    public static WebStage createEmpty() {
        WebStage stage = new WebStage();
        stage.setStageId(-1);
        return stage;
    }

    public boolean isPlaceholder() {
        // Unboxes stageId, so this compares the value -1 rather than an Integer reference.
        return this.getStageId() == -1;
    }

    public boolean isBranch() {
        // Putting the constant first keeps a null stageType returning false instead of throwing.
        return "BRANCH".equals(this.stageType);
    }

    public boolean isError() {
        return "ERROR".equals(this.stageType);
    }

    // Shallow copy: nested objects and lists are shared with the original
    protected WebStage copyStage() throws CloneNotSupportedException {
        return (WebStage)super.clone();
    }

    public Integer getStageId() {
        return stageId;
    }

    public String getStageName() {
        return stageName;
    }

    public List<String> getStageIdentifiers() {
        return stageIdentifiers;
    }

    public Pointer getPointer() {
        return pointer;
    }

    public String getSound() {
        return sound;
    }

    public String getStageType() {
        return stageType;
    }

    public BranchConfig getBranchInfo() {
        return branchInfo;
    }

    public AnimationSet2 getPointerAnimation() {
        return pointerAnimation;
    }

    public WebStage getReplaceStage() {
        return replaceStage;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getFrequencyPerFlow() {
        return frequencyPerFlow;
    }

    public void setStageId(Integer stageId) {
        this.stageId = stageId;
    }

    @Override
    public String toString() {
        return "JinyWebStage(stageId=" + this.getStageId() + ", stageName=" + this.getStageName() + ", stageIdentifiers=" + this.getStageIdentifiers() + ", pointerIdentifier=" + this.getPointer() + ", sound=" + this.getSound() + ", stageType=" + this.getStageType() + ", branchInfo=" + this.getBranchInfo() + ", pointerAnimationInfo=" + this.getPointerAnimation() + ", replaceStage=" + this.getReplaceStage() + ", isSuccess=" + this.isSuccess() + ", frequencyPerFlow=" + this.getFrequencyPerFlow() + ")";
    }

    @Override
    protected Object clone() throws CloneNotSupportedException{
        // Gives the same shallow copy as copyStage through Object.clone.
        return  copyStage();
    }
}
