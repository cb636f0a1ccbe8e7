/*
 * Called on the executor thread: every HTTP status reaches onResponse, I/O errors reach onFailure.
 */
package com.teldalor.android.network;

public interface ResponseListener {

    void onResponse(HttpRequest request, HttpResponse response);

    void onFailure(HttpRequest request, Exception error);
}
