/*
 * Single shared holder of the ExecutorService that runs HttpTasks. Each getInstance call installs
 * a new single-thread executor, with default or priority threads, and shuts the previous one down.
 * Shutdown lets tasks already queued finish but refuses new ones. Tasks submitted between two
 * getInstance calls run one at a time, in order.
 */
package com.teldalor.android.network;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestExecutor {

    private ExecutorService executor;

    private ThreadFactory defaultFactory = new DefaultThreadFactory();

    private ThreadFactory priorityFactory = new PriorityThreadFactory();

    private static RequestExecutor instance;

    private RequestExecutor() {
    }

    public static RequestExecutor getDefault() {
       return getInstance(false);
    }

    /**
     * urgent selects the priority factory. Either way the executor is replaced, so work queued
     * earlier stays on the old thread.
     */
    public static synchronized RequestExecutor getInstance(boolean urgent){
        if (instance == null) {
            instance = new RequestExecutor();
        }
        if (!urgent)
            instance.setExecutor(Executors.newSingleThreadExecutor(instance.defaultFactory));
        else
            instance.setExecutor(Executors.newSingleThreadExecutor(instance.priorityFactory));

        return instance;
    }

    private static class DefaultThreadFactory implements ThreadFactory {

        private int counter = 0;

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named Jiny0, Jiny1 and so on.
            return new Thread(runnable, "Jiny" + counter++);
        }
    }

    private void setExecutor(ExecutorService executor) {
        if (this.executor == executor) {
            return;
        }
        // The swap holds the class lock that execute also takes, so no task is submitted to an
        // executor in the middle of being replaced.
        synchronized (RequestExecutor.class) {
            if (this.executor != null) {
                this.executor.shutdown();
            }
            this.executor = executor;
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private int counter = 0;

        @Override
        public Thread newThread(final Runnable runnable) {
            Runnable wrapperRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Raises the thread's priority before the task runs; if that fails, the
                        // task still runs.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    } catch (Throwable ignored) {
                    }

                    runnable.run();
                }
            };

            return new Thread(wrapperRunnable, "Jiny-Priority" + counter++);
        }
    }


    /**
     * Holds both the instance lock and the class lock; the class lock orders this call against
     * setExecutor.
     */
    public synchronized void execute(Runnable runnable) {
        synchronized (RequestExecutor.class) {
            if (runnable == null) {
                throw new IllegalArgumentException("Runnable to execute cannot be null");
            }

            executor.execute(runnable);
        }
    }
}
