/*
 * Parses trigger settings from JSON: an optional native stage and web stage, plus two lists of
 * visibility groups, one of Identifier objects and one of plain strings. Every section is optional
 * at the top level, but a malformed nested entry throws JSONException out of fromJson and discards
 * the whole parse.
 */
package com.teldalor.android.data.models;

import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.Identifier;
import com.teldalor.android.data.models.nativemodels.Stage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerConfig {
    Stage nativeStage;
    WebStage webStage;
    /**
     * Each inner list is one group exactly as it appeared in the JSON, and the outer order matches
     * the array order.
     */
    List<List<Identifier>> nativeVisibility;
    List<List<String>> webVisibility;

    /**
     * Private, so instances come only from fromJson.
     */
    private TriggerConfig(Stage nativeStage, WebStage webStage,
                          List<List<Identifier>> nativeVisibility,
                          List<List<String>> webVisibility) {
        this.nativeStage = nativeStage;
        this.webStage = webStage;
        this.nativeVisibility = nativeVisibility;
        this.webVisibility = webVisibility;
    }

    public Stage getNativeStage() {
        return nativeStage;
    }

    public WebStage getWebStage() {
        return webStage;
    }

    public List<List<Identifier>> getNativeVisibility() {
        return nativeVisibility;
    }

    public List<List<String>> getWebVisibility() {
        return webVisibility;
    }

    public static TriggerConfig fromJson(JSONObject json) throws JSONException{
        JSONObject nativeStageJson = json.optJSONObject("jiny_native_trigger_stage");
        JSONObject webStageJson = json.optJSONObject("jiny_web_trigger_stage");

        // Each stage stays null when its key is missing, so the stage getters can return null.
        Stage nativeStage = null;
        WebStage webTriggerStage = null;
        if(nativeStageJson != null){
            nativeStage = Stage.parse(nativeStageJson);
        }
        if(webStageJson != null){
            webTriggerStage = WebStage.fromJson(webStageJson);
        }
        // The visibility lists are never null; a missing key leaves them empty.
        List<List<Identifier>> nativeVisibility = new ArrayList<>();
        JSONArray nativeVisibilityJson = json.optJSONArray("native_visibility_identifiers");
        if(nativeVisibilityJson != null){
            for(int i = 0; i < nativeVisibilityJson.length(); i++){
                // Each element must itself be an array. For example, an outer array holding one
                // array of two objects and one array of one object yields two groups of sizes 2
                // and 1.
                JSONArray item = nativeVisibilityJson.getJSONArray(i);
                List<Identifier> itemIdentifiers = new ArrayList<>();
                for(int j = 0; j < item.length(); j++){
                    JSONObject identifier = item.getJSONObject(j);
                    Identifier parsed = Identifier.parse(identifier);
                    itemIdentifiers.add(parsed);
                }
                nativeVisibility.add(itemIdentifiers);
            }
        }
        List<List<String>> webVisibility = new ArrayList<>();
        JSONArray nativeWebVisibilityJson = json.optJSONArray("web_visibility_identifiers");
        if(nativeWebVisibilityJson != null){
            for(int i = 0; i < nativeWebVisibilityJson.length(); i++){
                List<String> itemIdentifiers = new ArrayList<>();
                JSONArray item = nativeWebVisibilityJson.getJSONArray(i);
                for(int j = 0; j < item.length(); j++){
                    // On Android, getString coerces non-string items such as numbers to their text
                    // form instead of failing.
                    String identifier = item.getString(j);
                    itemIdentifiers.add(identifier);
                }
                webVisibility.add(itemIdentifiers);
            }
        }
        return new TriggerConfig(nativeStage, webTriggerStage, nativeVisibility, webVisibility);
    }

}
