package com.qualadex.android;

import com.qualadex.android.model.AssetDescription;

import java.util.ArrayList;

/**
 * What the screen of one asset description (deck, topic or attachment) asks of the activity that
 * hosts it: the assets it pages through, which of them is current, and the host's own actions.
 */
public interface AssetDescriptionHostNotifications {

    /**
     * Every asset of the host, in order; the current index points into this list.
     */
    ArrayList<AssetDescription> getAllAssets();

    int getCurrentIndex();

    void setCurrentIndex(int index);

    /**
     * The child is done (its content ended or stopped): the host closes.
     */
    void onFinished();

    /**
     * A tap on the up or down vote of the current asset, with that button's selected state before
     * the tap; the host stores the new rating and tells the child through ratingUpdated.
     */
    void saveRating(boolean isSelected, boolean isUpvote);

    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* value, e.g. landscape for full screen.
     */
    void requestOrientation(int orientation);
}
