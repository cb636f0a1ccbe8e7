/*
 * Tracks a batch of audio file downloads for one ProgressCallback. Each download call counts one
 * more file and queues a GET; each response or failure updates the shared counters under one lock
 * and reports progress. When successes plus failures reach the total, onComplete gets the failure
 * count and the counters start over.
 */
package com.teldalor.android.network;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Downloader {

    /**
     * Guards all three counters, since callbacks arrive on executor threads while download is
     * called from the caller's thread.
     */
    private final Object lock = new Object();

    private int totalCount;

    private int failedCount;

    private int completedCount;

    private ApiBase.ProgressCallback listener = null;

    Downloader(ApiBase.ProgressCallback listener) {
        this.listener = listener;
    }

    /**
     * The percentage counts only successes: 3 completed and 1 failed out of 4 give floor(75.0) =
     * 75, then onComplete(1). A zero total reports 100.
     */
    private void notifyProgress() {
        synchronized (lock) {
            final int percent = (totalCount == 0 ? 100 : (int) Math.floor(
                    100.0f * completedCount / totalCount
            ));
            if (listener != null) {
                listener.onProgress(percent);
            }
            // Fires once every queued download has succeeded or failed, then clears the total,
            // failure and completed counters.
            if (failedCount + completedCount == totalCount) {
                if (listener != null) {
                    listener.onComplete(failedCount);
                }
                reset();
            }
        }
    }

    private void reset() {
        totalCount = 0;
        failedCount = 0;
        completedCount = 0;
    }

    public void download(String rootPath, String fileName, String url, boolean maximizePanel) {
        synchronized (lock) {
            // The file is counted before its request is queued, ahead of any callback for it.
            totalCount++;
        }

        new HttpRequest("GET")
                .addHeaders(Jiny.getFetcher().getHeaders())
                .setUrl(url)
                .execute(
                        RequestExecutor.getInstance(maximizePanel),
                        new DownloadCallback(rootPath, fileName)
                );
    }

    private class DownloadCallback implements ResponseListener {
        private final String rootPath;

        private final String fileName;

        private DownloadCallback(String rootPath, String fileName) {
            this.rootPath = rootPath;
            this.fileName = fileName;
        }

        @Override
        public void onResponse(HttpRequest request, HttpResponse response) {
            synchronized (lock) {
                // Any delivered response counts as completed, whatever its status. It is counted
                // before the write, so a failed write still counts as a completion and is only
                // logged.
                completedCount++;
                File file = new File(rootPath, fileName);

                try {
                    // FileOutputStream truncates an existing file, so an old file with this name
                    // is replaced.
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(response.body);
                    } finally {
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    JinyLogger.logError(e.getMessage());
                } catch (IOException e) {
                    JinyLogger.logError(e.getMessage());
                }
                notifyProgress();
            }
        }

        @Override
        public void onFailure(HttpRequest request, Exception error) {
            synchronized (lock) {
                failedCount++;
                notifyProgress();
            }
        }
    }
}
