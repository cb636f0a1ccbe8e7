package com.teldalor.android.pointer;

/**
 * Adds a dismissal callback on top of onAction.
 */
public interface PointerDismissListener extends PointerListener {
    void onDismiss();
}
