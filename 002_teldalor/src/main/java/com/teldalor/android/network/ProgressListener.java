/*
 * Gets bytes read, expected total and truncated percent for each response.
 */
package com.teldalor.android.network;

public interface ProgressListener {

    void onProgress(HttpRequest request, int soFar, int total, int progress);
}
