/*
 * Holds one shared TaskExecutor whose single worker thread runs submitted tasks in order.
 * getInstance chooses between two thread factories: plain "Worker" threads, or "Worker-Priority"
 * threads that raise their Android thread priority before running. Each getInstance call installs
 * a fresh single-thread executor and shuts down the previous one, so tasks queued earlier finish
 * on the old thread while later ones go to the new one.
 */
package com.teldalor.android.download;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * To execute runnable task on background thread.
 */
public class TaskExecutor {

    private ExecutorService executor;

    private ThreadFactory defaultFactory = new DefaultThreadFactory();
    private ThreadFactory priorityFactory = new PriorityThreadFactory();

    /**
     * Created lazily by getInstance and never replaced; only its executor changes.
     */
    private static TaskExecutor instance = null;

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return getInstance(false);
    }

    /**
     * Synchronized so that creating the singleton and swapping its executor happen for one caller
     * at a time. The flag applies to the whole instance, not only to the caller's tasks.
     */
    public static synchronized TaskExecutor getInstance(boolean withPriority) {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        if (withPriority) {
            instance.setExecutor(Executors.newSingleThreadExecutor(instance.priorityFactory));
        } else {
            instance.setExecutor(Executors.newSingleThreadExecutor(instance.defaultFactory));
        }

        return instance;
    }

    /**
     * A service freshly made by getInstance never equals the current one, so the current executor
     * is shut down. It still runs its queued tasks but accepts no new ones.
     */
    private void setExecutor(ExecutorService service) {
        if (executor == service) return;
        if (executor != null) executor.shutdown();
        executor = service;
    }

    /**
     * Execute a task on another thread, which means that the command is executed after the current
     * command terminates.
     *
     * @param command {@link Runnable} to execute
     */
    public synchronized void execute(final Runnable command) {
        // Locks both the instance and the class; a null command fails with
        // IllegalArgumentException before it reaches the executor.
        synchronized (TaskExecutor.class) {
            if (command == null) throw new IllegalArgumentException("Runnable to execute cannot be null");
            executor.execute(command);
        }
    }

    /**
     * Creates threads that raise their own priority before running the command.
     */
    private static class PriorityThreadFactory implements ThreadFactory {

        private int threadCount = 0;

        @Override
        public Thread newThread(final Runnable command) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Android's setThreadPriority applies to the calling thread, so it runs
                        // inside the new thread, where -1 is one step more favorable than the
                        // default 0. Any failure is ignored so the command still runs.
                        Process.setThreadPriority(-1);
                    } catch (Throwable x) {
                    }
                    command.run();
                }
            };
            // Names count up per factory: Worker-Priority0, Worker-Priority1, and so on.
            return new Thread(runnable, "Worker-Priority" + threadCount++);
        }
    }

    private static class DefaultThreadFactory implements ThreadFactory {

        private int threadCount = 0;

        @Override
        public Thread newThread(final Runnable command) {
            return new Thread(command, "Worker" + threadCount++);
        }
    }
}
