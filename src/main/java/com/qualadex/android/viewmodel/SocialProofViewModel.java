/*
 * Builds the social proof request URL from the model class's @Api path, runs a GET synchronously
 * on the calling worker thread with the active user attached, and turns a successful body into a
 * SocialProofAsset.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

/**
 * Fetches the social proof counts (active users, questions answered) from the backend. Null when
 * the request fails, which hides the widget.
 */
public class SocialProofViewModel extends BaseViewModel<SocialProofAsset> {

    @WorkerThread
    @Override
    SocialProofAsset doWork(@NonNull Context context) {
        // getAnnotation returns null when SocialProofAsset carries no @Api, so the class must be
        // annotated for the next line to work.
        Api api = SocialProofAsset.class.getAnnotation(Api.class);
        // appendEncodedPath adds the path exactly as given, without escaping it, so the path must
        // already be URL-encoded.
        String url = Uri.parse(ApiConfig.getBaseUrl()).buildUpon().appendEncodedPath(api.path()).build().toString();

        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                .setUrl(url)
                .buildAndRunSynchronously();
        Debug.v("response: %s", response);

        return response.successful ? AssetFactory.createAssetFromResponse(SocialProofAsset.class, response.content) : null;
    }
}
