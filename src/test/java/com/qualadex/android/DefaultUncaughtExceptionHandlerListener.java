package com.qualadex.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM the default uncaught-exception handler that Android always has. Crashlytics
 * (set up by Analytics.initialize) hands an uncaught exception of any thread to the handler it
 * found, and with none it calls System.exit, which would end the whole test run.
 */
public class DefaultUncaughtExceptionHandlerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                System.err.println("Uncaught exception in thread \"" + thread.getName() + "\":");
                throwable.printStackTrace();
            });
        }
    }
}
