/*
 * Adds an onSkip callback to DismissListener, so implementers receive both notices.
 */
package com.teldalor.android.ui;

public interface ExtendedDismissListener extends DismissListener {
    void onSkip();
}
