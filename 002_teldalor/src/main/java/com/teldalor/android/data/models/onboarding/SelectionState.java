/*
 * Mutable pair of an enabled flag and an index, starting at false and 0 until the setters are
 * called.
 */
package com.teldalor.android.data.models.onboarding;

public class SelectionState {
    boolean enabled;
    int index;

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getIndex() {
        return this.index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
