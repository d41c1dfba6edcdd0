package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardResultsAdapter;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentSmartView;

import java.util.HashMap;

/**
 * The back of an answered flashcard, in its plainest form: the question with the answers marked,
 * whether the answer was correct and the explanation. A practice question is then tagged (red,
 * yellow, green) to move on; other sets move on with Next.
 */
public class FlashcardBackFragment extends BaseFlashcardFragment {

    public static FlashcardBackFragment newInstance(@NonNull FlashcardAsset flashcardAsset, @Nullable CategoryAsset categoryAsset,
                                                    @NonNull NavigationItemAsset navigationItemAsset,
                                                    @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, int index, int size) {
        FlashcardBackFragment fragment = new FlashcardBackFragment();
        fragment.setArguments(buildArguments(flashcardAsset, categoryAsset, navigationItemAsset, flashcardMetaDataAsset, index, size));
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flashcard_back, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean tagged = NavigationDestination.isFlashcard(mNavigationItemAsset.getNavigationDestination())
                && !NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination());
        view.findViewById(R.id.tag_buttons).setVisibility(tagged ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_next).setVisibility(tagged ? View.GONE : View.VISIBLE);

        FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(mContext);
        view.findViewById(R.id.btn_red).setOnClickListener(v -> tag(flashcardStatus.red));
        view.findViewById(R.id.btn_yellow).setOnClickListener(v -> tag(flashcardStatus.yellow));
        view.findViewById(R.id.btn_green).setOnClickListener(v -> tag(flashcardStatus.green));
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            QuestionContainerFragment questionContainer = getQuestionContainer();
            if (questionContainer != null) {
                questionContainer.unflipReviewedFlashcard(mCategoryAsset);
            }
        });
        renderResult();
    }

    @NonNull
    @Override
    FlashcardAdapter createAdapter() {
        QuestionContainerFragment questionContainer = getQuestionContainer();
        HashMap<String, String> analyticsProperties = questionContainer != null ? questionContainer.mAnalyticsProperties : new HashMap<>();
        return new FlashcardResultsAdapter(mContext, mFlashcardMetaDataAsset, analyticsProperties, mIndex, mSize);
    }

    @Override
    public void setQuestion(@NonNull FlashcardAsset flashcardAsset) {
        super.setQuestion(flashcardAsset);
        renderResult();
    }

    private void renderResult() {
        if (mView == null || mFlashcardAsset == null) {
            return;
        }
        ((TextView) mView.findViewById(R.id.status_text)).setText(Utils.isAnsweredCorrectly(mContext, mFlashcardAsset) ? R.string.correct : R.string.incorrect);
        ((ContentSmartView) mView.findViewById(R.id.explanation)).setContent(mFlashcardAsset, mFlashcardAsset.getRationale());
    }

    private void tag(int status) {
        QuestionContainerFragment questionContainer = getQuestionContainer();
        if (questionContainer != null) {
            questionContainer.unflipTaggedFlashcard(status);
        }
    }
}
