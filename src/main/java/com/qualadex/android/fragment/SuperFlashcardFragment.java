/*
 * Carries the state one flashcard side needs. buildArguments packs the flashcard, category,
 * navigation item, stats and position into a Bundle, and onCreate reads all of them except the
 * navigation item back into the protected fields that subclasses draw from. The navigation item is
 * stored under BaseActivity's key and is not read back here. After creation the flashcard and
 * category fields change only through setQuestion and setCategory, which swap the field and redraw
 * nothing. getQuestionContainer lets a side reach the page that hosts it.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of what a question page (QuestionContainerFragment) shows in its container: one side of a
 * flashcard. It is made with the flashcard, its category, the set's navigation item, the
 * flashcard's stats and its place in the set, and the page pushes newer flashcard and category
 * data to it.
 */
public abstract class SuperFlashcardFragment extends BaseFragment {

    /**
     * buildArguments writes these keys and onCreate reads them, so a key changed in one place must
     * change in the other, or onCreate reads null or 0.
     */
    static final String KEY_FLASHCARD_ASSET = "key_flashcard_asset";
    static final String KEY_CATEGORY_ASSET = "key_category_asset";
    static final String KEY_FLASHCARD_META_DATA_ASSET = "key_flashcard_meta_data_asset";
    static final String KEY_INDEX = "key_index";
    static final String KEY_SIZE = "key_size";

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected FlashcardAsset mFlashcardAsset;
    protected CategoryAsset mCategoryAsset;
    protected FlashcardMetaDataAsset mFlashcardMetaDataAsset;
    /**
     * Position of this flashcard in its set and the set's size, as passed to buildArguments; for
     * example, index 2 with size 10. getInt yields 0 for either when the key is absent.
     */
    protected int mIndex;
    protected int mSize;

    /**
     * Category and stats may be null. putParcelable stores the null and onCreate reads null back,
     * so subclasses must handle a missing category or missing stats.
     */
    static Bundle buildArguments(@NonNull FlashcardAsset flashcardAsset, @Nullable CategoryAsset categoryAsset,
                                 @NonNull NavigationItemAsset navigationItemAsset, @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
                                 int index, int size) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_FLASHCARD_ASSET, flashcardAsset);
        args.putParcelable(KEY_CATEGORY_ASSET, categoryAsset);
        args.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        args.putParcelable(KEY_FLASHCARD_META_DATA_ASSET, flashcardMetaDataAsset);
        args.putInt(KEY_INDEX, index);
        args.putInt(KEY_SIZE, size);
        return args;
    }

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws IllegalStateException when the fragment has no arguments, so it
        // must be given the Bundle from buildArguments before it is created.
        Bundle arguments = requireArguments();
        mFlashcardAsset = arguments.getParcelable(KEY_FLASHCARD_ASSET);
        mCategoryAsset = arguments.getParcelable(KEY_CATEGORY_ASSET);
        mFlashcardMetaDataAsset = arguments.getParcelable(KEY_FLASHCARD_META_DATA_ASSET);
        mIndex = arguments.getInt(KEY_INDEX);
        mSize = arguments.getInt(KEY_SIZE);
        Debug.v("flashcard: %s", mFlashcardAsset);
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void setCategory(@NonNull CategoryAsset categoryAsset) {
        // Only the field is replaced; a subclass that already drew the old category has to redraw
        // on its own.
        mCategoryAsset = categoryAsset;
    }

    public void setQuestion(@NonNull FlashcardAsset flashcardAsset) {
        mFlashcardAsset = flashcardAsset;
    }

    /**
     * The question page showing this side, or null when shown elsewhere.
     */
    @Nullable
    QuestionContainerFragment getQuestionContainer() {
        // getParentFragment is null when the fragment sits directly in an activity; instanceof is
        // false for null, so null is returned then as well.
        return getParentFragment() instanceof QuestionContainerFragment ? (QuestionContainerFragment) getParentFragment() : null;
    }
}
