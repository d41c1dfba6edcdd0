package com.qualadex.android;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An AudioTrack that plays in real time, as a device's does. Robolectric's own track counts each
 * frame as played once it is written, so a player handed a whole file plays it through at once
 * and a test that polls the player misses the states in between. Here the playback head moves on
 * only while the track plays, by the frames of the time gone, and never past the frames written.
 * The time is the JVM's, which ExoPlayer also goes by between two reads of the head.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    @RealObject
    private AudioTrack mTrack;
    private long mPlayedFrames;
    private long mReadNanos;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        final long now = System.nanoTime();
        if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mPlayedFrames = Math.min(super.getPlaybackHeadPosition(), mPlayedFrames + (now - mReadNanos) * mTrack.getSampleRate() / NANOS_PER_SECOND);
        }
        mReadNanos = now;
        return (int) mPlayedFrames;
    }

    @Override
    @Implementation
    protected void play() {
        // Read while not playing, so that the time before play adds nothing
        getPlaybackHeadPosition();
        super.play();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        mPlayedFrames = 0;
    }
}
