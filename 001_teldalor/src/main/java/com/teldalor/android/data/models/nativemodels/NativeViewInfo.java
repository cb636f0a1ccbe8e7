/*
 * Mutable holder pairing a view with its id and position. There is no constructor that takes
 * values, so all three fields stay null until their setters run.
 */
package com.teldalor.android.data.models.nativemodels;

import android.view.View;

public class NativeViewInfo {

    private Integer viewId;
    private View view;
    private Integer position;

    public Integer getViewId() {
        return viewId;
    }

    public View getView() {
        return view;
    }

    public Integer getPosition() {
        return position;
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}
