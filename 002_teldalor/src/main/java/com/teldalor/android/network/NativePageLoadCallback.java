package com.teldalor.android.network;

import java.util.List;
import java.util.Map;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.guide.GuideState;

/**
 * Callback for the sound context fetch of a native page guide.
 * On success, shows the sound panel and tracks its progress with a {@link NativePageProgressListener}.
 * On error, marks the page's action counter with {@code 1}.
 */
final class NativePageLoadCallback implements ApiBase.ConfigCallback {

    /**
     * Read by NativePageProgressListener, which forwards progress to this external callback.
     */
    final ApiBase.ProgressCallback progressCallback;
    final String locale;
    final String key;


    /**
     * Creates a new load callback for a specific native page locale.
     *
     * @param progressCallback optional external progress listener
     * @param locale           device locale key
     * @param key              action counter key uniquely identifying this page
     */
    NativePageLoadCallback( ApiBase.ProgressCallback progressCallback, String locale, String key) {
        this.progressCallback = progressCallback;
        this.locale = locale;
        this.key = key;
    }

    /**
     * Called when the sound context has been fetched. Shows the sound panel with the
     * models, wrapping the external progress callback in a {@link NativePageProgressListener}.
     *
     * @param models map of sound model translations per locale
     */
    @Override
    public void onSoundsLoaded(Map<String, List<Translation>> models) {
        // 50 marks the fetch as finished; the listener reports the panel's progress from 50
        // upwards.
        if (progressCallback != null)
            progressCallback.onProgress(50);

        // Stealth is passed as false; loadNativePage only fetches when stealth is off.
        ConfigLoader.showSoundPanel(locale, key, 2, models, false, new NativePageProgressListener(this));

    }

    /**
     * Called when the sound context fetch fails.
     *
     * @param statusCode the error status
     */
    @Override
    public void onError(int statusCode) {
        JinyLogger.logDebug("Sound Context Error : status : " + statusCode);
        // Later loads of this page return false while the counter stays 1; the progress callback
        // gets no report.
        GuideState.actionCounters.put(key, 1);
    }
}
