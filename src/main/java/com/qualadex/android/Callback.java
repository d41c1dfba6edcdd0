package com.qualadex.android;

/**
 * Tells a screen that something it shows has changed, so it reloads when loaded is true.
 */
public interface Callback {

    void onLoaded(boolean loaded);
}
