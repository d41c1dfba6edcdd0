package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;
import androidx.media3.ui.PlayerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonParser;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.MediaService;
import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.TestHost;
import com.qualadex.android.activity.AssetDescriptionActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;

import com.urbanairship.UAirship;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The player on the stand-in's two WAV attachments (704, one second; 705, three seconds, saved by
 * the user at one second), synced into the store and opened as a library row opens a playlist.
 * Robolectric binds no service by itself: the MediaService is created here and its binder handed
 * to the bind intent that the player's MediaController sends. The audio plays in real time
 * (PacedAudioTrack), so that each state lasts as long as on a device and a poll sees it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerFragmentTest.PacedAudioTrack.class)
public class PlayerFragmentTest {

    /** This test's application: Robolectric makes one for each test. */
    private static Application APP;

    private ServiceController<MediaService> mService;
    private UserAsset mUser;

    @Before
    public void setUp() throws Exception {
        APP = ApplicationProvider.getApplicationContext();
        Analytics.initialize(APP);
        TestHost.start();
        mUser = SeedStore.signIn();
        assertTrue(SyncUtils.syncUser(APP, mUser));

        ComponentName componentName = new ComponentName(APP, MediaService.class);
        Intent bindIntent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(componentName);
        mService = Robolectric.buildService(MediaService.class, bindIntent).create();
        shadowOf(APP).setComponentNameAndServiceForBindServiceForIntent(bindIntent, componentName, mService.get().onBind(bindIntent));
    }

    @After
    public void tearDown() {
        mService.destroy();
        // The client keeps the context of the test that made it
        NetworkClient.getInstance(APP).destroy();
    }

