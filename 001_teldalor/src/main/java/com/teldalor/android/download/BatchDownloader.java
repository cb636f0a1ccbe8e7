/*
 * Downloads a batch of files over HTTP and writes each response body to disk, reporting batch
 * progress to one ProgressCallback. download counts a request into the running batch and queues it
 * on TaskExecutor. Each response arrives in a FileSaveCallback, which updates the success or
 * failure count and then calls updateProgress. All counters are shared across threads under one
 * lock. When every queued request has answered, updateProgress reports onFinished with the failure
 * count and zeroes the counters for the next batch.
 */
package com.teldalor.android.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.teldalor.android.JinyLogger;

/**
 * Helper class to handle downloads as batch by keeping track of list of received responses across
 * all downloads queued under a batch.
 * <p>
 * Downloads are executed on SingleThread manner.
 */
class BatchDownloader {

    /**
     * Guards total, failed and succeeded, which download changes on the calling thread and the
     * callbacks change on the executor thread; Java monitors are reentrant, so updateProgress can
     * take it again while a callback already holds it.
     */
    private final Object lock = new Object();

    private Callbacks.ProgressCallback listener = null;

    private int total;
    private int failed;
    private int succeeded;

    private boolean reportProgress;

    BatchDownloader(Callbacks.ProgressCallback listener, boolean reportProgress) {
        this.listener = listener;
        this.reportProgress = reportProgress;
    }

    /**
     * Counts the download into the batch before submitting it, and passes isBackground to the
     * executor as its priority flag.
     */
    void download(String languageId, String fileName, String url, boolean isBackground) {
        synchronized (lock) {
            ++total;
        }
        new Http.Request("GET")
                .setPath(url)
                .execute(TaskExecutor.getInstance(isBackground), new FileSaveCallback(languageId, fileName));
    }

    /**
     * Each queued download gets its own callback, which holds its target directory and file name.
     */
    private class FileSaveCallback implements Http.ResponseCallback {

        private final String dir;
        private final String fileName;

        private FileSaveCallback(String languageId, String fileName) {
            dir = languageId;
            this.fileName = fileName;
        }

        @Override
        public void onSuccess(Http.Request request, Http.HttpResponse response) {
            synchronized (lock) {
                ++succeeded;
                // The file is resolved with languageId as its parent directory.
                File mp3 = new File(dir, fileName);
                FileOutputStream fos = null;
                // FileNotFoundException is subtype of IOException.
                try {
                    mp3.createNewFile();
                    fos = new FileOutputStream(mp3);
                    fos.write(response.body);
                    fos.close();
                } catch (FileNotFoundException exp) {
                    JinyLogger.logError(exp.getMessage());
                } catch (IOException exp) {
                    JinyLogger.logError(exp.getMessage());
                } finally {
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException exp) {
                        JinyLogger.logError(exp.getMessage());
                    }
                }
                updateProgress();
            }
        }

        @Override
        public void onError(Http.Request request, Exception exp) {
            synchronized (lock) {
                // A failed response writes no file, but it still counts toward completion and
                // triggers a progress report.
                ++failed;
                updateProgress();
            }
        }
    }

    private void updateProgress() {
        synchronized (lock) {
            // Only successes raise the percentage: with 4 queued, 1 failed and 3 succeeded, the
            // last report is floor(100 * 3 / 4) = 75, followed by onFinished(1).
            int progress = total == 0 ? 100
                    : (int) Math.floor(100f * succeeded / total);

            if (listener != null && reportProgress) listener.onProgress(progress);

            // A batch ends as soon as the completed responses catch up with total; reset then
            // zeroes the counters, so downloads queued after that point start a new batch.
            if (failed + succeeded == total) {
                if (listener != null) listener.onFinished(failed);
                reset();
            }
        }
    }

    private void reset() {
        total = 0;
        failed = 0;
        succeeded = 0;
    }
}
