/*
 * Plays a list of audio and video attachments through a MediaController connected to the app's
 * MediaService session, and turns playback into analytics events and saved listening progress.
 * onCreate builds one MediaItem per audio or video asset and starts connecting the controller. The
 * assets come from the host activity when it implements AssetDescriptionHostNotifications, or else
 * from a single attachment in the navigation item's extra bundle. initPlayer needs both the
 * controller and the PlayerView, so it is called from the connection callback and from
 * onViewCreated, and only a call that finds both set does the work. Player callbacks and a
 * ForwardingPlayer around the seek controls feed playerStateChanged, which keeps per-item timing,
 * reports the state as an analytics event and, on ENDED, stores elapsed time and position in the
 * asset's AttachmentState.
 */
package com.qualadex.android.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.PlayerView;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.qualadex.android.AssetDescriptionChildNotifications;
import com.qualadex.android.AssetDescriptionHostNotifications;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaBitmapLoader;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.MediaService;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.NavigationItemAsset;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends BaseFragment implements
        Player.Listener,
        PlayerView.ControllerVisibilityListener,
        AssetDescriptionChildNotifications {

    /**
     * Each state value is a string resource id that doubles as the analytics event name, since
     * playerStateChanged passes the state straight to trackEvent.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            PlayerState.STARTED,
            PlayerState.ENDED,
            PlayerState.RESUME,
            PlayerState.PAUSE,
            PlayerState.FAST_FORWARD,
            PlayerState.REWIND,
            PlayerState.NEXT,
            PlayerState.PREVIOUS
    })
    private @interface PlayerState {
        int STARTED         = R.string.event_viewed_av_track;
        int ENDED           = R.string.event_ended_av_track;
        int RESUME          = R.string.event_tapped_on_play_button_on_av_track;
        int PAUSE           = R.string.event_tapped_on_pause_button_on_av_track;
        int FAST_FORWARD    = R.string.event_jumped_av_forward;
        int REWIND          = R.string.event_jumped_av_backwards;
        int NEXT            = R.string.event_tapped_on_next_av_track;
        int PREVIOUS        = R.string.event_tapped_on_previous_av_track;
    }

    private PlayerView mPlayerView;
    private View mPlayerOverlay;
    private TextView mPlayerTitle;
    private View mPlayerInfo;
    private ImageView mFullscreen;
    private View mContentInfo;
    private ImageView mBookmarkImage;
    private View mBookmarkHolder;
    private ImageView mUpvote;
    private ImageView mDownvote;
    /**
     * Null when the hosting context does not implement the host interface; the fragment then plays
     * only mIsolatedAttachment and hides host-only controls.
     */
    private @Nullable AssetDescriptionHostNotifications mAssetDescriptionHostNotifications;
    /**
     * Read in onCreate from the navigation item's extra bundle; getAllAssets uses it only when
     * there is no host.
     */
    private AttachmentAsset mIsolatedAttachment;
    /**
     * Kept so releaseMediaController can release the connection whether or not it has completed.
     */
    private ListenableFuture<MediaController> mControllerFuture;
    /**
     * Null until the asynchronous connection succeeds, and again after release; most methods check
     * it first, and the rest run from player callbacks or from the wrapping player.
     */
    private MediaController mMediaController;
    /**
     * Timing keyed by media item index, created on STARTED and removed on ENDED; an entry for an
     * item the user has left still holds the position they left it at.
     */
    private final SparseArray<EventTimes> mVideoEventTimes = new SparseArray<>();
    /**
     * Order follows the audio and video assets in getAllAssets, and every index the player reports
     * refers into this list.
     */
    private final ArrayList<MediaItem> mMediaItems = new ArrayList<>();
    private final MediaBitmapLoader mMediaBitmapLoader = new MediaBitmapLoader();
    /**
     * Last reported state; starting at STARTED makes the first READY with playWhenReady report
     * STARTED.
     */
    private @PlayerState int mCurrentState = PlayerState.STARTED;

    /**
     * timeStart is the wall-clock time at which listening last began, timeTotal is the listened
     * milliseconds summed at each pause or end, and finalPosition is the content position recorded
     * when the user leaves the item.
     */
    private static class EventTimes {
        public long timeStart;
        public long timeTotal;
        public long finalPosition;

        public EventTimes(final long timeStart) {
            this.timeStart = timeStart;
        }

        @Override
        public @NonNull String toString() {
            return "timeStart: " + timeStart + ", timeTotal: " + timeTotal + ", finalPosition: " + finalPosition;
        }
    }

    /**
     * Packs the navigation item into the arguments bundle, which the platform keeps across
     * fragment recreation.
     */
    public static PlayerFragment newInstance(final @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        final Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        final PlayerFragment playerFragment = new PlayerFragment();
        playerFragment.setArguments(arguments);
        return playerFragment;
    }

    /**
     * Tells the host that playback is over; when the fragment runs standalone there is nobody to
     * notify, so nothing happens.
     */
    private void finish() {
        Debug.v();
        if (mAssetDescriptionHostNotifications != null) {
            mAssetDescriptionHostNotifications.onFinished();
        }
    }

    /**
     * Host assets are filtered to attachments, so other entries drop out; with no host and no
     * isolated attachment the list is empty.
     */
    private ArrayList<AttachmentAsset> getAllAssets() {
        final ArrayList<AttachmentAsset> assets = new ArrayList<>();
        if (mAssetDescriptionHostNotifications != null) {
            for (final AssetDescription assetDescription : mAssetDescriptionHostNotifications.getAllAssets()) {
                if (assetDescription instanceof final AttachmentAsset attachmentAsset) {
                    assets.add(attachmentAsset);
                }
            }
        } else {
            if (mIsolatedAttachment != null) {
                assets.add(mIsolatedAttachment);
            }
        }
        return assets;
    }

    /**
     * index must be a valid position in mMediaItems or ArrayList.get throws. Returns null when no
     * attachment has an id whose string form equals the item's media id.
     */
    private @Nullable AttachmentAsset getAssetAtIndex(final int index) {
        AttachmentAsset attachmentAsset = null;
        final String mediaId = mMediaItems.get(index).mediaId;
        for (final AttachmentAsset loopAttachmentAsset : getAllAssets()) {
            if (String.valueOf(loopAttachmentAsset.getId()).equals(mediaId)) {
                attachmentAsset = loopAttachmentAsset;
                break;
            }
        }
        return attachmentAsset;
    }

    /**
     * Null before the controller connects.
     */
    private @Nullable AttachmentAsset getCurrentAsset() {
        AttachmentAsset attachmentAsset = null;
        if (mMediaController != null) {
            attachmentAsset = getAssetAtIndex(mMediaController.getCurrentMediaItemIndex());
        }
        return attachmentAsset;
    }

    /**
     * Without a host the single item always sits at 0.
     */
    private int getCurrentHostIndex() {
        return mAssetDescriptionHostNotifications != null ? mAssetDescriptionHostNotifications.getCurrentIndex() : 0;
    }

    /**
     * Resumes only from a saved position strictly inside the item. With a duration of 120000 and a
     * saved 30000 the result is 30000, while a saved 120000 or no saved value gives 0, so a
     * finished item restarts from the beginning.
     */
    private long getStartPosition(final int index) {
        Debug.v("index: %d", index);
        final AttachmentAsset attachmentAsset = getAssetAtIndex(index);
        long startPosition = 0;
        if (attachmentAsset != null) {
            final long duration = attachmentAsset.getDuration();
            final Long currentTimestampMillis = attachmentAsset.getAttachmentState().getCurrentTimestampAsMillis();
            Debug.v("duration: %s; currentTimestampMillis: %s", duration, currentTimestampMillis);
            if (currentTimestampMillis != null) {
                if (duration > currentTimestampMillis) {
                    startPosition = currentTimestampMillis;
                }
            }
        }
        Debug.v("startPosition: %s", startPosition);
        return startPosition;
    }

    /**
     * Returns early until both the controller and the view exist. It registers the fragment as
     * listener and installs the wrapping player. It then loads the items without resetting
     * position, prepares them, and seeks to the item the host is showing at that item's saved
     * position.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void initPlayer() {
        if (mMediaController == null || mPlayerView == null) {
            return;
        }
        // Playback starts on its own once prepared; onPlaybackStateChanged then reports STARTED
        // through onPlayerReady.
        mMediaController.setPlayWhenReady(true);
        mMediaController.addListener(this);
        // Intercepts the controls' seek calls so that rewind and fast-forward are reported and the
        // item being left gets its end position before the seek is passed on.
        mPlayerView.setPlayer(new ForwardingPlayer(mMediaController) {

            @Override
            public void seekBack() {
                playerStateChanged(PlayerState.REWIND, getCurrentMediaItemIndex());
                super.seekBack();
            }

            @Override
            public void seekForward() {
                playerStateChanged(PlayerState.FAST_FORWARD, getCurrentMediaItemIndex());
                super.seekForward();
            }

            // For a seek inside the current item the target position is stored as the end
            // position, and the direction picks the event: moving from 40000 to 55000 reports
            // FAST_FORWARD. For a seek to another item the requested position is ignored and that
            // item's saved start position is used, so a half-heard track resumes where it stopped.
            @Override
            public void seekTo(final int seekWindowIndex, final long positionMs) {
                final int currentWindowIndex = getCurrentMediaItemIndex();
                Debug.v("seekWindowIndex: %d, currentWindowIndex: %d, positionMs: %s", seekWindowIndex, currentWindowIndex, positionMs);
                final boolean isCurrentWindow = currentWindowIndex == seekWindowIndex;
                setEndPosition(currentWindowIndex, isCurrentWindow ? positionMs : getContentPosition());
                long seekPosition;
                if (isCurrentWindow) {
                    playerStateChanged(getContentPosition() < positionMs ? PlayerState.FAST_FORWARD : PlayerState.REWIND, currentWindowIndex);
                    seekPosition = positionMs;
                } else {
                    seekPosition = getStartPosition(seekWindowIndex);
                }
                super.seekTo(seekWindowIndex, seekPosition);
            }

            @Override
            public void seekToNext() {
                setEndPosition(getCurrentMediaItemIndex(), getContentPosition());
                // When the next item has saved progress, the helper has already seeked to it
                // paused, so the default jump to its start is skipped.
                if (!startNextAttachmentInProgress(getNextMediaItemIndex())) {
                    super.seekToNext();
                }
            }

            @Override
            public void seekToPrevious() {
                // As for next: the ENDED event for the item being left reports where the user stopped.
                setEndPosition(getCurrentMediaItemIndex(), getContentPosition());
                super.seekToPrevious();
            }

        });
        // Lets mPlayerOverlay appear and hide together with the playback controls.
        mPlayerView.setControllerVisibilityListener(this);
        mMediaController.setMediaItems(mMediaItems, false);
        mMediaController.prepare();
        // The host index counts every asset, the media item index only the audio and video ones.
        int currentIndex = 0;
        // Example: host assets [text, video A, audio B] with host index 2 give media items [A, B]
        // and currentIndex 1; if the host's current asset is not audio or video, no id matches and
        // playback starts at 0.
        if (mAssetDescriptionHostNotifications != null) {
            final String hostMediaId = String.valueOf(mAssetDescriptionHostNotifications.getAllAssets().get(getCurrentHostIndex()).getId());
            for (int i = 0; i < mMediaItems.size(); i++) {
                if (mMediaItems.get(i).mediaId.equals(hostMediaId)) {
                    currentIndex = i;
                }
            }
        }
        Debug.v("index: %d", currentIndex);
        mMediaController.seekTo(currentIndex, getStartPosition(currentIndex));
        // Refreshes the vote buttons now that getCurrentAsset can resolve an asset.
        ratingUpdated();
    }

    /**
     * Called only while the player is READY. Play after STARTED, NEXT or PREVIOUS counts as a new
     * start, play after PAUSE, FAST_FORWARD or REWIND counts as a resume, and any stop counts as
     * PAUSE. When the last state was RESUME or ENDED, a play reports nothing.
     */
    private void onPlayerReady(final boolean playWhenReady) {
        final int currentWindowIndex = mMediaController.getCurrentMediaItemIndex();
        if (playWhenReady) {
            if (mCurrentState == PlayerState.STARTED || mCurrentState == PlayerState.NEXT || mCurrentState == PlayerState.PREVIOUS) {
                playerStateChanged(PlayerState.STARTED, currentWindowIndex);
            } else if (mCurrentState == PlayerState.PAUSE || mCurrentState == PlayerState.FAST_FORWARD || mCurrentState == PlayerState.REWIND) {
                playerStateChanged(PlayerState.RESUME, currentWindowIndex);
            }
        } else {
            playerStateChanged(PlayerState.PAUSE, currentWindowIndex);
        }
    }

    /**
     * Updates per-item timing and UI for the state, then sends one analytics event for the item at
     * mediaIndex; nothing is sent when that index maps to no asset. The new state is stored first,
     * so onPlayerReady sees it on its next call.
     */
    private void playerStateChanged(@PlayerState final int playerState, final int mediaIndex) {
        Debug.v("playerState: %d, mediaIndex: %d", playerState, mediaIndex);
        // While paused, the time up to the pause has been added already.
        final boolean paused = mCurrentState == PlayerState.PAUSE;
        mCurrentState = playerState;
        // Live position; for ENDED on an item other than the current one it is replaced below.
        long timestamp = mMediaController.getContentPosition();
        Debug.v("contentPosition: %s", timestamp);
        Boolean returnedTo = null;
        Long timeSpentListeningSeconds = null;
        if (playerState == PlayerState.STARTED) {
            Debug.v("Player event started");
            final AttachmentAsset currentAttachmentAsset = getAssetAtIndex(mediaIndex);
            if (mAssetDescriptionHostNotifications != null) {
                // Keeps the host's selection in step with the playing track, for example after an
                // automatic move to the next item.
                final int position = mAssetDescriptionHostNotifications.getAllAssets().indexOf(currentAttachmentAsset);
                if (getCurrentHostIndex() != position) {
                    mAssetDescriptionHostNotifications.setCurrentIndex(position);
                }
            }
            final long currentTime = System.currentTimeMillis();
            // get with a default does not insert, so the entry is appended explicitly; a repeated
            // STARTED without an ENDED in between keeps the existing entry and its timeStart.
            final EventTimes eventTimes = mVideoEventTimes.get(mediaIndex, new EventTimes(currentTime));
            mVideoEventTimes.append(mediaIndex, eventTimes);
            if (currentAttachmentAsset != null) {
                // True when the asset already had a saved position before this start.
                returnedTo = currentAttachmentAsset.getAttachmentState().getCurrentTimestamp() != null;
                final BaseState bookmarkState = AssetHelper.loadBookmarkState(mContext, currentAttachmentAsset, null);
                // Selected only for a stored bookmark that is not marked deleted.
                mBookmarkImage.setSelected(bookmarkState != null && !bookmarkState.isDeleted());
            }
            if (mAssetDescriptionHostNotifications != null) {
                mContentInfo.setVisibility(View.VISIBLE);
            }
            mPlayerTitle.setVisibility(View.VISIBLE);
        } else if (playerState == PlayerState.ENDED) {
            Debug.v("Player event ended");
            final long currentTime = System.currentTimeMillis();
            final EventTimes eventTimes = mVideoEventTimes.get(mediaIndex, new EventTimes(currentTime));
            // While paused, the time up to the pause is already in timeTotal. Example: timeStart
            // 10000, now 70000 and timeTotal 5000 give 65000 ms, reported as 65 seconds.
            if (!paused) {
                eventTimes.timeTotal = eventTimes.timeTotal + (currentTime - eventTimes.timeStart);
            }
            // Once the user has moved to another item, the live position belongs to that item, so
            // the end position stored when leaving is reported instead.
            if (mediaIndex != mMediaController.getCurrentMediaItemIndex()) {
                timestamp = eventTimes.finalPosition;
                Debug.v("contentPosition: %s", timestamp);
            }
            // Removing the entry makes a later STARTED for this item begin a fresh count.
            mVideoEventTimes.remove(mediaIndex);
            timeSpentListeningSeconds = TimeUnit.MILLISECONDS.toSeconds(eventTimes.timeTotal);
        } else if (playerState == PlayerState.RESUME) {
            Debug.v("Player event resumed");
            final long currentTime = System.currentTimeMillis();
            final EventTimes eventTimes = mVideoEventTimes.get(mediaIndex, new EventTimes(currentTime));
            // Restarts the clock without touching timeTotal, so time spent paused is not counted.
            eventTimes.timeStart = currentTime;
            mVideoEventTimes.append(mediaIndex, eventTimes);
        } else if (playerState == PlayerState.PAUSE) {
            Debug.v("Player event paused");
            final long currentTime = System.currentTimeMillis();
            final EventTimes eventTimes = mVideoEventTimes.get(mediaIndex, new EventTimes(currentTime));
            eventTimes.timeTotal = eventTimes.timeTotal + (currentTime - eventTimes.timeStart);
            mVideoEventTimes.append(mediaIndex, eventTimes);
        } else if (playerState == PlayerState.NEXT) {
            Debug.v("Player event next");
            // Hides the track details during the change; the STARTED that follows when the new
            // item is ready shows them again.
            mContentInfo.setVisibility(View.INVISIBLE);
            mPlayerTitle.setVisibility(View.INVISIBLE);
        } else if (playerState == PlayerState.PREVIOUS) {
            Debug.v("Player event previous");
            mContentInfo.setVisibility(View.INVISIBLE);
            mPlayerTitle.setVisibility(View.INVISIBLE);
        } else if (playerState == PlayerState.FAST_FORWARD) {
            Debug.v("Player event fast forward");
        } else if (playerState == PlayerState.REWIND) {
            Debug.v("Player event rewind");
        }
        final AttachmentAsset currentAsset = getAssetAtIndex(mediaIndex);
        if (currentAsset != null) {
            Debug.v("attachmentAsset: %s", currentAsset);
            // Starts from a copy of the asset's source properties, so the added keys leave the
            // asset's own map unchanged; autoplay is always reported as true and the timestamp in
            // milliseconds.
            final HashMap<String, String> analyticsProperties = new HashMap<>(currentAsset.getSourceProperties());
            analyticsProperties.put(mContext.getString(R.string.property_av_id), String.valueOf(currentAsset.getId()));
            analyticsProperties.put(mContext.getString(R.string.property_av_title), currentAsset.getDisplayTitle());
            analyticsProperties.put(mContext.getString(R.string.property_av_autoplay), String.valueOf(true));
            analyticsProperties.put(mContext.getString(R.string.property_av_timestamp), String.valueOf(timestamp));
            if (returnedTo != null) {
                analyticsProperties.put(mContext.getString(R.string.property_returned_to), String.valueOf(returnedTo));
            }
            if (timeSpentListeningSeconds != null) {
                analyticsProperties.put(mContext.getString(R.string.property_time_spent_listening), String.valueOf(timeSpentListeningSeconds));
                // Only ENDED sets the listening time, so progress is saved only then. Elapsed
                // seconds accumulate across sessions, and the position is stored in whole seconds,
                // so 95400 ms becomes 95.
                final AttachmentState attachmentState = currentAsset.getAttachmentState();
                attachmentState.setAttachmentId(currentAsset.getId());
                attachmentState.setElapsedSeconds(attachmentState.getElapsedSeconds() + timeSpentListeningSeconds.intValue());
                attachmentState.setCurrentTimestamp((int) TimeUnit.MILLISECONDS.toSeconds(timestamp));
                attachmentState.setMobileCreatedAt(System.currentTimeMillis());
                AssetHelper.saveState(mContext, attachmentState);
                Debug.v("attachmentState: %s", attachmentState);
            }
            Analytics.getInstance().trackEvent(playerState, analyticsProperties);
        }
    }

    /**
     * Clears the session's playlist through the controller before letting go of it; releaseFuture
     * cancels a pending connection or releases a connected controller.
     */
    private void releaseMediaController() {
        if (mMediaController != null) {
            mMediaController.clearMediaItems();
        }
        MediaController.releaseFuture(mControllerFuture);
        mControllerFuture = null;
        mMediaController = null;
    }

    /**
     * SparseArray.get with a default does not insert that default, so the position is kept only
     * when the index already has an entry, which STARTED creates.
     */
    private void setEndPosition(final int index, final long finalPosition) {
        final EventTimes eventTimes = mVideoEventTimes.get(index, new EventTimes(System.currentTimeMillis()));
        eventTimes.finalPosition = finalPosition;
    }

    /**
     * The listener runs on whichever thread completes the future. If connecting fails, the
     * exception is dropped, mMediaController stays null and initPlayer returns without setting
     * anything up.
     */
    private void setupMediaController() {
        final SessionToken sessionToken = new SessionToken(mContext, new ComponentName(mContext, MediaService.class));
        mControllerFuture = new MediaController.Builder(mContext, sessionToken).buildAsync();
        mControllerFuture.addListener(() -> {
            try {
                mMediaController = mControllerFuture.get();
            } catch (Exception ignore) {
            }
            Debug.v("mediaController: %s", mMediaController);
            initPlayer();
        }, MoreExecutors.directExecutor());
    }

    /**
     * Acts only when the item has a saved position strictly between 0 and its duration: it pauses,
     * seeks there and returns true so callers can skip their default move. The seek reaches
     * onPositionDiscontinuity, whose SEEK branch turns playWhenReady back on.
     */
    private boolean startNextAttachmentInProgress(final int index) {
        Debug.v("index: %d", index);
        final AttachmentAsset attachmentAsset = getAssetAtIndex(index);
        boolean isNextAttachmentInProgress = false;
        if (attachmentAsset != null && mMediaController != null) {
            final long duration = attachmentAsset.getDuration();
            final long startPosition = getStartPosition(index);
            if (startPosition > 0 && startPosition < duration) {
                isNextAttachmentInProgress = true;
                mMediaController.setPlayWhenReady(false);
                mMediaController.seekTo(index, startPosition);
            }
        }
        return isNextAttachmentInProgress;
    }

    /**
     * Orientation values other than landscape and portrait leave the UI unchanged.
     */
    private void updateOrientationUi(final int newOrientation) {
        Debug.v("orientation: %d", newOrientation);
        switch (newOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE -> {
                mFullscreen.setImageResource(R.drawable.ic_fab_close);
                mPlayerInfo.setVisibility(View.VISIBLE);
            }
            case Configuration.ORIENTATION_PORTRAIT -> {
                mFullscreen.setImageResource(R.drawable.icon_fullscreen);
                mPlayerInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * These three host callbacks only log.
     */
    @Override
    public void assetViewsUpdated() {
        Debug.v();
    }

    @Override
    public void contentSourceUpdated() {
        Debug.v();
    }

    @Override
    public void indexUpdated() {
        Debug.v();
    }

    /**
     * Reports ENDED for the current item, which also saves its progress, before stopping.
     */
    @Override
    public void notifyFinish() {
        Debug.v();
        if (mMediaController != null) {
            Debug.v("Stopping player");
            final int currentWindow = mMediaController.getCurrentMediaItemIndex();
            playerStateChanged(PlayerState.ENDED, currentWindow);
            mMediaController.stop();
        }
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        Debug.v();
        // Without this interface on the context the fragment runs standalone.
        if (context instanceof AssetDescriptionHostNotifications) {
            mAssetDescriptionHostNotifications = (AssetDescriptionHostNotifications) context;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.v();
        updateOrientationUi(newConfig.orientation);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Only the extra bundle's asset is read here; getAllAssets prefers the host list whenever
        // a host is attached.
        mIsolatedAttachment = mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
        for (final AttachmentAsset attachmentAsset : getAllAssets()) {
            // Other attachment types get no MediaItem, which is why media item indexes can differ
            // from host indexes.
            if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
                Debug.v("attachmentAsset: %s", attachmentAsset);
                // The media id is the asset id as a string, the key that getAssetAtIndex and
                // initPlayer match on; an empty display URL gives no artwork URI.
                final MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(attachmentAsset.getUrl())
                        .setMediaId(String.valueOf(attachmentAsset.getId()))
                        .setMediaMetadata(new MediaMetadata.Builder()
                                .setTitle(attachmentAsset.getDisplayTitle())
                                .setArtworkUri(TextUtils.isEmpty(attachmentAsset.getDisplayAttachmentUrl()) ? null : Uri.parse(attachmentAsset.getDisplayAttachmentUrl()))
                                .build())
                        .build();
                mMediaItems.add(mediaItem);
            }
        }
        Debug.v("size: %d", mMediaItems.size());
        // The connection starts before the view exists; see initPlayer for how the two are joined.
        setupMediaController();
    }

    @Override
    public @Nullable View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return mView = inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.v();
        releaseMediaController();
    }

    /**
     * The title is set before the load starts because the artwork listener compares against it.
     */
    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void onMediaMetadataChanged(@NonNull final MediaMetadata mediaMetadata) {
        Debug.v("mediaMetaData: %s", mediaMetadata);
        mPlayerTitle.setText(mediaMetadata.title);
        // Clears the previous item's artwork at once so it does not show while the new bitmap
        // loads; a null future below means there is nothing to load.
        mPlayerView.setDefaultArtwork(null);
        final ListenableFuture<Bitmap> bitmapFuture = mMediaBitmapLoader.loadBitmapFromMetadata(mediaMetadata);
        if (bitmapFuture != null) {
            bitmapFuture.addListener(() -> {
                try {
                    // Only apply the artwork if the track has not changed in the meantime
                    if (mPlayerView != null && mPlayerTitle.getText().equals(mediaMetadata.title)) {
                        final Drawable drawable = new BitmapDrawable(getResources(), bitmapFuture.get());
                        // The listener runs on the thread that completed the future, so the view
                        // change is posted to the view's thread.
                        mPlayerView.post(() -> mPlayerView.setDefaultArtwork(drawable));
                    }
                } catch (Exception ignore) {
                }
            }, MoreExecutors.directExecutor());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    /**
     * Play and pause toggled while READY are handled here; a change made while buffering is
     * reported when onPlaybackStateChanged reaches READY instead.
     */
    @Override
    public void onPlayWhenReadyChanged(final boolean playWhenReady, final int reason) {
        Debug.v("playWhenReady: %b; reason: %d", playWhenReady, reason);
        if (mMediaController.getPlaybackState() == Player.STATE_READY) {
            onPlayerReady(playWhenReady);
        }
    }

    /**
     * IDLE and ENDED both tell the host that playback is finished; READY reports STARTED, RESUME
     * or PAUSE through onPlayerReady.
     */
    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        Debug.v("playbackState: %d", playbackState);
        switch (playbackState) {
            case Player.STATE_IDLE -> {
                Debug.v("Player is idle.");
                finish();
            }
            case Player.STATE_BUFFERING -> Debug.v("Player is buffering.");
            case Player.STATE_READY -> {
                Debug.v("Player is ready to play.");
                onPlayerReady(mMediaController.getPlayWhenReady());
            }
            case Player.STATE_ENDED -> {
                Debug.v("Player ended playback.");
                finish();
            }
        }
    }

    /**
     * Only a short toast is shown; the player state is left as it is.
     */
    @Override
    public void onPlayerError(@NonNull final PlaybackException error) {
        Debug.v("error: %s", error);
        Toast.makeText(mContext, R.string.player_error_unable_to_play, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPositionDiscontinuity(@NonNull final Player.PositionInfo oldPosition,
                                        @NonNull final Player.PositionInfo newPosition,
                                        final int reason) {
        Debug.v("reason: %d", reason);
        switch (reason) {
            // On an automatic move, the new item jumps to its saved position if it has one, and
            // the old item is closed with its full duration as end position before the new one is
            // reported STARTED.
            case Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                Debug.v("Player is in transition to the next track");
                startNextAttachmentInProgress(newPosition.mediaItemIndex);
                final AttachmentAsset oldAttachmentAsset = getAssetAtIndex(oldPosition.mediaItemIndex);
                if (oldAttachmentAsset != null) {
                    setEndPosition(oldPosition.mediaItemIndex, oldAttachmentAsset.getDuration());
                    playerStateChanged(PlayerState.ENDED, oldPosition.mediaItemIndex);
                    playerStateChanged(PlayerState.STARTED, newPosition.mediaItemIndex);
                }
            }
            case Player.DISCONTINUITY_REASON_SEEK -> {
                Debug.v("Player is in seek");
                // Any seek resumes playback, including the paused seeks made by
                // startNextAttachmentInProgress and startNextAttachment.
                mMediaController.setPlayWhenReady(true);
                Debug.v("oldIndex: %d, newIndex: %d", oldPosition.mediaItemIndex, newPosition.mediaItemIndex);
                if (mMediaController.getPlaybackState() != Player.STATE_IDLE) {
                    // Seeks within one item report nothing here, since the wrapping player reports
                    // them as FAST_FORWARD or REWIND. A move to a higher index reports NEXT and to
                    // a lower one PREVIOUS, each after ENDED for the old item.
                    if (oldPosition.mediaItemIndex < newPosition.mediaItemIndex) {
                        playerStateChanged(PlayerState.ENDED, oldPosition.mediaItemIndex);
                        playerStateChanged(PlayerState.NEXT, newPosition.mediaItemIndex);
                    } else if (oldPosition.mediaItemIndex > newPosition.mediaItemIndex) {
                        playerStateChanged(PlayerState.ENDED, oldPosition.mediaItemIndex);
                        playerStateChanged(PlayerState.PREVIOUS, newPosition.mediaItemIndex);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        mPlayerOverlay = view.findViewById(R.id.player_overlay);
        mPlayerTitle = view.findViewById(R.id.player_title);
        mPlayerInfo = view.findViewById(R.id.player_info);
        mFullscreen = view.findViewById(R.id.fullscreen);
        mContentInfo = view.findViewById(R.id.content_info);
        mBookmarkImage = view.findViewById(R.id.image_bookmark);
        mBookmarkHolder = view.findViewById(R.id.image_bookmark_holder);
        mUpvote = view.findViewById(R.id.upvote);
        mDownvote = view.findViewById(R.id.downvote);
        mPlayerView = view.findViewById(R.id.player_view);
        mPlayerView.requestFocus();
        // One of initPlayer's two call sites; it does the setup only if the controller has already
        // connected.
        initPlayer();
        mBookmarkHolder.setOnClickListener(v -> {
            Debug.v();
            final AttachmentAsset currentAsset = getCurrentAsset();
            if (currentAsset != null) {
                // The icon flips at once, and the state from before the tap is passed to
                // AssetHelper.
                final boolean wasBookmarked = mBookmarkImage.isSelected();
                mBookmarkImage.setSelected(!wasBookmarked);
                AssetHelper.updateBookmarkState(mContext, currentAsset, null, mNavigationItemAsset, null, wasBookmarked);
            }
        });
        final View.OnClickListener upDownVoteOnClickListener = v -> {
            Debug.v();
            if (mAssetDescriptionHostNotifications != null) {
                // Passes whether the tapped button was selected when tapped and whether it is the
                // upvote; ratings are saved only through the host.
                mAssetDescriptionHostNotifications.saveRating(v.isSelected(), v.getId() == mUpvote.getId());
            }
        };
        mUpvote.setOnClickListener(upDownVoteOnClickListener);
        mDownvote.setOnClickListener(upDownVoteOnClickListener);
        mFullscreen.setOnClickListener(v -> {
            Debug.v("fullscreen button clicked");
            if (mAssetDescriptionHostNotifications != null) {
                // Asks the host for the opposite orientation; updateOrientationUi runs again from
                // onConfigurationChanged when the change reaches the fragment.
                final int newOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                mAssetDescriptionHostNotifications.requestOrientation(newOrientation);
            }
        });
        updateOrientationUi(getResources().getConfiguration().orientation);
        // Standalone playback has no content info and no orientation switching.
        if (mAssetDescriptionHostNotifications == null) {
            mContentInfo.setVisibility(View.INVISIBLE);
            mFullscreen.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVisibilityChanged(final int visibility) {
        Debug.v("visibility: %d", visibility);
        // Null before onViewCreated; the visibility value passes straight through, so the overlay
        // appears and hides with the controls.
        if (mPlayerOverlay != null) {
            mPlayerOverlay.setVisibility(visibility);
        }
    }

    @Override
    public void ratingUpdated() {
        Debug.v();
        final AttachmentAsset currentAsset = getCurrentAsset();
        // A null rating, when there is no current asset, is passed on as it is.
        final Integer rating = currentAsset != null ? currentAsset.getRatingState().getRating() : null;
        RatingHelper.updateUpDownRatingUI(mUpvote, mDownvote, rating);
    }

    /**
     * Moves to another item paused at its saved position, or at 0 when there is none; unlike
     * startNextAttachmentInProgress it always seeks, and playback resumes through the SEEK branch
     * of onPositionDiscontinuity.
     */
    public void startNextAttachment(final int index) {
        Debug.v("index: %d", index);
        final AttachmentAsset attachmentAsset = getAssetAtIndex(index);
        if (attachmentAsset != null && mMediaController != null) {
            final long duration = attachmentAsset.getDuration();
            final long startPosition = getStartPosition(index);
            mMediaController.setPlayWhenReady(false);
            mMediaController.seekTo(index, (startPosition >= duration) ? 0 : startPosition);
        }
    }

}
