/*
 * Callback interface for a single no-argument refresh notification.
 */
package com.teldalor.android;

public interface RefreshListener {
    void onRefresh();
}
