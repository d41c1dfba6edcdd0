package com.qualadex.android;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.RatingState;

import java.util.HashMap;

/**
 * The user's ratings: five stars on a flashcard, and up or down votes (1 up, -1 down, null none)
 * on a comment. They are stored as rating states, which the sync uploads.
 */
public final class RatingHelper {

    public static final String KIND_UP_DOWN = "updown";

    private static final int UP_VOTE = 1;
    private static final int DOWN_VOTE = -1;

    private RatingHelper() {
    }

    /**
     * Stores the user's rating (1 to 5) of the flashcard, in the flashcard's rating state.
     */
    public static void saveFiveStarRating(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, int rating, int categoryId,
                                          @Nullable String categoryName) {
        Debug.v("flashcard: %d, rating: %d", flashcardAsset.getId(), rating);
        RatingState ratingState = flashcardAsset.getRatingState();
        ratingState.setRating(rating);
        ratingState.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, ratingState);

        HashMap<String, String> properties = Utils.getFlashcardEventProperties(context, flashcardAsset);
        properties.put(context.getString(R.string.property_rating), String.valueOf(rating));
        properties.put(context.getString(R.string.property_category_id), String.valueOf(categoryId));
        properties.put(context.getString(R.string.property_category_name), categoryName);
        Analytics.getInstance().trackEvent(R.string.event_rated_practice_question, properties);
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
     * Stores the user's vote on the comment; the comment's rating state is then the stored one,
     * waiting for upload.
     */
    public static void saveUpDownRating(@NonNull Context context, @NonNull DiscussionAsset discussionAsset, @Nullable Integer rating,
                                        boolean isUpvote, int categoryId, @Nullable String categoryName) {
        Debug.v("discussion: %d, rating: %s", discussionAsset.getId(), rating);
        RatingState ratingState = discussionAsset.getRatingState();
        if (ratingState.getRateableId() == 0) {
            // Not loaded yet
            ratingState = AssetHelper.loadRatingStateForAssetId(context.getContentResolver(), discussionAsset, KIND_UP_DOWN);
        }
        ratingState.setRating(rating);
        ratingState.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, ratingState);
        discussionAsset.setRatingState(AssetHelper.loadRatingStateForAssetId(context.getContentResolver(), discussionAsset, KIND_UP_DOWN));

        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_asset_id), String.valueOf(discussionAsset.getId()));
        properties.put(context.getString(R.string.property_rating), String.valueOf(rating != null ? rating : 0));
        properties.put(context.getString(R.string.property_category_id), String.valueOf(categoryId));
        properties.put(context.getString(R.string.property_category_name), categoryName);
        Analytics.getInstance().trackEvent(isUpvote ? R.string.event_upvoted_comment : R.string.event_downvoted_comment, properties);
    }

    /**
     * Selects the button of the vote: up for 1, down for any other vote, neither without one.
     */
    public static void updateUpDownRatingUI(@NonNull View upvote, @NonNull View downvote, @Nullable Integer rating) {
        upvote.setSelected(rating != null && rating == UP_VOTE);
        downvote.setSelected(rating != null && rating != UP_VOTE);
    }
}
