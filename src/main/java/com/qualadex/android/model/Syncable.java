package com.qualadex.android.model;

import android.content.ContentValues;
import android.net.Uri;

/**
 * A model kept in the local store and synced with the backend: where it lives and the values it
 * stores.
 */
public interface Syncable {

    Uri getDatabaseUri();

    ContentValues getContentValues();
}
