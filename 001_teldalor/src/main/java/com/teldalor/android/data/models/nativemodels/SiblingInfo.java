/*
 * Parses a sibling reference from JSON: an index plus an optional nested Identifier, which is
 * parsed recursively through Identifier.parse. Identifier relies on this index to decide whether
 * sibling matching applies.
 */
package com.teldalor.android.data.models.nativemodels;

import org.json.JSONException;
import org.json.JSONObject;

public class SiblingInfo {
    int index;
    Identifier identifier;

    private SiblingInfo(int index, Identifier identifier) {
        this.index = index;
        this.identifier = identifier;
    }

    public static SiblingInfo parse(JSONObject jsonObject) throws JSONException {
        // -1 marks "no index". Identifier.isSiblingOnly and hasChildAndSibling treat -1 as unset.
        int index = jsonObject.optInt("index", -1);
        JSONObject jsonIdentifier = jsonObject.optJSONObject("identifier");

        Identifier identifier = null;
        if (jsonIdentifier != null) {
            identifier = Identifier.parse(jsonIdentifier);
        }

        return new SiblingInfo(index, identifier);
    }

    public int getIndex() {
        return index;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

}
