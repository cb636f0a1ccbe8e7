/*
 * Declares one callback that receives a single boolean visibility value.
 */
package com.teldalor.android;

public interface VisibilityListener {

    void onVisibilityChanged(boolean visible);

}
