package com.teldalor.android.pointer;

/**
 * Adds the flow-end callback (detection handed back) on top of onAction.
 */
public interface PointerDismissListener extends PointerListener {
    void onDetectionReset();
}
