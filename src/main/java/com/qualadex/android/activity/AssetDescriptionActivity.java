/*
 * Shows one entry of a list of asset descriptions handed over in the navigation item's extra
 * bundle, and lets the hosted fragment move between entries, rate the current one and close the
 * screen through the host notifications interface. The list and start index are read once in
 * onCreate. A view model then reloads the same assets, and its result replaces the in-memory
 * entries position by position before the first fragment is placed. The child fragment in the
 * container is looked up on each call, and index changes, ratings and the finish are passed on to
 * it when one is present.
 */
package com.qualadex.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetDescriptionChildNotifications;
import com.qualadex.android.AssetDescriptionHostNotifications;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.fragment.AssetDescriptionListFragment;
import com.qualadex.android.fragment.PlayerFragment;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.viewmodel.AssetDescriptionListViewModel;

import java.util.ArrayList;

/**
 * Hosts the screen of one asset description of a list (decks, topics, attachments; extras of the
 * navigation item, see FragmentFactory.startAssetDescriptionActivity): the player for audio and
 * video attachments, which plays the list's other audio and video attachments after it, else the
 * list itself. The assets are read again from the store (with their playback and rating states)
 * before the screen is shown. The activity handles rotation itself: landscape is the player's
 * full screen.
 */
public class AssetDescriptionActivity extends BaseActivity implements AssetDescriptionHostNotifications {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private final ArrayList<AssetDescription> mAssets = new ArrayList<>();
    /**
     * Position of the shown asset in mAssets. It stays within 0..size-1 while the list is
     * non-empty, because onCreate clamps it and setCurrentIndex ignores out-of-range values.
     */
    private int mCurrentIndex;

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    public int getContentView() {
        return R.layout.activity_view;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate must run first, because BaseActivity.onCreate sets mNavigationItemAsset
        // and never leaves it null.
        Bundle extraBundle = mNavigationItemAsset.getExtraBundle();
        ArrayList<AssetDescription> assetDescriptions = extraBundle.getParcelableArrayList(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_LIST);
        if (assetDescriptions != null) {
            mAssets.addAll(assetDescriptions);
        }
        // Clamps the requested index into the list: with 3 assets a stored 5 becomes 2 and -1
        // becomes 0, and a missing key reads as 0. With an empty list min gives -1 and max lifts
        // it to 0, and the empty check below then ends the screen.
        mCurrentIndex = Math.max(0, Math.min(extraBundle.getInt(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_INDEX), mAssets.size() - 1));
        Debug.v("assets: %d, index: %d", mAssets.size(), mCurrentIndex);
        // With nothing to show, the activity closes before any back callback, view model or
        // fragment is set up.
        if (mAssets.isEmpty()) {
            finish();
            return;
        }

        // Back, including the toolbar's up button that BaseActivity routes to the dispatcher, goes
        // through onFinished so the child is notified.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onFinished();
            }
        });
        // onConfigurationChanged handles later rotations; this call sets the toolbar for the
        // orientation the screen starts in.
        updateOrientationUi(getResources().getConfiguration().orientation);

        AssetDescriptionListViewModel viewModel = new ViewModelProvider(this).get(AssetDescriptionListViewModel.class);
        // A separate list is handed over so the view model's list and mAssets are different lists;
        // the elements themselves are shared.
        viewModel.setAssetDescriptions(new ArrayList<>(mAssets));
        // A loaded list shorter or longer than mAssets only updates the positions both lists have,
        // so indexes keep pointing at the same entries.
        viewModel.getData().observe(this, loaded -> {
            // Each asset as stored now; one no longer in the store stays as it was given.
            for (int i = 0; i < loaded.size() && i < mAssets.size(); i++) {
                if (loaded.get(i) != null) {
                    mAssets.set(i, loaded.get(i));
                }
            }
            setToolbarTitle(mAssets.get(mCurrentIndex).getDisplayTitle());
            // Only a delivery that finds the container empty places a fragment; later deliveries,
            // or a fragment restored by the fragment manager, only refresh the data and the title.
            if (mFragmentManager.findFragmentById(R.id.container) == null) {
                mFragmentManager.beginTransaction().replace(R.id.container, createFragment(mAssets.get(mCurrentIndex))).commit();
            }
        });
        // Loading starts after the observer is registered, so the first result reaches it.
        viewModel.loadData(mContext);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation does not recreate this activity, so the toolbar is shown or hidden here for the
        // new orientation.
        updateOrientationUi(newConfig.orientation);
    }

    // ------------------------------------------------------------------------------------------------------
    // AssetDescriptionHostNotifications
    // ------------------------------------------------------------------------------------------------------

    @Override
    public ArrayList<AssetDescription> getAllAssets() {
        // Returns the live list, not a copy, so the child sees entries replaced by the reload and
        // any change it makes affects the host.
        return mAssets;
    }

    @Override
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    public void setCurrentIndex(int index) {
        Debug.v("index: %d", index);
        // Out-of-range indexes are dropped without telling the child, which keeps mCurrentIndex
        // valid for saveRating and the title.
        if (index < 0 || index >= mAssets.size()) {
            return;
        }
        mCurrentIndex = index;
        setToolbarTitle(mAssets.get(index).getDisplayTitle());
        AssetDescriptionChildNotifications child = getChild();
        if (child != null) {
            child.indexUpdated();
        }
    }

    /**
     * Closes the host once: the child is told first, so that it reports and saves where the user
     * left off.
     */
    @Override
    public void onFinished() {
        Debug.v();
        // Guards against a second call, such as back pressed again while closing, which would
        // notify the child twice.
        if (isFinishing()) {
            return;
        }
        finish();
        AssetDescriptionChildNotifications child = getChild();
        if (child != null) {
            child.notifyFinish();
        }
    }

    @Override
    public void saveRating(boolean isSelected, boolean isUpvote) {
        // Only attachments have their rating saved, but the child is told in every case so it can
        // refresh.
        AssetDescription assetDescription = mAssets.get(mCurrentIndex);
        Debug.v("asset: %d, isSelected: %b, isUpvote: %b", assetDescription.getId(), isSelected, isUpvote);
        if (assetDescription instanceof AttachmentAsset attachmentAsset) {
            RatingHelper.saveUpDownRating(mContext, attachmentAsset, RatingHelper.getNewUpDownRating(isSelected, isUpvote));
        }
        AssetDescriptionChildNotifications child = getChild();
        if (child != null) {
            child.ratingUpdated();
        }
    }

    @Override
    public void requestOrientation(int orientation) {
        Debug.v("orientation: %d", orientation);
        // The value is passed straight to the platform as a screen-orientation request, such as
        // landscape for full screen.
        setRequestedOrientation(orientation);
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * The screen of an asset: the player for audio and video, the list for the rest.
     */
    @NonNull
    private Fragment createFragment(@NonNull AssetDescription assetDescription) {
        // Only audio or video attachments get the player. Both fragments receive the same
        // navigation item, not the chosen asset; the asset only picks the fragment type.
        if (assetDescription instanceof AttachmentAsset attachmentAsset
                && MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset)) {
            return PlayerFragment.newInstance(mNavigationItemAsset);
        }
        return AssetDescriptionListFragment.newInstance(mNavigationItemAsset);
    }

    @Nullable
    private AssetDescriptionChildNotifications getChild() {
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
        // Null when the container is empty or holds a fragment that does not implement the child
        // interface, so every caller checks before notifying.
        return fragment instanceof AssetDescriptionChildNotifications ? (AssetDescriptionChildNotifications) fragment : null;
    }

    /**
     * Landscape is full screen: the toolbar is hidden.
     */
    private void updateOrientationUi(int orientation) {
        // When there is no support action bar nothing changes.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }
}
