package com.teldalor.android.download;

/**
 * Callbacks of the download helpers.
 */
public class Callbacks {

    /**
     * Progress of a batch of downloads.
     */
    public interface ProgressCallback {

        /**
         * Percentage (0 to 100) of the batch that has downloaded successfully so far.
         */
        void onProgress(int progress);

        /**
         * Called once every queued download has answered, with the number that failed.
         */
        void onFinished(int failed);
    }
}
