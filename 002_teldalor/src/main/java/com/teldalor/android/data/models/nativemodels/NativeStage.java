/*
 * Models one stage of a page parsed from JSON: an id, name and type, a list of search nodes, an
 * optional pointer target and its animation, optional branch settings, a sound name, an optional
 * replacement stage and a per-flow frequency. fromJson reads these through the nested types' own
 * fromJson methods and recurses for the replacement stage. Recycler data is not part of the JSON
 * and is attached later through setRecyclerInfo. createEmpty and isInvalidId use id -1 to mark an
 * empty stage.
 */
package com.teldalor.android.data.models.nativemodels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teldalor.android.data.models.BranchConfig;
import com.teldalor.android.data.models.animation.AnimationSet2;

public class NativeStage implements Cloneable{
    private Integer id;
    private String name;
    private String type = "NORMAL";
    private List<NativeSearchNode> identifiers;
    private PointerIdentifier pointerIdentifier;
    private String soundName;
    private BranchConfig branchInfo;
    private AnimationSet2 pointerAnimation;
    private RecyclerInfo recyclerInfo;
    private boolean isSuccess;
    private NativeStage replaceStage;
    /**
     * Holds -1 when the JSON gives no frequency, and the same default applies to instances made
     * with the no-arg constructor.
     */
    private int frequencyPerFlow = -1;

    public NativeStage() {

    }

    private NativeStage(int id,
                        String name,
                        String type,
                        boolean isSuccess,
                        List<NativeSearchNode> identifiers,
                        PointerIdentifier pointerIdentifier,
                        String soundName,
                        BranchConfig branchInfo,
                        AnimationSet2 pointerAnimationInfo,
                        NativeStage replaceStage,
                        int frequencyPerFlow){
        this.id = id;
        this.name = name;
        this.type = type;
        this.isSuccess = isSuccess;
        this.identifiers = identifiers;
        this.pointerIdentifier = pointerIdentifier;
        this.soundName = soundName;
        this.branchInfo = branchInfo;
        this.pointerAnimation = pointerAnimationInfo;
        this.replaceStage = replaceStage;
        this.frequencyPerFlow = frequencyPerFlow;
    }

    /**
     * stage_id, stage_name, stage_type and stage_identifiers are required, and the throwing
     * getters raise JSONException when any of them is missing.
     */
    public static NativeStage fromJson(JSONObject stageJson) throws JSONException {
        int stageId = stageJson.getInt("stage_id");
        String stageName = stageJson.getString("stage_name");
        String stageType = stageJson.getString("stage_type");
        boolean isSuccess = stageJson.optBoolean("is_success");

        JSONArray stageIdentifiersArray = stageJson.getJSONArray("stage_identifiers");
        List<NativeSearchNode> identifiers = new ArrayList<>();
        for(int i=0; i< stageIdentifiersArray.length(); i++){
            JSONObject identifierObj = stageIdentifiersArray.getJSONObject(i);
            identifiers.add(NativeSearchNode.fromJson(identifierObj));
        }

        PointerIdentifier pointerIdentifier = null;
        JSONObject pointerIdentifierObj = stageJson.optJSONObject("pointer_identifier");
        if(pointerIdentifierObj != null){
            pointerIdentifier = PointerIdentifier.fromJson(pointerIdentifierObj);
        }

        BranchConfig branchInfo = null;
        JSONObject branchInfoObj = stageJson.optJSONObject("branch_info");
        // Branch settings are kept only when the stage type is exactly BRANCH. A branch_info
        // object on any other type is ignored, and a BRANCH stage without one gets null.
        if(stageType.equals("BRANCH") && branchInfoObj != null){
            branchInfo = BranchConfig.fromJson(branchInfoObj);
        }

        // A missing sound name becomes an empty string, not null.
        String soundName = stageJson.optString("sound_name");

        AnimationSet2 pointerAnimationInfo = null;
        JSONObject pointerAnimationInfoObj;
        if((pointerAnimationInfoObj = stageJson.optJSONObject("pointer_animation")) != null){
            pointerAnimationInfo = AnimationSet2.fromJson(pointerAnimationInfoObj);
        }

        NativeStage replaceStage = null;
        JSONObject replaceStageJson;
        if((replaceStageJson = stageJson.optJSONObject("replace_stage")) != null){
            // Replacement stages are parsed recursively with the same required keys, so a
            // replace_stage lacking stage_identifiers makes the whole parse fail.
            replaceStage = NativeStage.fromJson(replaceStageJson);
        }

        int frequencyPerFlow = stageJson.optInt("frequency_per_flow", -1);

        return new NativeStage(stageId,
                stageName,
                stageType,
                isSuccess,
                identifiers,
                pointerIdentifier,
                soundName,
                branchInfo,
                pointerAnimationInfo,
                replaceStage,
                frequencyPerFlow);
    }

    /**
     * Builds a stage with id -1 and every other field at its default: type NORMAL, frequency -1,
     * and the rest null or false. isInvalidId returns true for it.
     */
    public static NativeStage createEmpty(){
        NativeStage stage = new NativeStage();
        stage.setId(-1);
        return stage;
    }

    public boolean isInvalidId() {
        return this.getId() == -1;
    }

    public boolean isBranch() {
        return "BRANCH".equals(type);
    }
    public boolean isError() {
        return "ERROR".equals(type);
    }

    /**
     * Object.clone copies field values only, so the clone shares its identifier list, pointer,
     * branch settings, animation, recycler info and replacement stage with this stage.
     */
    @Override
    protected NativeStage clone() throws CloneNotSupportedException {
        return (NativeStage) super.clone();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<NativeSearchNode> getIdentifiers() {
        return identifiers;
    }

    public PointerIdentifier getPointerIdentifier() {
        return pointerIdentifier;
    }

    public String getSoundName() {
        return soundName;
    }

    public BranchConfig getBranchInfo() {
        return branchInfo;
    }

    public AnimationSet2 getPointerAnimation() {
        return pointerAnimation;
    }

    public RecyclerInfo getRecyclerInfo() {
        return recyclerInfo;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public NativeStage getReplaceStage() {
        return replaceStage;
    }

    public int getFrequencyPerFlow() {
        return frequencyPerFlow;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * fromJson never sets recycler info, so it stays null until this is called.
     */
    public void setRecyclerInfo(RecyclerInfo recyclerInfo) {
        this.recyclerInfo = recyclerInfo;
    }

    /**
     * Prints every field, including the nested replacement stage, whose own toString is called
     * recursively.
     */
    @Override
    public String toString() {
        return "JinyNativeStage(" +
                "stageId=" + this.getId() +
                ", stageName=" + this.getName() +
                ", stageType=" + this.getType() +
                ", stageIdentifiers=" + this.getIdentifiers() +
                ", pointerIdentifier=" + this.getPointerIdentifier() +
                ", soundName=" + this.getSoundName() +
                ", branchInfo=" + this.getBranchInfo() +
                ", pointerAnimationInfo=" + this.getPointerAnimation() +
                ", recyclerInfo=" + this.getRecyclerInfo() +
                ", isSuccess=" + this.isSuccess() +
                ", replaceStage=" + this.getReplaceStage() +
                ", frequencyPerFlow=" + this.getFrequencyPerFlow() +
                ')';
    }
}
