package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

/**
 * How often an asset has been viewed, as the backend counts it for all users. Not stored.
 */
@Api(path = "asset_views")
public class AssetViewAsset extends BaseAsset {

    @Expose
    private int asset_id;
    @Expose
    private String asset_type;
    @Expose
    private int view_count;

    public AssetViewAsset() {
        super();
    }

    @Override
    public Uri getDatabaseUri() {
        return null;
    }

    public int getViewCount() {
        return view_count;
    }

    @Override
    public String toString() {
        return "AssetViewAsset{asset_id=" + asset_id + ", asset_type=" + asset_type + ", view_count=" + view_count + "}";
    }
}
