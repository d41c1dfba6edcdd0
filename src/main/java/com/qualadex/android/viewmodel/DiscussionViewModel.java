/*
 * Fetches the discussion comments for one flashcard from the server and arranges them into
 * top-level comments, each holding its replies, for display. setFlashcardAsset must be called
 * before doWork runs, because doWork reads the flashcard's id to build the query URL. doWork sends
 * a GET as the active user and passes the response to createDiscussionData, which groups the
 * comments by the first segment of their path. DiscussionData wraps the resulting list with view
 * state: the chosen sort order, how many top-level comments are shown and which ones are expanded.
 * Its sort method orders top-level comments and replies with the same comparator.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Comparator;

public class DiscussionViewModel extends BaseViewModel<DiscussionViewModel.DiscussionData> {

    private FlashcardAsset mFlashcardAsset;

    public static class DiscussionData {

        @Retention(RetentionPolicy.SOURCE)
        public @interface SortType {
            String MOST_POPULAR = "Most Popular";
            String MOST_RECENT = "Most Recent";
        }

        private static final int DEFAULT_COMMENTS_VISIBLE_COUNT = 10;

        /**
         * Holds the same two values as SortType, in the same order, so index 0 matches the default
         * selectedSortType.
         */
        public static final ArrayList<String> sSortOptions = new ArrayList<String>() {{
            add(SortType.MOST_POPULAR);
            add(SortType.MOST_RECENT);
        }};

        public final ArrayList<DiscussionAsset> discussionAssets;
        /**
         * Counts top-level comments, not rows. It starts at 10, or at the list size if that is
         * smaller; for example, 4 comments give 4, and an empty list gives 0.
         */
        public int numVisibleComments;
        public String selectedSortType = SortType.MOST_POPULAR;
        public boolean isExpanded = true;

        public DiscussionData(@NonNull ArrayList<DiscussionAsset> discussionAssets) {
            this.discussionAssets = discussionAssets;
            this.numVisibleComments =
                    Math.min(DEFAULT_COMMENTS_VISIBLE_COUNT, discussionAssets.size());
            sort();
        }

        /**
         * Counts display rows for the first numVisibleComments top-level comments: one row each,
         * plus one row per reply when the comment is expanded. For example, two visible comments,
         * the first expanded with 3 replies and the second collapsed, give 4 + 1 = 5. Requires
         * numVisibleComments to be no larger than the list size.
         */
        public int getVisibleCommentsCount() {
            int total = 0;
            for (int i = 0; i < numVisibleComments; i++) {
                DiscussionAsset discussionAsset = discussionAssets.get(i);
                if (discussionAsset.isExpanded) {
                    total += 1 + discussionAsset.replies.size();
                } else {
                    total += 1;
                }
            }
            return total;
        }

        /**
         * Most Popular orders by sortOrder, highest first, and breaks ties by createdAt, newest
         * first; Most Recent orders by createdAt, newest first. The lists are sorted in place, and
         * each reply list uses the same comparator as the top level.
         */
        public void sort() {
            Comparator<DiscussionAsset> comparator = null;
            switch (selectedSortType) {
                case SortType.MOST_POPULAR:
                    comparator = (o1, o2) -> {
                        int result = Integer.compare(o2.getSortOrder(), o1.getSortOrder());
                        return result == 0
                                ? Long.compare(o2.getCreatedAt(), o1.getCreatedAt())
                                : result;
                    };
                    break;
                case SortType.MOST_RECENT:
                    comparator = (o1, o2) -> Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
                    break;
            }
            discussionAssets.sort(comparator);
            for (DiscussionAsset discussionAsset : discussionAssets) {
                discussionAsset.replies.sort(comparator);
            }
        }

    }

    @Override
    DiscussionData doWork(@NonNull Context context) {
        Debug.v();

        // mFlashcardAsset must already be set through setFlashcardAsset, or this dereference
        // fails.
        int assetId = mFlashcardAsset.getId();
        String type = "flashcard";
        Debug.v("type: %s, id: %d", type, assetId);

        // The endpoint path comes from the @Api annotation on DiscussionAsset; the resource type
        // and id are added as query parameters.
        Api api = DiscussionAsset.class.getAnnotation(Api.class);
        String uri = Uri.parse(com.qualadex.android.network.ApiConfig.getBaseUrl())
                .buildUpon()
                .appendEncodedPath(api.path())
                .appendQueryParameter("resource_type", type)
                .appendQueryParameter("resource_id", String.valueOf(assetId))
                .build()
                .toString();

        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(userAsset)
                .setUrl(uri)
                .buildAndRunSynchronously();

        // When the response is unsuccessful the list is empty, so the DiscussionData starts with
        // zero visible comments.
        return new DiscussionData(createDiscussionData(response));
    }

    @NonNull
    private ArrayList<DiscussionAsset> createDiscussionData(@NonNull Response response) {
        Debug.v();

        ArrayList<DiscussionAsset> assets = new ArrayList<>();

        // Keyed by comment id. valueAt later returns entries in ascending id order, so the list is
        // ordered by id until DiscussionData sorts it.
        SparseArray<DiscussionAsset> topLevelAssets = new SparseArray<>();

        if (response.successful) {
            ResponseData<DiscussionAsset> responseData =
                    AssetFactory.createAssetsFromResponse(DiscussionAsset.class, response.content);
            // Sorting oldest first puts each top-level comment in topLevelAssets before its replies
            // are visited. A reply met before its parent would be dropped at the null check.
            responseData.assets.sort(Comparator.comparingLong(DiscussionAsset::getCreatedAt));
            for (DiscussionAsset asset : responseData.assets) {
                int assetId = asset.getId();

                // 0 marks an asset with no usable top-level id; such assets are skipped below.
                int topLevelAssetId = 0;
                String path = asset.getPath();
                if (!TextUtils.isEmpty(path)) {
                    try {
                        // The path is dot-separated, and its first part is the top-level id. "42"
                        // gives 42, and "42.57" also gives 42. A path with three or more parts
                        // such as "42.57.60" leaves 0, so that asset is dropped. A non-numeric
                        // first part throws, and the catch also leaves 0.
                        String[] parts = path.split("\\.");

                        if (parts.length <= 2) {
                            topLevelAssetId = Integer.parseInt(parts[0]);
                        }
                    } catch (Exception e) {
                        topLevelAssetId = 0;
                    }
                }

                Debug.v("id: %d, topLevelPathId: %d, path: %s",
                        assetId, topLevelAssetId, path);

                if (topLevelAssetId == 0) {
                    continue;
                }

                // A comment is top-level when its own id equals the first path part; it starts
                // expanded.
                if (assetId == topLevelAssetId) {
                    asset.isTopLevel = true;
                    asset.isExpanded = true;
                    topLevelAssets.put(assetId, asset);
                } else {
                    // A reply whose top-level comment is not in the response finds null here and
                    // is not added to any list.
                    DiscussionAsset parentAsset = topLevelAssets.get(topLevelAssetId);
                    if (parentAsset != null) {
                        parentAsset.replies.add(asset);
                        asset.setParentId(topLevelAssetId);
                    }
                }
            }
        }

        // Only top-level comments go into the result; replies are reached only through their
        // parent's replies list.
        for (int i = 0; i < topLevelAssets.size(); i++) {
            assets.add(topLevelAssets.valueAt(i));
        }

        return assets;
    }

    public void setFlashcardAsset(final FlashcardAsset flashcardAsset) {
        mFlashcardAsset = flashcardAsset;
    }

}
