package com.qualadex.android;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.RatingState;

/**
 * The user's up or down votes (1 up, -1 down, null none), stored as rating states, which the sync
 * uploads.
 */
public final class RatingHelper {

    public static final String KIND_UP_DOWN = "updown";

    private static final int UP_VOTE = 1;
    private static final int DOWN_VOTE = -1;

    private RatingHelper() {
    }

    /**
     * The vote after a tap on the up or down button: a tap on the selected button takes the vote
     * back.
     */
    @Nullable
    public static Integer getNewUpDownRating(boolean isSelected, boolean isUpvote) {
        if (isSelected) {
            return null;
        }
        return isUpvote ? UP_VOTE : DOWN_VOTE;
    }

    /**
     * Stores the user's vote on an audio or video attachment in its rating state.
     */
    public static void saveUpDownRating(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, @Nullable Integer rating) {
        Debug.v("attachment: %d, rating: %s", attachmentAsset.getId(), rating);
        RatingState ratingState = attachmentAsset.getRatingState();
        ratingState.setRating(rating);
        ratingState.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, ratingState);
    }

    /**
     * Selects the button of the vote: up for 1, down for any other vote, neither without one.
     */
    public static void updateUpDownRatingUI(@NonNull View upvote, @NonNull View downvote, @Nullable Integer rating) {
        upvote.setSelected(rating != null && rating == UP_VOTE);
        downvote.setSelected(rating != null && rating != UP_VOTE);
    }
}
