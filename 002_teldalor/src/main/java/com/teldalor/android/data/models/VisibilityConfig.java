/*
 * Parses visibility rules: optional native and web trigger stages, plus two lists of identifier
 * groups, one holding NativeSearchNode groups and one holding string groups. A stage is null when
 * its key is absent, while both identifier lists are always non-null and stay empty when their key
 * is missing.
 */
package com.teldalor.android.data.models;

import java.util.ArrayList;
import java.util.List;

import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.onboarding.WebStage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisibilityConfig {
    NativeStage nativeStage;
    WebStage webStage;
    /**
     * Package-private fields, so classes in this package can access them directly.
     */
    List<List<NativeSearchNode>> nativeVisibilityIdentifiers;
    List<List<String>> webVisibilityIdentifiers;

    private VisibilityConfig(NativeStage nativeStage, WebStage webStage, List<List<NativeSearchNode>> nativeVisibilityIdentifiers, List<List<String>> webVisibilityIdentifiers) {
        this.nativeStage = nativeStage;
        this.webStage = webStage;
        this.nativeVisibilityIdentifiers = nativeVisibilityIdentifiers;
        this.webVisibilityIdentifiers = webVisibilityIdentifiers;
    }

    public static VisibilityConfig fromJson(JSONObject object) throws JSONException {
        JSONObject nativeJson = object.optJSONObject("jiny_native_trigger_stage");
        JSONObject webJson = object.optJSONObject("jiny_web_trigger_stage");
        NativeStage nativeStage = null;
        if (nativeJson != null) {
            nativeStage = NativeStage.fromJson(nativeJson);
        }
        WebStage webStage = null;
        if (webJson != null) {
            webStage = WebStage.fromJson(webJson);
        }
        JSONArray nativeVisibilityIdentifiersJson = object.optJSONArray("native_visibility_identifiers");
        List<List<NativeSearchNode>> nativeVisibilityIdentifiers = new ArrayList<>();
        // Declared here but assigned only after the native loop, before the web array is read.
        List<List<String>> webVisibilityIdentifiers;
        if (nativeVisibilityIdentifiersJson != null) {
            // Each element must be an array of objects, or JSONException ends the parse. Example:
            // [[{..},{..}],[{..}]] gives two groups of sizes 2 and 1, in source order.
            for (int i = 0; i < nativeVisibilityIdentifiersJson.length(); i++) {
                JSONArray arrayJson = nativeVisibilityIdentifiersJson.getJSONArray(i);
                List<NativeSearchNode> searchNodes = new ArrayList<>();
                for (int j = 0; j < arrayJson.length(); j++) {
                    NativeSearchNode node = NativeSearchNode.fromJson(arrayJson.getJSONObject(j));
                    searchNodes.add(node);
                }
                nativeVisibilityIdentifiers.add(searchNodes);
            }
        }
        // Created before its key is looked up, so the field is non-null even when
        // "web_visibility_identifiers" is missing.
        webVisibilityIdentifiers = new ArrayList<>();
        JSONArray webVisibilityIdentifiersJson = object.optJSONArray("web_visibility_identifiers");
        if (webVisibilityIdentifiersJson != null) {
            // Each element must be an array, or getJSONArray throws JSONException; group order and
            // the order within each group follow the JSON.
            for (int i = 0; i < webVisibilityIdentifiersJson.length(); i++) {
                List<String> list = new ArrayList<>();
                JSONArray array = webVisibilityIdentifiersJson.getJSONArray(i);
                for (int j = 0; j < array.length(); j++) {
                    list.add(array.getString(j));
                }
                webVisibilityIdentifiers.add(list);
            }
        }
        return new VisibilityConfig(nativeStage, webStage, nativeVisibilityIdentifiers, webVisibilityIdentifiers);
    }

    public NativeStage getNativeStage() {
        return nativeStage;
    }

    public WebStage getWebStage() {
        return webStage;
    }

    public List<List<NativeSearchNode>> getNativeVisibilityIdentifiers() {
        return nativeVisibilityIdentifiers;
    }

    public List<List<String>> getWebVisibilityIdentifiers() {
        return webVisibilityIdentifiers;
    }
}
