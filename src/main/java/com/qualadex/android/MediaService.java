package com.qualadex.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Plays the audio and video attachments: owns the ExoPlayer and the media session that the
 * player screen's MediaController connects to (by this class's component name) and gives its
 * items (each with its attachment's URL) to. Playback goes on in the background with the
 * session's media notification, whose artwork MediaBitmapLoader loads.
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
                .setBitmapLoader(new MediaBitmapLoader())
                .build();
    }

    @Override
    public @Nullable MediaSession onGetSession(@NonNull final MediaSession.ControllerInfo controllerInfo) {
        return mMediaSession;
    }

    @Override
    public void onDestroy() {
        Debug.v();
        mMediaSession.getPlayer().release();
        mMediaSession.release();
        mMediaSession = null;
        super.onDestroy();
    }
}
