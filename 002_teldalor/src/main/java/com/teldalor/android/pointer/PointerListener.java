/*
 * Declares onAction, which both pointer listener interfaces extend.
 */
package com.teldalor.android.pointer;

public interface PointerListener {
    void onAction();
}
