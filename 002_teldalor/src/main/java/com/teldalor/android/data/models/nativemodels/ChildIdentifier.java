/*
 * Describes a child view to locate through an index and an optional nested search node. The
 * constructor is private, so fromJson, which hands the node to NativeSearchNode.fromJson, is the
 * only way to build one.
 */
package com.teldalor.android.data.models.nativemodels;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildIdentifier {
    int index;//index of view
    NativeSearchNode identifier;//search node
    private ChildIdentifier(int index, NativeSearchNode identifier) {
        this.index = index;
        this.identifier = identifier;
    }

    public static ChildIdentifier fromJson(JSONObject jsonObject) throws JSONException {
        // A missing index becomes -1, and a missing identifier object leaves the node null.
        int index = jsonObject.optInt("index", -1);
        JSONObject identifierObj;
        NativeSearchNode identifier = null;
        if((identifierObj = jsonObject.optJSONObject("identifier")) != null){
            identifier = NativeSearchNode.fromJson(identifierObj);
        }
        return new ChildIdentifier(index, identifier);
    }

    public int getIndex() {
        return index;
    }

    public NativeSearchNode getIdentifier() {
        return identifier;
    }
}
