/*
 * Models a page parsed from JSON: its id, name, type, groups of identifiers and stages. parse
 * reads the identifier groups and the stages, then scans the stages once to derive two flags,
 * which are never recomputed afterwards. The copy constructor duplicates the stage list element by
 * element through Stage.copy, while clone copies every field reference unchanged.
 */
package com.teldalor.android.data.models.nativemodels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Cloneable {

    Integer pageId;
    String pageName;
    /**
     * Defaults to NORMAL, so pages built with the no-arg constructor also have a type.
     */
    String type = "NORMAL";
    /**
     * The outer list has one entry per inner JSON array of page_identifiers; each inner list keeps
     * that array's Identifiers in their JSON order.
     */
    List<List<Identifier>> identifiers;
    List<Stage> stages;
    boolean shouldCheckPrevId;
    /**
     * Set by parse when any stage reports isSuccess; hasNonNormalStage is likewise set when any
     * stage type differs from NORMAL.
     */
    boolean hasSuccessStage;
    boolean hasNonNormalStage;

    public Page() {}

    /**
     * The identifiers list is shared with the source page, but the stage list is new. Each Stage
     * in it is a shallow copy, so the stages' own lists and nested objects are still shared. A
     * stage whose copy throws is logged and left out of the new list.
     */
    public Page(Page page) {
        this.pageId = page.pageId;
        this.pageName = page.pageName;
        this.identifiers = page.identifiers;
        this.type = page.type;
        this.hasNonNormalStage = page.hasNonNormalStage;
        this.shouldCheckPrevId = page.shouldCheckPrevId;
        this.hasSuccessStage = page.hasSuccessStage;

        this.stages = new ArrayList<>();
        if (page.stages != null) {
            this.stages = new ArrayList<>();
            for (Stage stage: page.stages) {
                try {
                    this.stages.add(stage.copy());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private Page(Integer pageId, String pageName, List<List<Identifier>> identifiers, String type, List<Stage> stages, boolean shouldCheckPrevId, boolean hasNonNormalStage, boolean hasSuccessStage) {
        this.pageId = pageId;
        this.pageName = pageName;
        this.identifiers = identifiers;
        this.type = type;
        this.stages = stages;
        this.shouldCheckPrevId = shouldCheckPrevId;
        this.hasNonNormalStage = hasNonNormalStage;
        this.hasSuccessStage = hasSuccessStage;
    }

    public static Page parse(JSONObject jsonObject) throws JSONException {
        // page_id and page_name are required and throw JSONException when missing; every other key
        // is optional.
        int pageId = jsonObject.getInt("page_id");
        String pageName = jsonObject.getString("page_name");

        // With a null fallback, a missing page_type yields null, which the next step replaces with
        // NORMAL.
        String type = jsonObject.optString("page_type", null);
        if (type == null) {
            type = "NORMAL";
        }

        List<List<Identifier>> identifiers = new ArrayList<>();
        JSONArray JSONpageIdentifiers = jsonObject.optJSONArray("page_identifiers");
        if (JSONpageIdentifiers != null) {
            for (int i = 0; i < JSONpageIdentifiers.length(); i++) {
                JSONArray JSONpageIdentifier = JSONpageIdentifiers.getJSONArray(i);
                List<Identifier> pageIdentifier = new ArrayList<>();
                for (int j = 0; j < JSONpageIdentifier.length(); j++) {
                    JSONObject JSONidentifiers = JSONpageIdentifier.getJSONObject(j);
                    pageIdentifier.add(Identifier.parse(JSONidentifiers));
                }
                identifiers.add(pageIdentifier);
            }
        }

        List<Stage> stages = new ArrayList<>();
        JSONArray jsonStages = jsonObject.optJSONArray("jiny_native_stages");
        if (jsonStages != null) {
            for (int j = 0; j < jsonStages.length(); j++) {
                JSONObject jsonStage = jsonStages.getJSONObject(j);
                stages.add(Stage.parse(jsonStage));
            }
        }

        boolean hasSuccessStage = false;
        boolean hasNonNormalStage = false;
        // Example: a NORMAL stage plus a BRANCH stage with is_success true gives hasSuccessStage
        // true and hasNonNormalStage true.
        for (Stage stage: stages) {
            if (stage.isSuccess()) hasSuccessStage = true;
            if (!"NORMAL".equals(stage.getStageType())) hasNonNormalStage = true;
        }

        boolean shouldCheckPrevID = false;
        // Defaults to false when absent; getBoolean throws if the value is present but not
        // readable as a boolean.
        if (jsonObject.has("should_check_prev_id")) {
            shouldCheckPrevID = jsonObject.getBoolean("should_check_prev_id");
        }

        return new Page(pageId, pageName, identifiers, type, stages, shouldCheckPrevID, hasNonNormalStage, hasSuccessStage);
    }


    public boolean hasMultipleIdentifierGroups() {
        // True for two or more groups; false for a null list or for zero or one group.
        return identifiers != null && identifiers.size() > 1;
    }

    /**
     * -1 marks a page without an assigned id. The check unboxes pageId, so it needs a non-null id,
     * which parse always provides.
     */
    public boolean isNew() {
        return pageId == -1;
    }

    public Integer getPageId() {
        return pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public List<List<Identifier>> getIdentifiers() { return identifiers; }

    public List<Stage> getStages() {
        return stages;
    }

    public boolean isShouldCheckPrevId() {
        return shouldCheckPrevId;
    }

    public boolean isHasSuccessStage() {
        return hasSuccessStage;
    }
}
