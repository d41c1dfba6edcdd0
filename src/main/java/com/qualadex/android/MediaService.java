package com.qualadex.android;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.qualadex.android.model.AttachmentAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the audio and video attachments: owns the ExoPlayer and the media session that the
 * player screen's MediaController connects to (by this class's component name). Playback goes on
 * in the background with the session's media notification.
 */
public class MediaService extends MediaSessionService {

    // ---- Members ----

    private MediaSession mMediaSession;

    // ---- Lifecycle ----

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();
        final ExoPlayer player = new ExoPlayer.Builder(this)
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        mMediaSession = new MediaSession.Builder(this, player)
                .setCallback(new SessionCallback())
                .setBitmapLoader(new MediaBitmapLoader())
                .build();
    }

    @Override
    public @Nullable MediaSession onGetSession(@NonNull final MediaSession.ControllerInfo controllerInfo) {
        return mMediaSession;
    }

    @Override
    public void onTaskRemoved(@Nullable final Intent rootIntent) {
        Debug.v();
        // Nothing keeps playing once the app's task is gone unless the user was listening.
        final Player player = mMediaSession.getPlayer();
        if (!player.getPlayWhenReady() || player.getMediaItemCount() == 0 || player.getPlaybackState() == Player.STATE_ENDED) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Debug.v();
        mMediaSession.getPlayer().release();
        mMediaSession.release();
        mMediaSession = null;
        super.onDestroy();
    }

    // ---- Session callback ----

    private class SessionCallback implements MediaSession.Callback {

        /**
         * A controller's items lose their URI when they are sent to another process: those are
         * played from the URL of the attachment their media id names.
         */
        @Override
        public @NonNull ListenableFuture<List<MediaItem>> onAddMediaItems(@NonNull final MediaSession mediaSession,
                                                                          @NonNull final MediaSession.ControllerInfo controller,
                                                                          @NonNull final List<MediaItem> mediaItems) {
            final List<MediaItem> playableItems = new ArrayList<>();
            for (final MediaItem mediaItem : mediaItems) {
                if (mediaItem.localConfiguration != null) {
                    playableItems.add(mediaItem);
                    continue;
                }
                final AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(MediaService.this, Integer.parseInt(mediaItem.mediaId));
                if (attachmentAsset == null) {
                    return Futures.immediateFailedFuture(new IllegalArgumentException("no attachment " + mediaItem.mediaId));
                }
                playableItems.add(mediaItem.buildUpon().setUri(attachmentAsset.getUrl()).build());
            }
            return Futures.immediateFuture(playableItems);
        }
    }
}
