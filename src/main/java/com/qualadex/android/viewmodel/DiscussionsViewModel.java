/*
 * Fetches every discussion from the discussion API endpoint as the active user and returns them
 * ordered by updatedAt, most recently updated first. The query string is taken as it stands from
 * the @Api annotation's params and appended after "?" without encoding.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;

public class DiscussionsViewModel extends BaseViewModel<ArrayList<DiscussionAsset>> {

    @Override
    ArrayList<DiscussionAsset> doWork(@NonNull Context context) {
        Api api = DiscussionAsset.class.getAnnotation(Api.class);
        String uri = Uri.parse(com.qualadex.android.network.ApiConfig.getBaseUrl())
                .buildUpon()
                .appendEncodedPath(api.path())
                .build()
                .toString();

        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(userAsset)
                .setUrl(uri + "?" + api.params())
                .buildAndRunSynchronously();

        // Stays null when the response is unsuccessful, so callers receive null rather than an
        // empty list.
        ArrayList<DiscussionAsset> discussionAssets = null;

        if (response.successful) {
            ResponseData responseData =
                    AssetFactory.createAssetsFromResponse(DiscussionAsset.class, response.content);
            discussionAssets = new ArrayList<>(responseData.assets);
            // Descending updatedAt: o2 is compared before o1, so the most recently updated
            // discussion comes first.
            discussionAssets.sort((o1,  o2) -> Long.compare(o2.getUpdatedAt(), o1.getUpdatedAt()));
        }

        return discussionAssets;
    }
}
