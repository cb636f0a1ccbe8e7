package com.teldalor.android.network;

/**
 * Forwards the sound panel's progress back to the external callback
 * for native page guides, mapped into the range 50 to 100.
 */
class NativePageProgressListener implements ApiBase.ProgressCallback {

    final NativePageLoadCallback loadCallback;

    NativePageProgressListener(NativePageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onProgress(int percent) {
        // Maps panel progress into 50 to 100: 0 gives 50, 50 gives 75, 100 gives 100; integer
        // division drops odd halves.
        if (loadCallback.progressCallback != null)
            loadCallback.progressCallback.onProgress(50 + percent/2);
    }

    @Override
    public void onComplete(int downloadId) {
        // Only a downloadId of 0 reports 100; anything else reports nothing more.
        if (downloadId != 0 ||  loadCallback.progressCallback == null)
            return;
        loadCallback.progressCallback.onProgress(100);
    }
}
