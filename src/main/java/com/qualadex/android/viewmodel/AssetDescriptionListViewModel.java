/*
 * Turns a list of asset descriptions into loaded assets on a worker thread. setAssetDescriptions
 * stores the input, and doWork loads each entry according to its type string and returns the
 * results in input order. Only the exact, case-sensitive types Deck, Topic and Attachment are
 * loaded; other entries are dropped, so the output can be shorter than the input.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.AssetDescription;

import java.util.ArrayList;

public class AssetDescriptionListViewModel extends BaseViewModel<ArrayList<AssetDescription>> {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private ArrayList<AssetDescription> mAssetDescriptions;

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void setAssetDescriptions(@NonNull ArrayList<AssetDescription> assetDescriptions) {

        // Store parameters.
        mAssetDescriptions = assetDescriptions;
    }

    // ------------------------------------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------------------------------------

    @WorkerThread
    @Override
    ArrayList<AssetDescription> doWork(@NonNull Context context) {

        ArrayList<AssetDescription> assetDescriptions = new ArrayList<>();

        // A null or empty input, including when the setter was never called, yields an empty list
        // rather than null.
        if (mAssetDescriptions != null && mAssetDescriptions.size() > 0) {

            // Iterate through asset descriptions and load their asset; unknown types are skipped.
            for (AssetDescription assetDescription : mAssetDescriptions) {

                // Each loader's return value is added as is, so if a loader returns null, the list
                // holds a null entry at that position.
                switch (assetDescription.getType()) {

                    case "Deck":
                        assetDescriptions.add(AssetHelper.loadDeckAsset(context, assetDescription.getId(), true));
                        break;

                    case "Topic":
                        assetDescriptions.add(AssetHelper.loadTopicAsset(context, assetDescription.getId()));
                        break;

                    case "Attachment":
                        assetDescriptions.add(AssetHelper.loadAttachment(context, assetDescription.getId()));
                        break;
                }
            }
        }

        return assetDescriptions;
    }
}
