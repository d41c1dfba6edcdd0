/*
 * Supplies Media3 with artwork bitmaps: embedded bytes are decoded with BitmapFactory, and URIs
 * are fetched through Picasso. Both run on one static single-thread executor shared by every
 * instance, so loads run one at a time and their futures complete off the caller's thread.
 */
package com.qualadex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.media3.common.util.BitmapLoader;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.Executors;

/**
 * Loads the artwork of media items (the attachment's preview image) for the player screen and the
 * media session's notification: URLs through Picasso, embedded artwork decoded. The futures
 * complete on a background thread.
 */
@OptIn(markerClass = UnstableApi.class)
public class MediaBitmapLoader implements BitmapLoader {

    // ---- Members ----

    private static final ListeningExecutorService sExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    // ---- BitmapLoader ----

    @Override
    public boolean supportsMimeType(@NonNull final String mimeType) {
        return Util.isBitmapFactorySupportedMimeType(mimeType);
    }

    @Override
    public @NonNull ListenableFuture<Bitmap> decodeBitmap(@NonNull final byte[] data) {
        return sExecutor.submit(() -> {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray returns null for bytes it cannot decode, so throwing fails the
            // future with an IOException instead of completing it with null.
            if (bitmap == null) {
                throw new IOException("not an image: " + data.length + " bytes");
            }
            return bitmap;
        });
    }

    @Override
    public @NonNull ListenableFuture<Bitmap> loadBitmap(@NonNull final Uri uri) {
        Debug.v("uri: %s", uri);
        // Picasso's get() blocks, so it runs on the executor; a failed load fails the returned
        // future.
        return sExecutor.submit(() -> Picasso.get().load(uri).get());
    }
}
