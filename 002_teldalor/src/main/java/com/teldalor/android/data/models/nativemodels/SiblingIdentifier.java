/*
 * Describes a sibling view to locate by index and an optional nested search node, parsed the same
 * way as ChildIdentifier. The constructor is private, so fromJson is the only way to build one.
 */
package com.teldalor.android.data.models.nativemodels;

import org.json.JSONException;
import org.json.JSONObject;

public class SiblingIdentifier {
    int index;
    NativeSearchNode identifier;

    private SiblingIdentifier(int index, NativeSearchNode identifier) {
        this.index = index;
        this.identifier = identifier;
    }

    public static SiblingIdentifier fromJson(JSONObject jsonObject) throws JSONException {
        // A missing index gives -1, and a missing identifier object gives a null node.
        int index = jsonObject.optInt("index", -1);
        JSONObject identifierObj;
        NativeSearchNode identifier = null;
        if((identifierObj = jsonObject.optJSONObject("identifier")) != null){
            identifier = NativeSearchNode.fromJson(identifierObj);
        }
        return new SiblingIdentifier(index, identifier);
    }

    public int getIndex() {
        return index;
    }

    public NativeSearchNode getIdentifier() {
        return identifier;
    }
}
