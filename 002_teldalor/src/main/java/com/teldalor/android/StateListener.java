/*
 * Declares one callback that receives a boolean named isOverlayVisible.
 */
package com.teldalor.android;

public interface StateListener {
    void onStateChanged(boolean isOverlayVisible);
}
