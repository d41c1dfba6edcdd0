/*
 * Base for the review screens. onCreate builds a ReviewAdapter and then, by navigation
 * destination, starts one or two view models. Their observers store the loaded flashcards,
 * scenario topic or category data in shared protected fields and then call the subclass hooks
 * updateStats, updateFlashcards and updateScenario. onViewCreated attaches the adapter to the
 * recycler view, and onDestroy logs a reviewed-quiz analytics event.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.ReviewAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CustomQuizReviewViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetsViewModel;
import com.qualadex.android.viewmodel.ScenarioReviewViewModel;

import java.util.ArrayList;
import java.util.HashMap;

abstract class ReviewFragment extends BaseFragment {

    /**
     * Created in onCreate before any view model starts, because every flashcard observer pushes
     * its list into it.
     */
    protected ReviewAdapter mAdapter;

    /**
     * Set here only by the custom-quiz observer; subclasses may also set it from their own loads.
     */
    protected CategoryInfoHolder mCategoryInfoHolder;

    /**
     * Stays null for any destination that starts no flashcard loading; subclasses must check for
     * that.
     */
    protected ArrayList<FlashcardAsset> mFlashcards;

    protected RecyclerView mRecyclerView;

    protected TopicAsset mTopicAsset;
    
    /**
     * One custom-quiz result carries both category info and flashcards. The fields are stored
     * before the adapter update and before updateFlashcards, so the hook sees the new data.
     * updateStats is not called on this path.
     */
    private void initCustomQuizReviewViewModel() {
        Debug.v();

        CustomQuizReviewViewModel customQuizReviewViewModel = new ViewModelProvider(this).get(CustomQuizReviewViewModel.class);
        customQuizReviewViewModel.setArguments(mNavigationItemAsset);
        customQuizReviewViewModel.getData().observe(this, data -> {
            Debug.v();
            mCategoryInfoHolder = data.categoryInfoHolder;
            mFlashcards = data.flashcardAssets;
            mAdapter.updateFlashcards(mFlashcards);
            // Gives accessibility services the item count, e.g. "List length: 12".
            mRecyclerView.setContentDescription("List length: " + mAdapter.getItemCount());
            updateFlashcards();
        });
        customQuizReviewViewModel.loadData(mContext);
    }

    private void initFlashcardAssetsViewModel() {
        Debug.v();

        FlashcardAssetsViewModel flashcardAssetsViewModel = new ViewModelProvider(this).get(FlashcardAssetsViewModel.class);
        flashcardAssetsViewModel.setArguments(mNavigationItemAsset);
        // updateStats runs before updateFlashcards, and both run after mFlashcards and the adapter
        // are updated.
        flashcardAssetsViewModel.getData().observe(this, flashcardAssets -> {
            Debug.v();
            mFlashcards = flashcardAssets;
            mAdapter.updateFlashcards(mFlashcards);
            mRecyclerView.setContentDescription("List length: " + mAdapter.getItemCount());
            updateStats();
            updateFlashcards();
        });
        flashcardAssetsViewModel.loadData(mContext);
    }

    private void initScenarioReviewViewModel() {
        ScenarioReviewViewModel scenarioReviewViewModel = new ViewModelProvider(this).get(ScenarioReviewViewModel.class);
        scenarioReviewViewModel.setArguments(mNavigationItemAsset);
        // Only stores the topic and calls updateScenario; flashcards for the same screen come from
        // a separate observer.
        scenarioReviewViewModel.getData().observe(this, topicAsset -> {
            Debug.v();
            mTopicAsset = topicAsset;
            updateScenario();
        });
        scenarioReviewViewModel.loadData(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mAdapter = new ReviewAdapter(mContext, mNavigationItemAsset);

        // Scenario reviews load both flashcards, for score and time, and the topic. A destination
        // not listed starts nothing.
        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "internal_quiz_grouping_review":
            case "internal_quiz_review":
                initFlashcardAssetsViewModel();
                break;
            case "internal_scenario_review":
                initFlashcardAssetsViewModel();
                initScenarioReviewViewModel();
                break;
            case "internal_custom_quiz_review":
                initCustomQuizReviewViewModel();
                break;
        }
    }

    @Override
    public void onDestroy() {
        HashMap<String,String> parameters = new HashMap<>();
        // Grouping reviews send the event with no category id; every other destination sends the
        // item's resource id as a string.
        if (!"internal_quiz_grouping_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            parameters.put(getString(R.string.property_quiz_category_id), String.valueOf(mNavigationItemAsset.getResourceId()));
        }
        Analytics.getInstance().trackEvent(R.string.event_reviewed_quiz, parameters);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        mRecyclerView.setAdapter(mAdapter);
    }

    protected abstract void updateFlashcards();

    protected abstract void updateScenario();

    protected abstract void updateStats();

}
