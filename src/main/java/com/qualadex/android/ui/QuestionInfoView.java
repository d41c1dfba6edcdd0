package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;
import com.qualadex.android.model.FlashcardMetaDataAsset;

/**
 * The header of a question: its place in the set ("Question 2 of 5") and, when the advanced stats
 * have loaded, how many users answered it correctly.
 */
public class QuestionInfoView extends LinearLayout {

    private final TextView mPositionText;
    private final TextView mStatsText;

    public QuestionInfoView(Context context) {
        this(context, null);
    }

    public QuestionInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mPositionText = new TextView(context);
        mPositionText.setTextColor(ContextCompat.getColor(context, R.color.text_tertiary));
        addView(mPositionText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mStatsText = new TextView(context);
        mStatsText.setTextColor(ContextCompat.getColor(context, R.color.text_tertiary));
        mStatsText.setVisibility(GONE);
        addView(mStatsText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param flashcardMetaDataAsset the question's answer statistics, or null while none
     * @param index                  the question's place in the set, from 0
     * @param size                   the number of questions in the set
     */
    public void setData(@Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, int index, int size) {
        mPositionText.setText(getContext().getString(R.string.question_x_of_y, index + 1, size));

        if (flashcardMetaDataAsset != null && flashcardMetaDataAsset.num_answered > 0) {
            int percent = Math.round(flashcardMetaDataAsset.num_answered_correctly * 100f / flashcardMetaDataAsset.num_answered);
            mStatsText.setText(getContext().getString(R.string.question_info_correct_answer_x, percent));
            mStatsText.setVisibility(VISIBLE);
        } else {
            mStatsText.setVisibility(GONE);
        }
    }
}
