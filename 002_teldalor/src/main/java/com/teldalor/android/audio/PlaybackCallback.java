/*
 * Declares one no-argument callback, onFinished, that implementers receive.
 */
package com.teldalor.android.audio;

public interface PlaybackCallback {
    void onFinished();
}
