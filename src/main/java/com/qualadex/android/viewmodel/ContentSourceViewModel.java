/*
 * Loads the content source asset for the id given to setContentSourceId and returns it, logging
 * both the id and the result; if the setter is never called, the id stays 0.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.ContentSourceAsset;

public class ContentSourceViewModel extends BaseViewModel<ContentSourceAsset> {
    private int mContentSourceId;

    @Override
    ContentSourceAsset doWork(@NonNull Context context) {
        Debug.v("contentSourceId: %d", mContentSourceId);

        ContentSourceAsset contentSourceAsset = AssetHelper.loadContentSource(context, mContentSourceId);
        Debug.v("contentSourceAsset: %s", contentSourceAsset);

        return contentSourceAsset;
    }

    public void setContentSourceId(int contentSourceId) {
        mContentSourceId = contentSourceId;
    }
}
