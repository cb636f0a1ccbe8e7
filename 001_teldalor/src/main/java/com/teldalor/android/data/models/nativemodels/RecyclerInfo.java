/*
 * Holds recycler-list details in one of two forms: a parsed Identifier with a relative pointer
 * index, or a View with a page id and the same index. Each constructor fills only its own fields
 * and leaves the others null. parse builds the identifier form from JSON.
 */
package com.teldalor.android.data.models.nativemodels;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerInfo {
    Identifier identifier;
    Integer relativePointerIndex;
    private View view;
    private Integer pageId;

    public RecyclerInfo(View view, Integer pageId, Integer relativePointerIndex) {
        this.view = view;
        this.pageId = pageId;
        this.relativePointerIndex = relativePointerIndex;
    }

    public RecyclerInfo(Identifier identifier, Integer relativePointerIndex) {
        this.identifier = identifier;
        this.relativePointerIndex = relativePointerIndex;
    }

    public static RecyclerInfo parse(JSONObject jsonObject) throws JSONException {
        // optInt without a fallback yields 0 when relative_pointer_index is absent.
        Integer relativePointerIndex = jsonObject.optInt("relative_pointer_index");

        // getJSONObject throws JSONException when "identifier" is missing or is not an object.
        JSONObject JSONIdentifier = jsonObject.getJSONObject("identifier");
        Identifier identifier = null;
        if (JSONIdentifier != null) {
            identifier = Identifier.parse(JSONIdentifier);
        }
        return new RecyclerInfo(identifier, relativePointerIndex);
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public Integer getRelativePointerIndex() {
        return relativePointerIndex;
    }


    public View getView() {
        return view;
    }

    public Integer getPageId() {
        return pageId;
    }
}
