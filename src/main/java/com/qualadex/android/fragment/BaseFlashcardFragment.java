/*
 * Shows one side of a flashcard as a vertical list whose rows a subclass-made FlashcardAdapter
 * draws. The category, question and stats may arrive before or after the view exists. Before it,
 * only the fields inherited from the superclass hold them, and onViewCreated hands the category
 * and flashcard to the new adapter. After it, each setter also pushes its value into the adapter
 * directly.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;

/**
 * A side of a flashcard shown as a list (RecyclerView "recycler_view" of the subclass's layout)
 * by a FlashcardAdapter: the subclass makes the adapter, this class keeps it fed with the
 * flashcard, its category and its stats.
 */
public abstract class BaseFlashcardFragment extends SuperFlashcardFragment {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected RecyclerView mRecyclerView;
    protected FlashcardAdapter mFlashcardAdapter;

    /**
     * Called once each time the view is created; the result goes straight into the RecyclerView,
     * so it must not be null.
     */
    @NonNull
    abstract FlashcardAdapter createAdapter();

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps BaseFragment's root view pointing at the current view, also after the view is
        // recreated.
        mView = view;

        // The adapter must exist before the replay below, and a new one is made per view, so no
        // adapter of a destroyed view is reused.
        mFlashcardAdapter = createAdapter();
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mFlashcardAdapter);
        // Values set while there was no view are handed to the adapter here; a null one is skipped
        // and leaves the adapter as created.
        if (mCategoryAsset != null) {
            mFlashcardAdapter.updateCategory(mCategoryAsset);
        }
        if (mFlashcardAsset != null) {
            mFlashcardAdapter.updateFlashcard(mFlashcardAsset);
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void setCategory(@NonNull CategoryAsset categoryAsset) {
        super.setCategory(categoryAsset);
        // Null until onViewCreated has run; until then the value is only kept by the superclass
        // call above.
        if (mFlashcardAdapter != null) {
            mFlashcardAdapter.updateCategory(categoryAsset);
            // Only the row at the adapter's question index is redrawn, not the whole list.
            mFlashcardAdapter.notifyItemChanged(mFlashcardAdapter.getQuestionIndex());
        }
    }

    @Override
    public void setQuestion(@NonNull FlashcardAsset flashcardAsset) {
        super.setQuestion(flashcardAsset);
        if (mFlashcardAdapter != null) {
            mFlashcardAdapter.updateFlashcard(flashcardAsset);
        }
    }

    public void updateFlashcardStats(@NonNull FlashcardMetaDataAsset flashcardMetaDataAsset) {
        // Stored even without an adapter, so the field holds the latest stats in either case.
        mFlashcardMetaDataAsset = flashcardMetaDataAsset;
        if (mFlashcardAdapter != null) {
            mFlashcardAdapter.updateFlashcardStats(mRecyclerView, flashcardMetaDataAsset);
        }
    }
}
