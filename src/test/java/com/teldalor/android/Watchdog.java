package com.teldalor.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Ends a test JVM that runs past -Dtest.timeout seconds, naming the test it was in. A test that
 * spins inside the main looper can be neither interrupted nor asked to exit (surefire's own fork
 * timeout only asks), so the JVM is halted; surefire then fails the run with the class named.
 */
public class Watchdog extends RunListener {

    private volatile String running = "no test yet";

    @Override
    public void testRunStarted(Description description) {
        final long seconds = Long.getLong("test.timeout", 300);
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(seconds * 1000);
            } catch (InterruptedException e) {
                return;
            }
            System.err.println("[watchdog] " + running + " still runs after " + seconds + " s: its JVM is halted");
            Runtime.getRuntime().halt(1);
        }, "test-watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void testStarted(Description description) {
        running = description.getDisplayName();
    }
}
