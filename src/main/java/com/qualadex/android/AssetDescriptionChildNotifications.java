package com.qualadex.android;

/**
 * What the host of asset descriptions tells the screen of the current one.
 */
public interface AssetDescriptionChildNotifications {

    /**
     * The view counts of the assets were reloaded.
     */
    void assetViewsUpdated();

    /**
     * The content source of the current asset was reloaded.
     */
    void contentSourceUpdated();

    /**
     * The host's current index changed.
     */
    void indexUpdated();

    /**
     * The host is closing: stop and report where the user left off.
     */
    void notifyFinish();

    /**
     * The rating of the current asset changed; redraw it.
     */
    void ratingUpdated();
}
