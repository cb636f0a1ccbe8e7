/*
 * Receives the result of the page fetch that triggerNativePage starts when batch loading is off.
 * On success it reports 50 percent and passes the fetched page map to PageLoader.load for the same
 * locale and key, forwarding later progress to the caller's listener. On failure it logs the
 * status and sets the key to state 1 in PlaybackSession.triggerStates, so later triggerNativePage
 * calls for that key return false.
 */
package com.teldalor.android.trigger;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.page.Page;
import com.teldalor.android.session.PlaybackSession;

import java.util.List;
import java.util.Map;

final class NativePageCallback implements DownloadListeners.PageLoadListener {

    final DownloadListeners.ProgressListener progressListener;
    final String locale;
    final String key;

    NativePageCallback(DownloadListeners.ProgressListener progressListener, String locale, String key) {
        this.progressListener = progressListener;
        this.locale = locale;
        this.key = key;
    }

    @Override
    public void onPagesLoaded(Map<String, List<Page>> cachedPageMap) {
        if (progressListener != null) progressListener.onProgress(50);
        PageLoader.load(locale, key, 2, cachedPageMap, false, new DownloadListeners.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (progressListener != null) progressListener.onProgress(progress);
            }
        });
    }

    @Override
    public void onLoadError(int status) {
        JinyLogger.logDebug("Sound Context Error : status : " + status);
        PlaybackSession.triggerStates.put(key, 1);
    }
}
