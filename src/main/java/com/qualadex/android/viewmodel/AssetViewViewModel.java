/*
 * Fetches the view data for one asset from the network on a worker thread. setAssetIdAndType
 * stores the id and an optional type. doWork builds a URL from the base URL, the path in
 * AssetViewAsset's Api annotation and two query parameters. It then runs the request synchronously
 * and parses a successful body into an AssetViewAsset.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AssetViewAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

public class AssetViewViewModel extends BaseViewModel<AssetViewAsset> {

    // ------------------------------------------------------------------------------------------------------
    // Member Variables
    // ------------------------------------------------------------------------------------------------------

    private int mAssetId;
    private String mAssetType;

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void setAssetIdAndType(int assetId, @Nullable String assetType) {

        // Store parameters.
        mAssetId = assetId;
        mAssetType = assetType;
    }

    // ------------------------------------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------------------------------------

    @WorkerThread
    @Override
    AssetViewAsset doWork(@NonNull Context context) {

        Debug.v("assetId: %d, assetType: %s", mAssetId, mAssetType);

        AssetViewAsset assetViewAsset = null;

        // Create response for the asset view request.
        NetworkClient.Builder builder = new NetworkClient.Builder(context);
        Api apiAnnotation = AssetViewAsset.class.getAnnotation(Api.class);

        // appendEncodedPath adds the annotation's path without re-encoding it, while
        // appendQueryParameter encodes the id and type values.
        Uri.Builder uriBuilder = Uri.parse(com.qualadex.android.network.ApiConfig.getBaseUrl())
                .buildUpon()
                .appendEncodedPath(apiAnnotation.path())
                .appendQueryParameter("asset_id", String.valueOf(mAssetId));

        // The type is lower-cased in the default locale, for example Deck becomes deck. A null
        // type still sends asset_type, with an empty value.
        uriBuilder.appendQueryParameter("asset_type", (mAssetType != null) ? mAssetType.toLowerCase() : "");

        // This call blocks the worker thread until the response arrives.
        Response response = builder.setUrl(uriBuilder.toString()).buildAndRunSynchronously();
        Debug.v("response: %s", response);

        // An unsuccessful response returns null. If the live data already holds null,
        // BaseViewModel posts nothing.
        if (response.successful) {
            assetViewAsset = AssetFactory.createAssetFromResponse(AssetViewAsset.class, response.content);
        }

        Debug.v("assetViewAsset: %s", assetViewAsset);
        return assetViewAsset;
    }
}
