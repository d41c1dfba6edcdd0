package com.qualadex.android.provider;

import android.net.Uri;

/**
 * Small helpers shared by the models and the provider.
 */
public final class DatabaseContractHelper {

    /**
     * Query parameter that marks a write as coming from the sync adapter (data from the backend)
     * rather than a local change that must be uploaded.
     */
    public static final String CALLER_IS_SYNC_ADAPTER = "caller_is_sync_adapter";

    private DatabaseContractHelper() {
    }

    /**
     * "DISTINCT " + column: as the first projection entry it makes the whole query distinct;
     * inside count(...) it counts distinct values.
     */
    public static String formatQueryDistinctParameter(String column) {
        return "DISTINCT " + column;
    }

    public static Uri setUriAsCalledFromSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CALLER_IS_SYNC_ADAPTER, "true").build();
    }

    public static boolean isCalledFromSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER));
    }
}
