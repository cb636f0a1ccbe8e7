/*
 * Mutable pair of an enabled flag and an index, which start at false and 0 until their setters are
 * called.
 */
package com.teldalor.android.data.models.flow;

public class PageState {
    boolean enabled;
    int index;

    public boolean isEnabled() {
        return enabled;
    }

    public int getIndex() {
        return index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
