/*
 * Describes one step of a web page guide. It holds identifying strings and native search nodes, a
 * pointer for the web and native views, a sound name and a stage type. Optional branch, animation
 * and replacement-stage data complete it. `fromJson` parses a stage from JSON and recurses into
 * "replace_stage". `createEmpty` and `isUnassigned` use a stage id of -1 as the placeholder
 * marker. `clone` gives WebPage's copy constructor a shallow per-stage copy.
 */
package com.teldalor.android.data.models.onboarding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teldalor.android.data.models.BranchConfig;
import com.teldalor.android.data.models.animation.AnimationSet2;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;

/** WebStage A data class containing information regarding a stage */
public class WebStage implements Cloneable {
    Integer stageId;
    String stageName;
    List<String> stageIdentifiers;
    List<NativeSearchNode> nativeStageIdentifiers;
    Map<String, List<String>> localeIdentifiers;
    Pointer pointerIdentifier;
    PointerIdentifier nativePointerIdentifier;
    String soundName;
    /**
     * The no-arg constructor keeps this default. The full constructor overwrites it with the given
     * value.
     */
    String stageType = "NORMAL";
    BranchConfig branchInfo;
    private AnimationSet2 pointerAnimation;
    private WebStage replaceStage;
    private boolean success;
    /**
     * -1 is the value used when the JSON gives no frequency, and it is also the default for the
     * no-arg constructor.
     */
    int frequencyPerFlow = -1;

    /** No Arg Constructor */
    public WebStage() {}

    /**
     * Constructor
     *
     * @param stageId the unique identifier of a stage
     * @param stageName the name of the stage
     * @param stageIdentifiers list of strings identifying a stage
     * @param pointerIdentifier the pointer meta data
     * @param soundName the associated sound name for the stage
     * @param stageType the type of the stage
     * @param success tells whether the stage is a success stage
     * @param branchInfo stores information regarding the branching of the stage
     * @param pointerAnimation the animation info for the pointer
     * @param replaceStage the web stage to replace the calling one
     * @param frequencyPerFlow frequency of the stage in a single flow
     * @param localeIdentifiers the map of locale identifiers
     * @param nativeStageIdentifiers the native stage identifiers
     * @param nativePointerIdentifier the native pointer identifier object
     */
    public WebStage(
            Integer stageId,
            String stageName,
            List<String> stageIdentifiers,
            Pointer pointerIdentifier,
            String soundName,
            String stageType,
            boolean success,
            BranchConfig branchInfo,
            AnimationSet2 pointerAnimation,
            WebStage replaceStage,
            int frequencyPerFlow,
            Map<String, List<String>> localeIdentifiers,
            List<NativeSearchNode> nativeStageIdentifiers,
            PointerIdentifier nativePointerIdentifier) {
        this.stageId = stageId;
        this.stageName = stageName;
        this.stageIdentifiers = stageIdentifiers;
        this.pointerIdentifier = pointerIdentifier;
        this.soundName = soundName;
        this.stageType = stageType;
        this.success = success;
        this.branchInfo = branchInfo;
        this.pointerAnimation = pointerAnimation;
        this.replaceStage = replaceStage;
        this.frequencyPerFlow = frequencyPerFlow;
        this.localeIdentifiers = localeIdentifiers;
        this.nativeStageIdentifiers = nativeStageIdentifiers;
        this.nativePointerIdentifier = nativePointerIdentifier;
    }

