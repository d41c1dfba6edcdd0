package com.qualadex.android;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Fills the store the way sync does: backend JSON parsed by AssetFactory, stored through the
 * models' own insert operations.
 */
public final class TestStore {

    public static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Stores each object of a JSON array (single quotes allowed) as the given model.
     */
    public static void put(Class<?> cls, String jsonArray) {
        for (Object asset : AssetFactory.createAssetsFromResponse(cls, jsonArray.replace('\'', '"')).assets) {
            try {
                context().getContentResolver().applyBatch(DatabaseContract.AUTHORITY, asset instanceof BaseState
                        ? ((BaseState) asset).createInsertDatabaseOperations() : ((BaseAsset) asset).isDeleted()
                        ? ((BaseAsset) asset).createDeleteDatabaseOperations() : ((BaseAsset) asset).createInsertDatabaseOperations());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
