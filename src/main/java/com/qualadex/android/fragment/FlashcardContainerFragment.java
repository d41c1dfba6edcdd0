/*
 * Base fragment for a pager page that shows one flashcard. It loads the card, its category and its
 * bookmark state through view models, and turns each update into a subclass callback or a menu
 * refresh. onCreate needs the inherited mAsset to already hold a FlashcardAsset and
 * mNavigationItemAsset to be set, because it casts and reads both right away. The bookmark
 * observer stores the state and invalidates the options menu, which rebuilds the importance item
 * from it. The menu actions toggle the bookmark, open a support email with the card's details, or
 * share the card.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.viewmodel.BookmarkStateViewModel;
import com.qualadex.android.viewmodel.CategoryAssetViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetViewModel;

import java.util.Locale;

public abstract class FlashcardContainerFragment extends BasePagerFragment {

    public static final long TIP_DELAY_HIDE_TIME = 5500; // in millis
    public static final long TIP_DELAY_SHOW_TIME = 2000; // in millis
    /**
     * Key into the navigation item's extra bundle that onCreate reads the share data from; when no
     * value is stored there, the share menu item is hidden.
     */
    public static final String KEY_FLASHCARD_SHARE_DATA = "key_flaschard_share_data";

    BookmarkStateViewModel mBookmarkStateViewModel;
    protected BookmarkState mBookmarkState;
    protected CategoryAsset mCategoryAsset;
    CategoryAssetViewModel mCategoryAssetViewModel;
    FlashcardAssetViewModel mFlashcardAssetViewModel;
    protected boolean mFlipped;
    protected FlashcardStatus mFlashcardStatus;
    protected FlashcardShareData mFlashcardShareData;
    protected Handler mHandler;
    protected Runnable mRunnableHideTip;
    protected Runnable mRunnableShowTip;

    /**
     * Binding the runnables once gives stable instances, which a Handler needs in order to cancel
     * a pending post with removeCallbacks.
     */
    public FlashcardContainerFragment() {
        mRunnableShowTip = this::showTip;
        mRunnableHideTip = this::hideTip;
    }

    static void resetFlashcard(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean save) {
        Debug.v("save: %b", save);

        // The save flag is passed through unchanged, and the third argument is always false from
        // here.
        AssetHelper.resetFlashcardState(context, flashcardAsset, false, save);
    }

    abstract void onCategoryUpdated();

    abstract void onFlashcardUpdated();

    /**
     * The title doubles as the stored favourite state, because toggleFavoriteMenuItem reads it
     * back, so the title and icon must be set together. If the drawable cannot be resolved, the
     * previous icon stays.
     */
    private void setFavoriteMenuItem(MenuItem menuItem, boolean isFavorite) {
        Debug.v("menuItem: %s, favorite: %b", menuItem, isFavorite);

        if (menuItem != null) {
            int drawableRes = R.drawable.ic_action_not_important;
            if (isFavorite) {
                menuItem.setTitle(R.string.mark_unimportant);
                drawableRes = R.drawable.ic_action_important;
            } else {
                menuItem.setTitle(R.string.mark_important);
            }
            Drawable drawable = ContextCompat.getDrawable(mContext, drawableRes);
            if (drawable != null) {
                menuItem.setIcon(drawable);
            }
        }
    }

    /**
     * No-op hook that subclasses override; mRunnableHideTip calls it.
     */
    protected void hideTip() {
    }

    /**
     * Sends the new flag to the bookmark view model and reloads it. The observer set in onCreate
     * then stores the result and invalidates the menu. Analytics are tracked only when a card is
     * marked, not when it is unmarked.
     */
    private void setFlashcardFavorite(boolean isFavorite) {
        Debug.v(isFavorite);
        if (mAsset != null) {
            mBookmarkStateViewModel.setArguments(mAsset.getId(), ((FlashcardAsset) mAsset).getCategoryId(), isFavorite);
            mBookmarkStateViewModel.loadData(mContext);
            if (isFavorite) {
                Analytics.getInstance().trackEvent(R.string.event_bookmarked_practice_question, mAnalyticsProperties);
            }
        }
    }

    /**
     * No-op hook that subclasses override; mRunnableShowTip calls it.
     */
    protected void showTip() {
    }

    private void showTalkToAnExpert() {
        Debug.v();
        String flashcardDetails = null;
        if (mAsset != null) {
            // Builds the category path followed by three HTML paragraphs with labelled question,
            // card id and rationale, which are then embedded in the email_intro string.
            flashcardDetails = String.format(Locale.getDefault(), "%s<p>%s: %s</p><p>%s: %s</p><p>%s: %s</p>",
                    Utils.generateCategoryPathString(mContext, mCategoryAsset),
                    getString(R.string.question), ((FlashcardAsset) mAsset).getQuestion(),
                    getString(R.string.flashcard_id), mAsset.getId(),
                    getString(R.string.explanation), ((FlashcardAsset) mAsset).getRationale());
        }

        // Assumes the fragment's context is an Activity.
        new Utils.SupportEmailIntentBuilder((Activity) mContext)
                .setBody(getString(R.string.email_intro, flashcardDetails) + Utils.getAppAndDeviceInfo(mContext))
                .startIntent();
    }

    private void toggleFavoriteMenuItem(MenuItem menuItem) {
        Debug.v();
        if (menuItem != null) {
            // Reads the current state from the title. If the title reads "mark unimportant", the
            // card is a favourite now, so isFavorite becomes false and the item flips back to
            // "mark important".
            boolean isFavorite = !((String) menuItem.getTitle()).equals(getString(R.string.mark_unimportant));
            setFavoriteMenuItem(menuItem, isFavorite);
            setFlashcardFavorite(isFavorite);
        }
    }

    private void updateFavoriteMenuItem(MenuItem menuItem) {
        Debug.v();
        if (mBookmarkState != null) {
            // A deleted bookmark means the card is not a favourite. While no state has loaded, the
            // item keeps its inflated defaults.
            setFavoriteMenuItem(menuItem, !mBookmarkState.isDeleted());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread.
        mHandler = new Handler();
        mFlashcardStatus = FlashcardStatus.getInstance(mContext);
        mFlashcardShareData = mNavigationItemAsset.getExtraBundle().getParcelable(KEY_FLASHCARD_SHARE_DATA);

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);

        mFlashcardAssetViewModel = viewModelProvider.get(FlashcardAssetViewModel.class);
        mFlashcardAssetViewModel.setArguments(mAsset.getId(), ((FlashcardAsset) mAsset).getCategoryId(), mNavigationItemAsset.getNavigationDestination(), true, true);
        // Each emission replaces mAsset, so later menu actions use the newest card.
        mFlashcardAssetViewModel.getData().observe(this, flashcardAsset -> {
            mAsset = flashcardAsset;
            onFlashcardUpdated();
        });
        mFlashcardAssetViewModel.loadData(mContext);

        // Not all FlashcardContainerFragments have a CategoryAsset
        if (!NavigationDestination.isQuizGrouping(mNavigationItemAsset.getNavigationDestination())) {
            mCategoryAssetViewModel = viewModelProvider.get(CategoryAssetViewModel.class);
            // For quiz groupings mCategoryAsset stays null, so updateCategoryTitle never changes
            // the toolbar title and the email path is built from null.
            mCategoryAssetViewModel.setArguments(mNavigationItemAsset, ((FlashcardAsset)mAsset).getCategoryId());
            mCategoryAssetViewModel.getData().observe(this, categoryAsset -> {
                mCategoryAsset = categoryAsset;
                onCategoryUpdated();
            });
            mCategoryAssetViewModel.loadData(mContext);
        }

        // Learning modules show no options menu, so bookmarks are not loaded
        if ("internal_learning_module_asset".equals(mNavigationItemAsset.getNavigationDestination())) {
            setHasOptionsMenu(false);
        }
        else {
            mBookmarkStateViewModel = viewModelProvider.get(BookmarkStateViewModel.class);
            // A null flag here only loads the existing state; setFlashcardFavorite reuses this
            // same view model with a boolean to write it.
            mBookmarkStateViewModel.setArguments(mAsset.getId(), ((FlashcardAsset)mAsset).getCategoryId(), null);
            mBookmarkStateViewModel.getData().observe(this, bookmarkState -> {
                mBookmarkState = bookmarkState;
                ((Activity) mContext).invalidateOptionsMenu();
            });
            mBookmarkStateViewModel.loadData(mContext);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Debug.v();
        // The menu is filled only while the fragment is resumed; otherwise it is left empty and
        // the superclass is not called.
        if (isResumed()) {
            // The product variable suppresses only the flashcard items; the category title and the
            // superclass menu still run.
            if (!AssetHelper.loadProductVar(mContext, getString(R.string.hide_overflow_menu), false)) {
                inflater.inflate(R.menu.menu_flashcard, menu);
                MenuItem menuItem = menu.findItem(R.id.action_mark_importance);
                if (menuItem != null) {
                    updateFavoriteMenuItem(menuItem);
                }
                MenuItem shareMenuItem = menu.findItem(R.id.action_share);
                if (shareMenuItem != null) {
                    if (mFlashcardShareData == null) {
                        shareMenuItem.setVisible(false);
                    }
                }
            }

            updateCategoryTitle();
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Debug.v(item);
        int itemId = item.getItemId();
        if (itemId == R.id.action_mark_importance) {
            toggleFavoriteMenuItem(item);
            return true;
        }

        if (itemId == R.id.action_talk_to_an_expert) {
            showTalkToAnExpert();
            Analytics.getInstance().trackEvent(R.string.event_improved_asset, mAnalyticsProperties);
            return true;
        }

        if (itemId == R.id.action_share) {
            // The source property is added to the shared analytics map before sharing, so the
            // share event carries it.
            addAnalyticsProperty(R.string.property_source, mContext.getString(R.string.value_question));
            ShareHelper.shareFlashcard((Activity) mContext,
                    mFlashcardShareData,
                    mAsset.getId(),
                    mAnalyticsProperties);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    void updateCategoryTitle() {
        Debug.v("visible: %b, category: %s", isResumed(), mCategoryAsset == null ? "null" : mCategoryAsset.getName());
        // The title changes only when both conditions hold. For that reason the method is called
        // from onCreateOptionsMenu as well as, presumably, from subclasses once the category
        // arrives.
        if (isResumed() && mCategoryAsset != null) {
            setToolbarTitle(mCategoryAsset.getName());
        }
    }

    void updateFlashcardStatus(int newStatus) {
        Debug.v(newStatus);
        if (mAsset != null) {
            // A zero status is ignored, so neither the stored state nor the analytics property is
            // written.
            if (newStatus != 0) {
                AssetHelper.updateFlashcardState(mContext, (FlashcardAsset) mAsset, newStatus, null, null, null, null);
                addAnalyticsProperty(R.string.property_asset_marked_as, mFlashcardStatus.getStatusString(newStatus));
            }
        }
    }
}
