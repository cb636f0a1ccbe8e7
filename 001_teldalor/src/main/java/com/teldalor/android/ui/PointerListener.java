/*
 * Dismiss callback that also receives a selected Flow through onItemSelected.
 */
package com.teldalor.android.ui;

import com.teldalor.android.data.models.flow.Flow;

public interface PointerListener extends DismissListener {
    void onItemSelected(Flow flow);
}
