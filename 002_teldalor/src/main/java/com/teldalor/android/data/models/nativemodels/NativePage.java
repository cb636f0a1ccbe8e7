/*
 * Models a page parsed from JSON: an id and name, groups of search nodes that identify the page, a
 * type, and an ordered list of stages. fromJson parses the nested groups and stages through
 * NativeSearchNode.fromJson and NativeStage.fromJson. It then derives two flags from the stages:
 * whether any stage is marked success, and whether any stage type is other than NORMAL. The copy
 * constructor shares the identifier groups but gives the copy its own list of cloned stages.
 */
package com.teldalor.android.data.models.nativemodels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePage implements Cloneable {
    Integer id;
    String name;
    /**
     * The outer list has one entry per element of page_identifiers, and each inner list holds that
     * element's search nodes in JSON order.
     */
    List<List<NativeSearchNode>> identifierGroups;
    String type = "NORMAL";
    List<NativeStage> stages;
    boolean shouldCheckPrevId;
    /**
     * This flag and successFound are computed once in fromJson from the parsed stages and are not
     * recomputed if the stage list changes later.
     */
    boolean hasNonNormalStage;
    boolean successFound;

    public NativePage() {

    }

    private NativePage(Integer pageId,
                       String pageName,
                       List<List<NativeSearchNode>> identifierGroups,
                       String pageType,
                       List<NativeStage> jinyNativeStages,
                       boolean shouldCheckPrevId,
                       boolean hasNonNormalStage,
                       boolean successFound) {

        this.id = pageId;
        this.name = pageName;
        this.identifierGroups = identifierGroups;
        this.type = pageType;
        this.stages = jinyNativeStages;
        this.shouldCheckPrevId = shouldCheckPrevId;
        this.hasNonNormalStage = hasNonNormalStage;
        this.successFound = successFound;
    }

    /**
     * Copies the scalar fields and the identifierGroups reference directly. Each stage is cloned
     * with NativeStage.clone, a shallow Object.clone, so objects nested inside stages stay shared
     * between the pages. A stage whose clone throws is printed and left out of the copy.
     */
    public NativePage(NativePage jinyNativePage) {
        this.id = jinyNativePage.id;
        this.name = jinyNativePage.name;
        this.identifierGroups = jinyNativePage.identifierGroups;
        this.type = jinyNativePage.type;
        this.hasNonNormalStage = jinyNativePage.hasNonNormalStage;
        this.successFound = jinyNativePage.successFound;
        this.shouldCheckPrevId = jinyNativePage.shouldCheckPrevId;
        this.stages = new ArrayList<>();
        if(jinyNativePage.stages != null) {
            this.stages = new ArrayList<>();
            for (NativeStage stage : jinyNativePage.stages) {
                try {
                    this.stages.add(stage.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * page_id and page_name are required and throw JSONException when absent. page_identifiers and
     * jiny_native_stages are optional and yield empty lists, never null.
     */
    public static NativePage fromJson(JSONObject jsonObject) throws JSONException {
        int pageId = jsonObject.getInt("page_id");
        String pageName = jsonObject.getString("page_name");
        // The null fallback lets a missing page_type be detected and replaced by NORMAL.
        String pageType = jsonObject.optString("page_type", null);
        if(pageType == null){
            pageType = "NORMAL";
        }
        List<List<NativeSearchNode>> identifierGroups = new ArrayList<>();
        JSONArray pageIdentifiersArray;
        if((pageIdentifiersArray = jsonObject.optJSONArray("page_identifiers")) != null){
            for(int i=0; i< pageIdentifiersArray.length(); i++){
                JSONArray pageIdentifiersGroup = pageIdentifiersArray.getJSONArray(i);
                List<NativeSearchNode> identifiers = new ArrayList<>();
                for(int j=0; j< pageIdentifiersGroup.length(); j++){
                    JSONObject identifierObj = pageIdentifiersGroup.getJSONObject(j);
                    identifiers.add(NativeSearchNode.fromJson(identifierObj));
                }
                identifierGroups.add(identifiers);
            }
        }

        List<NativeStage> jinyNativeStages = new ArrayList<>();
        JSONArray jinyNativeStagesArray;
        if((jinyNativeStagesArray = jsonObject.optJSONArray("jiny_native_stages")) != null){
            for(int i=0; i< jinyNativeStagesArray.length(); i++){
                JSONObject jinyNativeStageObj = jinyNativeStagesArray.getJSONObject(i);
                jinyNativeStages.add(NativeStage.fromJson(jinyNativeStageObj));
            }
        }
        // Example: stages typed NORMAL and BRANCH, with the second marked is_success, give
        // successFound true and hasNonNormalStage true. An empty stage list leaves both flags
        // false.
        boolean successFound = false;
        boolean hasNonNormalStage = false;
        for(NativeStage st: jinyNativeStages) {
            if (st.isSuccess()) {
                successFound = true;
            }
            if (!"NORMAL".equals(st.getType())) {
                hasNonNormalStage = true;
            }
        }
        // The has check guards getBoolean, which throws on a missing key. A present value that is
        // neither a boolean nor "true" or "false" text still throws.
        boolean shouldCheckPrevId = false;
        if(jsonObject.has("should_check_prev_id")){
            shouldCheckPrevId = jsonObject.getBoolean("should_check_prev_id");
        }
        return new NativePage(pageId,
                pageName,
                identifierGroups,
                pageType,
                jinyNativeStages,
                shouldCheckPrevId,
                hasNonNormalStage,
                successFound);
    }

    /**
     * Object.clone gives a shallow copy that shares both lists with this page. The copy
     * constructor is the way to get separate stage objects.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * True only with two or more groups; a null list or a single group gives false.
     */
    public boolean hasMultipleIdentifierGroups(){
        return identifierGroups != null && identifierGroups.size() > 1;
    }

    /**
     * A page id of -1 marks an invalid page.
     */
    public boolean isInvalidId() {
        return this.id == -1;
    }

    /**
     * Returns the first stage in list order that is marked success, or null if there is none. The
     * stored successFound flag answers the same question without scanning.
     */
    public NativeStage findSuccessStage(){
        for(NativeStage jst: stages){
            if(jst.isSuccess()){
                return jst;
            }
        }
        return null;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<List<NativeSearchNode>> getIdentifierGroups() {
        return identifierGroups;
    }

    public String getType() {
        return type;
    }

    public List<NativeStage> getStages() {
        return stages;
    }

    public boolean isShouldCheckPrevId() {
        return shouldCheckPrevId;
    }

    public boolean hasSuccessStage() {
        return successFound;
    }
}