    /** Lets the player load and play: its work waits on Robolectric's clock, which moves on as the main looper idles, and its audio plays in real time. */
    private static void playUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int count(android.net.Uri uri, String selection) {
        try (Cursor cursor = APP.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void playlistPlaysOnResumesTheNextAtItsSavedPositionStoresProgressBookmarkAndVoteAndGoesFullScreen() throws Exception {
        AttachmentAsset first = AssetHelper.loadAttachment(APP, 704);
        AttachmentAsset second = AssetHelper.loadAttachment(APP, 705);
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        MediaHelper.startMediaAttachments(library, first, new ArrayList<>(Arrays.asList(first, second)));
        ActivityController<AssetDescriptionActivity> hostController = Robolectric.buildActivity(AssetDescriptionActivity.class,
                shadowOf(library).getNextStartedActivity()).setup();
        AssetDescriptionActivity host = hostController.get();

        playUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        PlayerFragment playerFragment = (PlayerFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
        View view = playerFragment.requireView();
        PlayerView playerView = view.findViewById(R.id.player_view);
        playUntil(() -> playerView.getPlayer() != null);
        Player controller = playerView.getPlayer();

        // The first plays to its end; the second opens at its saved second, and the host follows
        playUntil(() -> controller.getCurrentMediaItemIndex() == 1 && controller.getPlaybackState() == Player.STATE_READY);
        assertTrue(controller.getCurrentPosition() >= 1000 && controller.getCurrentPosition() < 2000);
        // Paused there, so that the second has not ended by itself when the steps below leave it
        controller.pause();
        assertEquals(1, host.getCurrentIndex());
        // The first's progress is stored for upload: played to its end (1 s)
        assertEquals(Integer.valueOf(1), AssetHelper.loadAttachment(APP, 704).getAttachmentState().getCurrentTimestamp());
        assertEquals(1, count(DatabaseContract.AttachmentStates.CONTENT_URI, "attachment_id=704 AND dirty=1"));

        // Bookmark and up vote on the second, as stored for upload and shown again
        view.findViewById(R.id.image_bookmark_holder).performClick();
        view.findViewById(R.id.upvote).performClick();
        BookmarkState bookmark = AssetHelper.loadBookmarkState(APP, second, null);
        assertNotNull(bookmark);
        assertFalse(bookmark.isDeleted());
        RatingState rating = AssetHelper.loadAttachment(APP, 705).getRatingState();
        assertEquals(Integer.valueOf(1), rating.getRating());
        assertFalse(rating.isSynced());
        assertTrue(view.findViewById(R.id.upvote).isSelected());
        assertFalse(view.findViewById(R.id.downvote).isSelected());

        // Full screen: landscape asked for, and the rotation handled in place, so the player stays as it is
        view.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        Configuration landscape = new Configuration(host.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        hostController.configurationChange(landscape);
        assertSame(host, hostController.get());
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_info).getVisibility());
        assertFalse(host.getSupportActionBar().isShowing());

        // Leaving stores where the second was left (the seed's state was stored as synced)
        assertEquals(0, count(DatabaseContract.AttachmentStates.CONTENT_URI, "attachment_id=705 AND dirty=1"));
        host.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.isFinishing());
        assertEquals(1, count(DatabaseContract.AttachmentStates.CONTENT_URI, "attachment_id=705 AND dirty=1 AND current_timestamp>=1"));

        // The sync uploads the progress, the bookmark and the vote like the other states
        assertTrue(SyncUtils.syncUser(APP, mUser));
        assertEquals(0, count(DatabaseContract.AttachmentStates.CONTENT_URI, "dirty=1")
                + count(DatabaseContract.Bookmarks.CONTENT_URI, "bookmarks.dirty=1") + count(DatabaseContract.RatingStates.CONTENT_URI, "dirty=1"));
        Response votes = new NetworkClient.Builder(APP).setUserAsset(mUser)
                .setUrl(SeedStore.server().getBaseUrl() + "/rating_states?rateable_type=Attachment&rateable_id=705").buildAndRunSynchronously();
        assertEquals(1, JsonParser.parseString(votes.content).getAsJsonArray().get(0).getAsJsonObject().get("rating").getAsInt());
    }

    @Test
    public void aListWithAnImageFirstPlaysTheChosenTrackAndAPausedWaitIsNoListeningTime() throws Exception {
        AttachmentAsset image = AssetHelper.loadAttachment(APP, 702);
        AttachmentAsset first = AssetHelper.loadAttachment(APP, 704);
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        MediaHelper.startMediaAttachments(library, first, new ArrayList<>(Arrays.asList(image, first, AssetHelper.loadAttachment(APP, 705))));
        AssetDescriptionActivity host = Robolectric.buildActivity(AssetDescriptionActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        playUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        PlayerView playerView = host.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.player_view);
        playUntil(() -> playerView.getPlayer() != null && playerView.getPlayer().isPlaying());
        Player controller = playerView.getPlayer();
        assertEquals("704", controller.getCurrentMediaItem().mediaId);
        assertEquals(1, host.getCurrentIndex());

        // Paused for three seconds, then left: the wait adds nothing to the time listened
        controller.pause();
        playUntil(() -> !controller.isPlaying());
        Thread.sleep(3000);
        host.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(AssetHelper.loadAttachment(APP, 704).getAttachmentState().getElapsedSeconds() < 2);
    }

    @Test
    public void anAttachmentAloneOrNamedByADeepLinkPlaysInTheViewScreenWithoutHostControls() throws Exception {
        Activity flashcard = Robolectric.buildActivity(Activity.class).setup().get();
        MediaHelper.startMediaAttachments(flashcard, AssetHelper.loadAttachment(APP, 704), null);
        Intent intent = shadowOf(flashcard).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();

        View view = activity.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.content_info).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fullscreen).getVisibility());
        PlayerView playerView = view.findViewById(R.id.player_view);
        playUntil(() -> playerView.getPlayer() != null && playerView.getPlayer().getPlaybackState() == Player.STATE_ENDED);
        assertEquals("Breath sounds", ((TextView) view.findViewById(R.id.player_title)).getText().toString());

        // A deep link names its attachment by id only: the player loads it from the store
        assertTrue(UAirship.shared().deepLink("qualadex://audio/705"));
        ViewActivity linked = Robolectric.buildActivity(ViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View linkedView = linked.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        PlayerView linkedPlayer = linkedView.findViewById(R.id.player_view);
        playUntil(() -> linkedPlayer.getPlayer() != null && linkedPlayer.getPlayer().getPlaybackState() == Player.STATE_ENDED);
        assertEquals("Heart sounds", ((TextView) linkedView.findViewById(R.id.player_title)).getText().toString());
    }

    /**
     * An AudioTrack that plays in real time, as a device's does. Robolectric's own track counts each
     * frame as played once it is written, so a player handed a whole file plays it through at once
     * and a test that polls the player misses the states in between. Here the playback head moves on
     * only while the track plays, by the frames of the time gone, and never past the frames written.
     * The time is the JVM's, which ExoPlayer also goes by between two reads of the head.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {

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
}
