/*
 * Models one web page of a flow. It holds the page's identifying strings, per-locale identifiers,
 * native search node groups and ordered list of WebStages. `fromJson` parses these and derives two
 * summary flags from the stages: whether any stage is a success stage and whether any stage has a
 * type other than NORMAL. The copy constructor clones each stage but shares the identifier
 * collections. `findSuccessStage` returns the first success stage in list order.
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

import com.teldalor.android.data.models.nativemodels.NativeSearchNode;

public class WebPage {
    Integer pageId;
    String pageName;

    List<String> pageIdentifiers;
    /**
     * Each inner list is one group of search nodes, taken from one inner array of
     * "native_page_identifiers" in the same order.
     */
    List<List<NativeSearchNode>> nativeIdentifiers;
    Map<String, List<String>> localeIdentifiers;
    String pageType;
    List<WebStage> stages;

    boolean checkPrevId;
    boolean nonNormalStage;
    boolean successStage;

    /**
     * Constructor
     *
     * @param pageId the unique identifier of the WebPage
     * @param pageName the name of the WebPage
     * @param pageIdentifiers the strings which identify the WebPage
     * @param pageType the type of the WebPage
     * @param stages the list of WebStages
     * @param checkPrevId whether the previous page id should be checked
     * @param nonNormalStage tells whether any stage has a type other than NORMAL
     * @param success tells whether the page contains a success stage
     * @param localeIdentifiers the map of locale identifiers
     * @param nativeIdentifiers the list of native identifiers used to identify the page
     */
    private WebPage(
            Integer pageId,
            String pageName,
            List<String> pageIdentifiers,
            String pageType,
            List<WebStage> stages,
            boolean checkPrevId,
            boolean nonNormalStage,
            boolean success,
            Map<String, List<String>> localeIdentifiers,
            List<List<NativeSearchNode>> nativeIdentifiers) {
        this.pageId = pageId;
        this.pageName = pageName;
        this.pageIdentifiers = pageIdentifiers;
        this.pageType = pageType;
        this.stages = stages;
        this.checkPrevId = checkPrevId;
        this.nonNormalStage = nonNormalStage;
        this.successStage = success;
        this.localeIdentifiers = localeIdentifiers;
        this.nativeIdentifiers = nativeIdentifiers;
    }

    /**
     * The stages list is rebuilt from per-stage `clone()` results. Those are shallow Object
     * copies, so the stage lists, maps and pointers inside them remain shared with the source. A
     * null `stages` stays null.
     */
    public WebPage(WebPage page) {
        this.pageId = page.pageId;
        this.pageName = page.pageName;
        this.pageIdentifiers = page.pageIdentifiers;
        this.pageType = page.pageType;
        this.checkPrevId = page.checkPrevId;
        this.nonNormalStage = page.nonNormalStage;
        this.successStage = page.successStage;
        this.localeIdentifiers = page.localeIdentifiers;
        this.nativeIdentifiers = page.nativeIdentifiers;

        if (page.stages != null) {
            this.stages = new ArrayList<>();
            for (WebStage stage : page.stages) {
                // WebStage implements Cloneable, so this call is not expected to throw. If it did,
                // that stage would be left out of the copy.
                try {
                    this.stages.add(stage.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public WebPage() {}

    /**
     * "page_id" and "page_name" are required. Page identifiers and stages become empty lists when
     * absent, while locale and native identifiers become null.
     */
    public static WebPage fromJson(JSONObject jsonObject) throws JSONException {
        Integer pageId = jsonObject.getInt("page_id");
        String pageName = jsonObject.getString("page_name");
        String pageType;
        if ((pageType = jsonObject.optString("page_type", null)) == null) pageType = "NORMAL";

        JSONArray pageIdentifiersJson;
        ArrayList<String> pageIdentifiers = new ArrayList<>();
        if ((pageIdentifiersJson = jsonObject.optJSONArray("page_identifiers")) != null) {
            for (int i = 0; i < pageIdentifiersJson.length(); i++) {
                pageIdentifiers.add(pageIdentifiersJson.getString(i));
            }
        }

        JSONArray webStagesJson;
        ArrayList<WebStage> webStages = new ArrayList<>();
        if ((webStagesJson = jsonObject.optJSONArray("jiny_web_stages")) != null) {
            for (int i = 0; i < webStagesJson.length(); i++) {
                webStages.add(WebStage.fromJson(webStagesJson.getJSONObject(i)));
            }
        }

        // For example, stages typed NORMAL, BRANCH and NORMAL, with only the last marked success,
        // give nonNormalStage = true and success = true. With no stages, both stay false.
        boolean success = false;
        boolean nonNormalStage = false;
        for (WebStage webStage : webStages) {
            if (webStage.isSuccess()) success = true;

            if (!"NORMAL".equals(webStage.getStageType())) nonNormalStage = true;
        }

        boolean checkPrevId = false;
        if (jsonObject.has("should_check_prev_id")) {
            checkPrevId = jsonObject.getBoolean("should_check_prev_id");
        }

        JSONObject localeIdentifiersJson;
        Map<String, List<String>> localeIdentifiersWeb = null;
        if ((localeIdentifiersJson = jsonObject.optJSONObject("locale_identifiers")) != null) {
            localeIdentifiersWeb = new HashMap<>();
            for (Iterator<String> it = localeIdentifiersJson.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray identifiersArray = localeIdentifiersJson.getJSONArray(key);
                List<String> identifiers = new ArrayList<>();
                for (int i = 0; i < identifiersArray.length(); i++) {
                    identifiers.add(identifiersArray.getString(i));
                }
                localeIdentifiersWeb.put(key, identifiers);
            }
        }

        JSONArray jinyNativeIdentifiers;
        List<List<NativeSearchNode>> nativePageIdentifiers = null;
        if ((jinyNativeIdentifiers = jsonObject.optJSONArray("native_page_identifiers")) != null) {
            nativePageIdentifiers = new ArrayList<>();
            for (int i = 0; i < jinyNativeIdentifiers.length(); i++) {
                JSONArray nativePageIdentifiersArray = jinyNativeIdentifiers.getJSONArray(i);
                ArrayList<NativeSearchNode> searchNodes = new ArrayList<>();
                for (int j = 0; j < nativePageIdentifiersArray.length(); j++) {
                    searchNodes.add(NativeSearchNode.fromJson(nativePageIdentifiersArray.getJSONObject(j)));
                }
                nativePageIdentifiers.add(searchNodes);
            }
        }

        return new WebPage(
                pageId,
                pageName,
                pageIdentifiers,
                pageType,
                webStages,
                checkPrevId,
                nonNormalStage,
                success,
                localeIdentifiersWeb,
                nativePageIdentifiers);
    }

    /**
     * Checks whether the page has the id un-set
     *
     * @return true if page id is {@code -1} else false
     */
    public boolean isPageIdUnset() {
        return this.pageId == -1;
    }

    /**
     * Find and return success stage
     *
     * @return success stage | null
     */
    public WebStage findSuccessStage() {
        // Iterates `stages` directly, so it expects a non-null list. `fromJson` always provides
        // one, but the no-arg constructor leaves it null.
        for (WebStage stage : stages) {
            if (stage.isSuccess()) {
                return stage;
            }
        }

        return null;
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

    public List<List<NativeSearchNode>> getNativeIdentifiers() {
        return nativeIdentifiers;
    }

    public Map<String, List<String>> getLocaleIdentifiers() {
        return localeIdentifiers;
    }

    public String getPageType() {
        return pageType;
    }

    public List<WebStage> getStages() {
        return stages;
    }

    public boolean isCheckPrevId() {
        return checkPrevId;
    }

    public boolean isSuccessStage() {
        return successStage;
    }
}