    /**
     * Required keys are "stage_id", "stage_name", "stage_identifiers", "pointer_identifier" and
     * "sound_name". Missing any of them throws JSONException, as does a pointer object that
     * `Pointer.fromJson` rejects.
     */
    public static WebStage fromJson(JSONObject jsonObject) throws JSONException {
        int stageId = jsonObject.getInt("stage_id");
        String stageName = jsonObject.getString("stage_name");
        // A missing "is_success" is treated as false.
        boolean isSuccess = jsonObject.optBoolean("is_success");

        JSONArray stageIdentifiersJson = jsonObject.getJSONArray("stage_identifiers");
        List<String> stageIdentifiers = new ArrayList<>();
        for (int i = 0; i < stageIdentifiersJson.length(); i++) {
            stageIdentifiers.add(stageIdentifiersJson.getString(i));
        }

        Pointer pointerIdentifier = Pointer.fromJson(jsonObject.getJSONObject("pointer_identifier"));
        String sound = jsonObject.getString("sound_name");

        String stageType = jsonObject.optString("stage_type", null);
        if (stageType == null) stageType = "NORMAL";

        JSONObject branchInfoJson;
        BranchConfig branchInfo = null;
        // Branch info is parsed only for stages typed "BRANCH". On any other stage type, a present
        // "branch_info" object is ignored and `branchInfo` stays null.
        if ((branchInfoJson = jsonObject.optJSONObject("branch_info")) != null && stageType.equals("BRANCH")) {
            branchInfo = BranchConfig.fromJson(branchInfoJson);
        }

        JSONObject pointerAnimationJson;
        AnimationSet2 pointerAnimationInfo = null;
        if ((pointerAnimationJson = jsonObject.optJSONObject("pointer_animation")) != null) {
            pointerAnimationInfo = AnimationSet2.fromJson(pointerAnimationJson);
        }

        JSONObject replaceStageJson;
        WebStage replaceStage = null;
        // Parses the replacement with this same method, so it must satisfy the same required keys.
        // It may itself contain a further "replace_stage".
        if ((replaceStageJson = jsonObject.optJSONObject("replace_stage")) != null) {
            replaceStage = fromJson(replaceStageJson);
        }

        // A missing or non-integer value gives -1.
        int frequencyPerFlow = jsonObject.optInt("frequency_per_flow", -1);

        JSONObject localeIdentifiersJson;
        Map<String, List<String>> localeIdentifiers = null;
        if ((localeIdentifiersJson = jsonObject.optJSONObject("locale_identifiers")) != null) {
            localeIdentifiers = new HashMap<>();
            for (Iterator<String> it = localeIdentifiersJson.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray identifiersArray = localeIdentifiersJson.getJSONArray(key);
                List<String> identifiers = new ArrayList<>();
                for (int i = 0; i < identifiersArray.length(); i++) {
                    identifiers.add(identifiersArray.getString(i));
                }
                localeIdentifiers.put(key, identifiers);
            }
        }

        JSONArray jinyNativeIdentifiers;
        List<NativeSearchNode> nativeStageIdentifiers = null;
        if ((jinyNativeIdentifiers = jsonObject.optJSONArray("native_stage_identifiers")) != null) {
            nativeStageIdentifiers = new ArrayList<>();
            for (int i = 0; i < jinyNativeIdentifiers.length(); i++) {
                nativeStageIdentifiers.add(NativeSearchNode.fromJson(jinyNativeIdentifiers.getJSONObject(i)));
            }
        }

        JSONObject pointerIdentifierJson;
        PointerIdentifier nativePointerIdentifier = null;
        if ((pointerIdentifierJson = jsonObject.optJSONObject("native_pointer_identifier")) != null) {
            nativePointerIdentifier = PointerIdentifier.fromJson(pointerIdentifierJson);
        }

        return new WebStage(
                stageId,
                stageName,
                stageIdentifiers,
                pointerIdentifier,
                sound,
                stageType,
                isSuccess,
                branchInfo,
                pointerAnimationInfo,
                replaceStage,
                frequencyPerFlow,
                localeIdentifiers,
                nativeStageIdentifiers,
                nativePointerIdentifier);
    }

    /**
     * The returned stage has id -1 and every other field at its default: type "NORMAL", frequency
     * -1 and null collections. `isUnassigned` recognizes it by that id.
     */
    public static WebStage createEmpty() {
        WebStage stage = new WebStage();
        stage.setStageId(-1);
        return stage;
    }

    /**
     * Unboxes the Integer id, so it requires a non-null stageId, as set by `fromJson` or
     * `createEmpty`.
     */
    public boolean isUnassigned() {
        return this.getStageId() == -1;
    }

    public boolean isBranch() {
        return "BRANCH".equals(this.stageType);
    }

    public boolean isError() {
        return "ERROR".equals(this.stageType);
    }

    /**
     * Object's clone copies fields, not the objects they refer to, so the copy shares its lists,
     * maps, pointer and replaceStage with this stage.
     */
    @Override
    protected WebStage clone() throws CloneNotSupportedException {
        return (WebStage) super.clone();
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

    public List<NativeSearchNode> getNativeStageIdentifiers() {
        return nativeStageIdentifiers;
    }

    public Map<String, List<String>> getLocaleIdentifiers() {
        return localeIdentifiers;
    }

    public Pointer getPointerIdentifier() {
        return pointerIdentifier;
    }

    public PointerIdentifier getNativePointerIdentifier() {
        return nativePointerIdentifier;
    }

    public String getSoundName() {
        return soundName;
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

    /**
     * Includes the nested replace stage through its own `toString`, so a chain of replacements
     * prints as nested text.
     */
    @Override
    public String toString() {
        return "JinyWebStage(stageId="
                + this.getStageId()
                + ", stageName="
                + this.getStageName()
                + ", stageIdentifiers="
                + this.getStageIdentifiers()
                + ", nativeStageIdentifier="
                + this.getNativeStageIdentifiers()
                + ", localeIdentifierMap="
                + this.getLocaleIdentifiers()
                + ", pointerIdentifier="
                + this.getPointerIdentifier()
                + ", nativePointerIdentifier="
                + this.getNativePointerIdentifier()
                + ", sound="
                + this.getSoundName()
                + ", stageType="
                + this.getStageType()
                + ", branchInfo="
                + this.getBranchInfo()
                + ", pointerAnimationInfo="
                + this.getPointerAnimation()
                + ", replaceStage="
                + this.getReplaceStage()
                + ", isSuccess="
                + this.isSuccess()
                + ", frequencyPerFlow="
                + this.getFrequencyPerFlow()
                + ")";
    }
}
