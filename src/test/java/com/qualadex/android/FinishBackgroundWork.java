package com.qualadex.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Lets the app's background work of the test before end before the next test's app starts, as
 * an Android process ends with its work. Robolectric runs all tests in one JVM and creates the
 * store's provider at the first access of a test: work that still reaches the store while the
 * next test sets up (the possibility of passing widget downloads half a second after it opens)
 * makes Robolectric create it before the next App exists, without a context, and the next test
 * then fails at its first access. Threads running the app's code are waited for, 10 s at most.
 * Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class FinishBackgroundWork implements TestEnvironmentLifecyclePlugin {

    private static final String APP_PACKAGE = "com.qualadex.android.";
    private static final long TIMEOUT_MILLIS = 10_000;

    @Override
    public void onSetupApplicationState() {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (isAppCodeRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean isAppCodeRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().startsWith(APP_PACKAGE)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
