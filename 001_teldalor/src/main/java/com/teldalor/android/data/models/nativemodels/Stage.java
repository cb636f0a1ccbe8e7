/*
 * Represents one stage parsed from JSON. It holds the identifiers that recognise the stage, an
 * optional pointer, sound, branch and animation settings, a success flag, an optional replacement
 * stage and a per-flow frequency. parse fills every field except recyclerInfo, which can only be
 * set afterwards through setRecyclerInfo. copy and clone both make the same shallow copy, and
 * Page's copy constructor uses copy to duplicate its stages.
 */
package com.teldalor.android.data.models.nativemodels;

import com.teldalor.android.data.models.BranchConfig;
import com.teldalor.android.data.models.animation.AnimationSet2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stage implements Cloneable {
    private Integer stageId;
    private String stageName;
    /**
     * Applies to stages built with the no-arg constructor, such as those from createEmpty.
     */
    private String stageType = "NORMAL"; // Default
    private List<Identifier> stageIdentifiers;
    private PointerIdentifier pointerIdentifier;
    private String soundName;
    private BranchConfig branchInfo;
    private AnimationSet2 pointerAnimationInfo;
    private RecyclerInfo recyclerInfo;
    private boolean success;
    private Stage replaceStage;
    /**
     * -1 is the default both here and in parse when frequency_per_flow is absent.
     */
    private int frequencyPerFlow = -1;

    public Stage() {}

    private Stage(int stageId, String stageName, String stageType,
                  boolean success,
                  List<Identifier> stageIdentifiers, PointerIdentifier pointerIdentifier,
                  String soundName, BranchConfig branchInfo, AnimationSet2 pointerAnimationInfo,
                  Stage replaceStage, int frequencyPerFlow
    ) {
        this.stageId = stageId;
        this.stageName = stageName;
        this.stageType = stageType;
        this.success = success;
        this.stageIdentifiers = stageIdentifiers;
        this.pointerIdentifier = pointerIdentifier;
        this.soundName = soundName;
        this.branchInfo = branchInfo;
        this.pointerAnimationInfo = pointerAnimationInfo;
        this.replaceStage = replaceStage;
        this.frequencyPerFlow = frequencyPerFlow;
    }

    public static Stage parse(JSONObject jsonObject) throws JSONException {
        // stage_id, stage_name, stage_type and stage_identifiers are required and throw
        // JSONException when missing; the other keys are optional.
        int stageId = jsonObject.getInt("stage_id");
        String stageName = jsonObject.getString("stage_name");
        String stageType = jsonObject.getString("stage_type");
        // optBoolean yields false when is_success is absent.
        boolean isSuccess = jsonObject.optBoolean("is_success");

        JSONArray jsonStageIdentifiers = jsonObject.getJSONArray("stage_identifiers");
        List<Identifier> stageIdentifiers = new ArrayList<>();
        // Each entry must be an object accepted by Identifier.parse; a single bad entry makes the
        // whole stage fail to parse.
        for (int i = 0; i < jsonStageIdentifiers.length(); i++) {
            JSONObject jsonIdentifier = jsonStageIdentifiers.getJSONObject(i);
            Identifier identifier = Identifier.parse(jsonIdentifier);
            stageIdentifiers.add(identifier);
        }

        PointerIdentifier pointerIdentifier = null;
        JSONObject pointerIdentifierJson = jsonObject.optJSONObject("pointer_identifier");
        if (pointerIdentifierJson != null) {
            pointerIdentifier = PointerIdentifier.fromJson(pointerIdentifierJson);
        }

        BranchConfig branchInfo = null;
        JSONObject branchInfoJson = jsonObject.optJSONObject("branch_info");
        // Branch settings are kept only for BRANCH stages; branch_info on a stage of any other
        // type is ignored.
        if (stageType.equals("BRANCH") && branchInfoJson != null) {
            branchInfo = BranchConfig.fromJson(branchInfoJson);
        }

        // An empty string, not null, when sound_name is absent.
        String soundName = jsonObject.optString("sound_name");

        AnimationSet2 pointerAnimationInfo = null;
        JSONObject pointerAnimationInfoJson = jsonObject.optJSONObject("pointer_animation");
        if (pointerAnimationInfoJson != null) {
            pointerAnimationInfo = AnimationSet2.fromJson(pointerAnimationInfoJson);
        }

        Stage replaceStage = null;
        JSONObject replaceStageJson = jsonObject.optJSONObject("replace_stage");
        if (replaceStageJson != null) {
           // Recursive: the replacement stage must have the same required keys and may carry its
           // own replace_stage.
           replaceStage = parse(replaceStageJson);
        }

        int frequencyPerFlow = jsonObject.optInt("frequency_per_flow", -1);

        return new Stage(
                stageId, stageName, stageType, isSuccess, stageIdentifiers, pointerIdentifier,
                soundName, branchInfo, pointerAnimationInfo, replaceStage, frequencyPerFlow
        );
    }
    /** Creates a placeholder stage whose id is -1. **/
    public static Stage createEmpty() {
        // Only the id is set. The type stays NORMAL, frequency stays -1, success stays false and
        // every other field stays null.
        Stage stage = new Stage();
        stage.setStageId(-1);
        return stage;
    }

    /**
     * Unboxes stageId, so it needs a non-null id. It is true for stages made by createEmpty.
     */
    public boolean hasNoId() {
        return getStageId() == -1;
    }

    public boolean isBranch() {
        return "BRANCH".equals(stageType);
    }

    public boolean isError() { return "ERROR".equals(stageType);}

    /**
     * Shallow copy through Object.clone. The copy shares the identifier list, pointer, replacement
     * stage and other referenced objects with the original, so mutating those affects both.
     * Reassigning a field such as stageId or recyclerInfo on the copy does not change the
     * original.
     */
    protected Stage copy() throws CloneNotSupportedException {
        return (Stage)super.clone();
    }

    public Integer getStageId() {
        return stageId;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStageType() {
        return stageType;
    }

    public List<Identifier> getStageIdentifiers() {
        return stageIdentifiers;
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

    public AnimationSet2 getPointerAnimationInfo() {
        return pointerAnimationInfo;
    }

    public RecyclerInfo getRecyclerInfo() {
        return recyclerInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public Stage getReplaceStage() {
        return replaceStage;
    }

    public int getFrequencyPerFlow() {
        return frequencyPerFlow;
    }

    public void setStageId(Integer stageId) {
        this.stageId = stageId;
    }

    public void setRecyclerInfo(RecyclerInfo recyclerInfo) {
        this.recyclerInfo = recyclerInfo;
    }

    @Override
    public String toString() {
        return "JinyNativeStage(" +
                "stageId=" + getStageId() +
                ", stageName=" + getStageName() +
                ", stageType=" + getStageType() +
                ", stageIdentifiers=" + getStageIdentifiers() +
                ", pointerIdentifier=" + getPointerIdentifier() +
                ", soundName=" + getSoundName() +
                ", branchInfo=" + getBranchInfo() +
                ", pointerAnimationInfo=" + getPointerAnimationInfo() +
                ", recyclerInfo=" + getRecyclerInfo() +
                ", isSuccess=" + isSuccess() +
                ", replaceStage=" + getReplaceStage() +
                ", frequencyPerFlow=" + getFrequencyPerFlow() +
                ")";
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
