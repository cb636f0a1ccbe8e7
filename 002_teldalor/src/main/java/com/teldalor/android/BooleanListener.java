/*
 * Callback interface that hands back a single boolean result.
 */
package com.teldalor.android;

public interface BooleanListener {
    void onResult(boolean result);

}
