package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.TopicAsset;

/**
 * The case of a scenario question: the scenario's title and its text (HTML), above the question.
 * Hidden when the question has no scenario.
 */
public class ScenarioBoxView extends LinearLayout {

    private final TextView mTitle;
    private final ContentSmartView mContent;

    public ScenarioBoxView(Context context) {
        this(context, null);
    }

    public ScenarioBoxView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.mastery_grey_xlight));
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding);
        setPadding(padding, padding, padding, padding);

        mTitle = new TextView(context);
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
        mTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mContent = new ContentSmartView(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    /**
     * @param scenarioBox    the scenario's topic, or null for a question without one
     * @param categoryAsset  the category the question is shown in; its name titles a topic without one
     * @param flashcardAsset the question, or null when the box stands alone (a scenario review)
     */
    public void setScenarioBox(@Nullable TopicAsset scenarioBox, @Nullable CategoryAsset categoryAsset, @Nullable FlashcardAsset flashcardAsset) {
        if (scenarioBox == null) {
            setVisibility(GONE);
            return;
        }
        String title = scenarioBox.getTitle();
        if ((title == null || title.isEmpty()) && categoryAsset != null) {
            title = categoryAsset.getName();
        }
        mTitle.setText(title);
        mTitle.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
        mContent.setContent(scenarioBox, scenarioBox.getContent());
        setVisibility(VISIBLE);
    }
}
