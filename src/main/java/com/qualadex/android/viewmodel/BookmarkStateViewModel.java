/*
 * Reads or toggles the bookmark state of one flashcard within a category on a worker thread.
 * setArguments stores both ids and an optional flag: a null flag means load the stored state, and
 * a non-null flag means write its opposite, for example true writes false. The flashcard and
 * category are loaded first, and the result is whatever state the load or update returns.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

public class BookmarkStateViewModel extends BaseViewModel<BookmarkState> {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private int mFlashcardId;
    private int mCategoryId;
    private Boolean bBookmarked;

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void setArguments(int flashcardId, int categoryId, @Nullable Boolean bookmarked) {

        // Store parameters.
        mFlashcardId = flashcardId;
        mCategoryId = categoryId;
        bBookmarked = bookmarked;
    }

    // ------------------------------------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------------------------------------

    @WorkerThread
    @Override
    BookmarkState doWork(@NonNull Context context) {

        Debug.v();

        FlashcardAsset flashcardAsset = AssetHelper.loadFlashcard(context,
                mFlashcardId, mCategoryId, false, false, false, false);

        // The category is loaded even when the flashcard is missing, but it is used only when the
        // flashcard loads.
        CategoryAsset categoryAsset = AssetHelper.loadCategory(context.getContentResolver(), mCategoryId, false, false);

        BookmarkState bookmarkState = new BookmarkState();

        // Only update the bookmark state if the flashcard asset is valid.
        if (flashcardAsset != null) {

            // When the flashcard does not load, the empty BookmarkState created above is returned
            // whatever the flag.
            if (bBookmarked == null) {
                bookmarkState = AssetHelper.loadBookmarkState(context, flashcardAsset, categoryAsset);

            } else {
                // The write happens on each doWork run, so two loadData calls with the same flag
                // write the same target value twice rather than flipping back.
                bookmarkState = AssetHelper.updateBookmarkState(context, flashcardAsset, categoryAsset, categoryAsset, categoryAsset, !bBookmarked);
            }
        }

        Debug.v("bookmarkState: %s", bookmarkState);
        return bookmarkState;
    }
}
