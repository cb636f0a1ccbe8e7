/*
 * Carries recycler pointer data in two forms. One is built from JSON with a search node and a
 * relative pointer index; the other is built at runtime with a concrete view and position. Each
 * constructor leaves the other form's fields null, so getView and getPosition are null on parsed
 * instances and getIdentifier is null on runtime ones.
 */
package com.teldalor.android.data.models.nativemodels;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerInfo {
    NativeSearchNode identifier;
    Integer relativePointerIndex;
    private View view;
    private Integer position;

    public RecyclerInfo(View view, Integer position, Integer relativePointerIndex) {
        this.view = view;
        this.position = position;
        this.relativePointerIndex = relativePointerIndex;
    }

    public RecyclerInfo(NativeSearchNode identifier, Integer relativePointerIndex) {
        this.identifier = identifier;
        this.relativePointerIndex = relativePointerIndex;
    }

    /**
     * relative_pointer_index defaults to 0 when absent. identifier is read with getJSONObject, so
     * a missing identifier makes the parse throw JSONException.
     */
    public static RecyclerInfo fromJson(JSONObject jsonObject) throws JSONException {
        Integer relativePointerIndex = jsonObject.optInt("relative_pointer_index");
        JSONObject identifierObj;
        NativeSearchNode identifier = null;
        if((identifierObj = jsonObject.getJSONObject("identifier")) != null){
            identifier = NativeSearchNode.fromJson(identifierObj);
        }

        return new RecyclerInfo(identifier, relativePointerIndex);
    }

    public NativeSearchNode getIdentifier() {
        return identifier;
    }

    public Integer getRelativePointerIndex() {
        return relativePointerIndex;
    }

    public View getView() {
        return view;
    }

    public Integer getPosition() {
        return position;
    }
}
