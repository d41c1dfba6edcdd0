package com.qualadex.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives the test JVM a default handler for exceptions no thread catches, as an Android process has
 * one. Crashlytics, which App starts, hands such exceptions on to the default handler, and ends the
 * whole JVM when there is none (e.g. for the VerifyError Firebase Analytics' background thread
 * meets on a JVM); this one prints them as the JVM would. Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class DefaultUncaughtExceptionHandler implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                throwable.printStackTrace();
            });
        }
    }
}
