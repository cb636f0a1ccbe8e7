/*
 * Mutable holder pairing a view with an index and an offset. All three start null and are set one
 * at a time through the setters, so the getters may return null until then.
 */
package com.teldalor.android.data.models.nativemodels;

import android.view.View;

public class ViewInfo {
    private Integer index;
    private View view;
    private Integer offset;

    public Integer getIndex() {
        return index;
    }

    public View getView() {
        return view;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
