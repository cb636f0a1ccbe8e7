/*
 * Adds a stage-change callback carrying the current flow to onAction.
 */
package com.teldalor.android.pointer;

import com.teldalor.android.data.models.onboarding.Flow;

public interface PointerDataListener extends PointerListener {
    void onStepChanged(Flow currentStage);
}
