/*
 * Gives a paging screen its list of assets, then builds and wires the ViewPager2 that pages
 * through them. In onCreate the assets come from the intent bundle when it carries them, and
 * otherwise loadAssets picks a loader by the navigation item's destination and resource id. Only
 * then is the subclass asked for its adapter, so setupAdapter can read mAssets. A page change
 * callback keeps mCurrentIndex on the shown page and then calls onPageSelectedBehavior, which
 * subclasses may override along with getOffscreenPageLimit.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the activities that page through a set of assets (ViewPager2 "view_pager"): the assets
 * come with the intent (FragmentFactory.KEY_ASSETS), or are loaded for the navigation item's
 * destination and resource. The subclass makes the adapter and gives it the assets.
 */
public abstract class BasePagerActivity extends BaseActivity {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected List<Asset> mAssets;
    /**
     * Made by the subclass in setupAdapter and set on mPager in onCreate.
     */
    protected BasePagerAdapter mAdapter;
    protected ViewPager2 mPager;
    /**
     * Starts at 0 and is updated only by the pager's page change callback.
     */
    protected int mCurrentIndex;

    /**
     * Called once from onCreate, after mAssets is filled and mPager is found, but before the
     * adapter is attached to the pager.
     */
    public abstract BasePagerAdapter setupAdapter();

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getBundleExtra(KEY_INTENT_EXTRA);
        ArrayList<Asset> assets = extras != null ? extras.getParcelableArrayList(FragmentFactory.KEY_ASSETS) : null;
        // A list from the intent is copied into a new ArrayList, so later changes to mAssets do
        // not touch the list read from the bundle.
        mAssets = assets != null ? new ArrayList<>(assets) : loadAssets(mNavigationItemAsset);
        // mAssets is never null here, because loadAssets always returns its own new list.
        Debug.v("destination: %s, assets: %d", mNavigationItemAsset.getNavigationDestination(), mAssets.size());

        mPager = findViewById(R.id.view_pager);
        mAdapter = setupAdapter();
        // Set before the adapter is attached, so the first layout already uses the subclass's
        // limit.
        mPager.setOffscreenPageLimit(getOffscreenPageLimit());
        mPager.setAdapter(mAdapter);
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Stored before the hook runs, so getCurrentIndex already returns the new page
                // inside onPageSelectedBehavior.
                mCurrentIndex = position;
                onPageSelectedBehavior(position);
            }
        });
    }

    // ------------------------------------------------------------------------------------------------------
    // Paging
    // ------------------------------------------------------------------------------------------------------

    protected int getOffscreenPageLimit() {
        // Overriding this lets a subclass keep more neighbouring pages built.
        return ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT;
    }

    protected void onPageSelectedBehavior(int position) {
        Debug.v(position);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * The card set of a destination: the category's flashcards (with their states) for card,
     * quiz, scenario and terminology sets, a quiz grouping's or a user quiz's, or the unanswered
     * questions of a category type for the rate-limit set.
     */
    @NonNull
    private List<Asset> loadAssets(@NonNull NavigationItemAsset navigationItemAsset) {
        String destination = navigationItemAsset.getNavigationDestination();
        int resourceId = navigationItemAsset.getResourceId();
        ArrayList<Asset> assets = new ArrayList<>();
        // The string is matched exactly as written; for this destination the resource id is passed
        // on as a category type.
        if ("internal_rete_limit_questions".equals(destination)) {
            assets.addAll(AssetHelper.loadUnansweredFlashcardsOfCategoryType(this, resourceId));
        } else if (NavigationDestination.isQuizGrouping(destination)) {
            assets.addAll(AssetHelper.loadQuizGroupingFlashcards(this, resourceId));
        } else if (NavigationDestination.isUserQuiz(destination)) {
            UserQuizAsset userQuizAsset = AssetHelper.loadUserQuizWithFlashcards(this, resourceId, true);
            // A user quiz that cannot be loaded leaves the list empty.
            if (userQuizAsset != null) {
                assets.addAll(userQuizAsset.getFlashcardAssets());
            }
        } else if (NavigationDestination.isFlashcard(destination) || NavigationDestination.isQuiz(destination)
                || NavigationDestination.isScenario(destination) || NavigationDestination.isTerminology(destination)) {
            assets.addAll(AssetHelper.loadFlashcards(this, resourceId, true));
        }
        // A destination that matches no branch gives an empty list, so the pager shows no pages.
        return assets;
    }
}
