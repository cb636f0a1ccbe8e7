/*
 * Parses and holds one web page of a flow: its id, name, identifier strings, page type and ordered
 * list of WebStage objects. fromJson builds the stages first and then derives two summary flags
 * from them, so the flags reflect the stages at parse time and are not recomputed later. The copy
 * constructor keeps the same identifier list but gives the copy its own list of shallow stage
 * copies, so adding or removing stages in one page does not affect the other.
 */
package com.teldalor.android.data.models.flow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPage {
    Integer pageId;
    String pageName;
    List<String> pageIdentifiers;
    String pageType = "NORMAL";
    List<WebStage> stages;
    boolean shouldCheckPrevId;
    /**
     * True when any top-level stage has a type other than NORMAL; replacement stages are not
     * inspected.
     */
    boolean hasNonNormalStage;
    boolean hasSuccessStage;

    public WebPage() {
    }

    private WebPage(
            Integer pageId,
            String pageName,
            List<String> pageIdentifiers,
            String pageType,
            List<WebStage> stages,
            boolean shouldCheckPrevId,
            boolean hasNonNormalStage,
            boolean hasSuccessStage) {
        this.pageId = pageId;
        this.pageName = pageName;
        this.pageIdentifiers = pageIdentifiers;
        this.pageType = pageType;
        this.stages = stages;
        this.shouldCheckPrevId = shouldCheckPrevId;
        this.hasNonNormalStage = hasNonNormalStage;
        this.hasSuccessStage = hasSuccessStage;
    }

    /**
     * Called by the Flow copy constructor once for each web page.
     */
    public WebPage(WebPage webPage) {
        this.pageId = webPage.pageId;
        this.pageName = webPage.pageName;
        this.pageIdentifiers = webPage.pageIdentifiers;
        this.pageType = webPage.pageType;
        this.shouldCheckPrevId = webPage.shouldCheckPrevId;
        this.hasNonNormalStage = webPage.hasNonNormalStage;
        this.hasSuccessStage = webPage.hasSuccessStage;
        if (webPage.stages != null) {
            this.stages = new ArrayList<>();
            for (WebStage stage : webPage.stages) {
                // WebStage implements Cloneable, so super.clone inside copyStage does not throw
                // here; the catch only satisfies the checked exception.
                try {
                    this.stages.add(stage.copyStage());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static WebPage fromJson(JSONObject frameJson) throws JSONException {
        Integer id = frameJson.getInt("page_id");
        String name = frameJson.getString("page_name");
        String type = frameJson.optString("page_type", null);
        if (type == null) type = "NORMAL";
        // Unlike Flow's page lists, identifiers and stages are always non-null lists, empty when
        // their arrays are absent.
        ArrayList<String> frameIdentifiers = new ArrayList<>();
        JSONArray identifierJSON = frameJson.optJSONArray("page_identifiers");
        if (identifierJSON != null) {
            for (int j = 0; j < identifierJSON.length(); j++)
                frameIdentifiers.add(identifierJSON.getString(j));
        }

        ArrayList<WebStage> stages = new ArrayList<>();
        JSONArray achievementJSON = frameJson.optJSONArray("jiny_web_stages");
        if (achievementJSON != null) {
            for (int j = 0; j < achievementJSON.length(); j++)
                stages.add(WebStage.fromJson(achievementJSON.getJSONObject(j)));
        }

        boolean hasSuccessStage = false;
        boolean hasNonNormalStage = false;
        // Example: stage types NORMAL and BRANCH with no success flag give hasNonNormalStage true
        // and hasSuccessStage false.
        for (WebStage stage : stages) {
            if (stage.isSuccess())
                hasSuccessStage = true;
            if (!"NORMAL".equals(stage.getStageType()))
                hasNonNormalStage = true;
        }

        boolean shouldCheckPrevId = false;
        // A missing should_check_prev_id leaves the flag false.
        if (frameJson.has("should_check_prev_id"))
            shouldCheckPrevId = frameJson.getBoolean("should_check_prev_id");


        return new WebPage(id, name, frameIdentifiers, type, stages, shouldCheckPrevId, hasNonNormalStage, hasSuccessStage);
    }

    /**
     * -1 is the placeholder id; WebStage.createEmpty uses the same value for stages.
     */
    public boolean isPlaceholder() {
        return this.pageId == -1;
    }

    public Integer getPageId() {
        return pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public List<String> getPageIdentifiers() {
        return pageIdentifiers;
    }

    public String getPageType() {
        return pageType;
    }

    public List<WebStage> getStages() {
        return stages;
    }

    public boolean isCheckPrevIdRequired() {
        return shouldCheckPrevId;
    }

    public boolean isSuccessful() {
        return hasSuccessStage;
    }
}
