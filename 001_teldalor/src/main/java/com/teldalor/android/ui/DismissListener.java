/*
 * Callback interface with one no-argument method, onDismiss, for dismissal notices.
 */
package com.teldalor.android.ui;

public interface DismissListener {
    void onDismiss();
}
