/*
 * Declares a single callback, onTriggerClick, taking no arguments and returning nothing.
 */
package com.teldalor.android.ui.discovery;

public interface DiscoveryCallback {

    void onTriggerClick();
}
