/*
 * Shows the question side of a flashcard and records the user's answer. The adapter reports each
 * change of the answer through updateSubmitButton, which keeps Submit enabled only while QuizUtils
 * finds an answer. On submit, the answer is graded, the flashcard state is stored with the seconds
 * since the view was created, a rate-limit credit is used for the card, and the container flips to
 * the back.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardFrontAdapter;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.HashMap;

/**
 * The front of a flashcard: the question and its answers to choose from. Submit grades the
 * answer, stores it in the flashcard's state (with the time spent), uses a free-question credit
 * where the set is rate limited, and flips the page.
 */
public class FlashcardFrontFragment extends BaseFlashcardFragment {

    /**
     * Stays null until onViewCreated, so updateSubmitButton checks it before use.
     */
    private Button mSubmitButton;
    /**
     * Recorded from elapsedRealtime, which is not affected by changes to the wall clock.
     */
    private long mStartTime;

    public static FlashcardFrontFragment newInstance(@NonNull FlashcardAsset flashcardAsset, @Nullable CategoryAsset categoryAsset,
                                                     @NonNull NavigationItemAsset navigationItemAsset,
                                                     @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, int index, int size) {
        FlashcardFrontFragment fragment = new FlashcardFrontFragment();
        fragment.setArguments(buildArguments(flashcardAsset, categoryAsset, navigationItemAsset, flashcardMetaDataAsset, index, size));
        return fragment;
    }

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flashcard_front, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Timing starts when the view is created, not when the fragment is made.
        mStartTime = SystemClock.elapsedRealtime();

        mSubmitButton = view.findViewById(R.id.btn_submit);
        // The answer-order touch helper is attached after the button so ordering answers can
        // change the answer and reach updateSubmitButton.
        mSubmitButton.setOnClickListener(v -> submit());
        ((FlashcardFrontAdapter) mFlashcardAdapter).createOrderedResponseTouchHelper().attachToRecyclerView(mRecyclerView);
        // Sets the button's first state from any answer the card already holds.
        updateSubmitButton();
    }

    @NonNull
    @Override
    FlashcardAdapter createAdapter() {
        QuestionContainerFragment questionContainer = getQuestionContainer();
        HashMap<String, String> analyticsProperties = questionContainer != null ? questionContainer.mAnalyticsProperties : new HashMap<>();
        // The last argument is the callback the adapter uses to report answer changes.
        return new FlashcardFrontAdapter(mContext, mFlashcardMetaDataAsset, analyticsProperties, mIndex, mSize, this::updateSubmitButton);
    }

    /**
     * A newly set question may already hold an answer, so the button is recomputed after the base
     * class stores it.
     */
    @Override
    public void setQuestion(@NonNull FlashcardAsset flashcardAsset) {
        super.setQuestion(flashcardAsset);
        updateSubmitButton();
    }

    // ------------------------------------------------------------------------------------------------------
    // Answering
    // ------------------------------------------------------------------------------------------------------

    private void updateSubmitButton() {
        // Calls before the view exists or before a flashcard is set do nothing.
        if (mSubmitButton != null && mFlashcardAsset != null) {
            mSubmitButton.setEnabled(QuizUtils.hasAnswer(mFlashcardAsset));
        }
    }

    /**
     * Grades and stores the answer, then flips the page.
     */
    void submit() {
        // Submitting with no answer does nothing, the same rule that keeps the button disabled.
        if (mFlashcardAsset == null || !QuizUtils.hasAnswer(mFlashcardAsset)) {
            return;
        }
        boolean correct = QuizUtils.isAnsweredCorrectly(mContext, mFlashcardAsset);
        // Whole seconds, truncated: for example 12,999 ms spent gives 12.
        int timeInSeconds = (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
        // Keeps the card's current status id, or 0 when it has no state yet, so submitting does
        // not change the tag.
        int status = mFlashcardAsset.getFlashcardState() != null ? mFlashcardAsset.getFlashcardState().getFlashcardStatusId() : 0;
        Debug.v("flashcard: %d, correct: %b, seconds: %d", mFlashcardAsset.getId(), correct, timeInSeconds);

        AssetHelper.updateFlashcardState(mContext, mFlashcardAsset, status, correct, timeInSeconds, QuizUtils.getRawAnswerData(mFlashcardAsset), null);
        // A credit is used for this card in its category under the current destination.
        RateLimitHelper.getInstance(mContext).useCredit(mFlashcardAsset.getCategoryId(), mFlashcardAsset.getId(), mNavigationItemAsset.getNavigationDestination());

        // The state is stored before the flip, so the back side can show the result.
        QuestionContainerFragment questionContainer = getQuestionContainer();
        if (questionContainer != null) {
            questionContainer.flip();
        }
    }
}
