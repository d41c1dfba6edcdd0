/*
 * Shows the review of a finished scenario: the topic in a ScenarioBoxView, plus a score and an
 * average answer time computed from the flashcard states. Data arrives through the base class
 * observers, which call updateStats and updateScenario. onViewCreated calls both as well. Each
 * does nothing while its views are missing, so the views are filled from whichever call comes
 * after both the views and the data exist.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ScenarioBoxView;

public class ScenarioReviewFragment extends ReviewFragment {

    private ScenarioBoxView mScenarioBoxView;

    private TextView mScoreValue;
    private TextView mTimeValue;

    public static ScenarioReviewFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        ScenarioReviewFragment scenarioReviewFragment = new ScenarioReviewFragment();
        scenarioReviewFragment.setArguments(arguments);
        return scenarioReviewFragment;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();
        return mView = inflater.inflate(R.layout.fragment_review_scenario, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
        // The toolbar shows the scenario item's own name.
        setToolbarTitle(mNavigationItemAsset.getName());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();
        mScenarioBoxView = view.findViewById(R.id.scenario_box);
        mScoreValue = view.findViewById(R.id.score_value);
        mTimeValue = view.findViewById(R.id.time_value);

        // A view made again after the data came in is filled from that data, which is not delivered again.
        updateStats();
        updateScenario();
    }

    @Override
    protected void updateFlashcards() {
        Debug.v();
    }

    @Override
    protected void updateScenario() {
        Debug.v();

        if (mScenarioBoxView != null) {
            // The box gets a minimal CategoryAsset holding only the item's resource id and name.
            CategoryAsset categoryAsset = new CategoryAsset();
            categoryAsset.setId(mNavigationItemAsset.getResourceId());
            categoryAsset.setName(mNavigationItemAsset.getName());
            mScenarioBoxView.setScenarioBox(mTopicAsset, categoryAsset, null);
        }
    }

    @Override
    protected void updateStats() {
        Debug.v();

        // Needs both the data and the views, since it is called both from the flashcard observer
        // and from onViewCreated.
        if ((mFlashcards != null) && (mTimeValue != null) && (mScoreValue != null)) {
            int questionsCompleted = mFlashcards.size();
            int score = 0;
            long time = 0L;
            for (FlashcardAsset flashcardAsset : mFlashcards) {
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                // A card with no state adds neither score nor time but still counts in
                // questionsCompleted, which lowers the average.
                if (flashcardState != null) {
                    if (Boolean.TRUE.equals(flashcardState.getCorrect())) {
                        score += 1;
                    }
                    time += flashcardState.getTimeInSeconds();
                }
            }
            // Example: 3 cards totalling 250 s give an average of 83 s, shown as 1 minute and 23
            // seconds. Zero cards give 0 instead of a division by zero.
            long averageTimeInSeconds = (questionsCompleted != 0) ? (time / questionsCompleted) : 0;
            long averageMinutes = (averageTimeInSeconds / 60);
            long averageSeconds = (averageTimeInSeconds % 60);
            mTimeValue.setText(getString(R.string.time_format, averageMinutes, averageSeconds));
            mScoreValue.setText(getString(R.string.stats_format, score, questionsCompleted));
        }
    }

}
