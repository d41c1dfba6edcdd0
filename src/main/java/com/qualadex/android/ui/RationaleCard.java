package com.qualadex.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

/**
 * A card of a flashcard's rationale (its key takeaway, exam tip or explanation): the title the
 * layout gives it (attribute title) over the text (HTML).
 */
public class RationaleCard extends LinearLayout {

    private final TextView mTitle;
    private final ContentSmartView mContent;

    public RationaleCard(Context context) {
        this(context, null);
    }

    public RationaleCard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding);
        setPadding(0, padding / 2, 0, padding / 2);

        mTitle = new TextView(context);
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
        mTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        mTitle.setCompoundDrawablePadding(padding / 4);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RationaleCard);
        mTitle.setText(attributes.getText(R.styleable.RationaleCard_title));
        attributes.recycle();
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mContent = new ContentSmartView(context);
        mContent.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param flashcardAsset the flashcard the text explains
     * @param text           the text (HTML), or null for none
     * @param categoryAsset  the category the flashcard is shown in
     */
    public void setContent(@NonNull FlashcardAsset flashcardAsset, @Nullable String text, @Nullable CategoryAsset categoryAsset) {
        setContent(flashcardAsset, text, categoryAsset, false);
    }

    /**
     * @param isMatrixGrid whether the flashcard is a matrix grid, whose table tips point here with
     *                     the info icon: the title then carries that icon
     */
    public void setContent(@NonNull FlashcardAsset flashcardAsset, @Nullable String text, @Nullable CategoryAsset categoryAsset, boolean isMatrixGrid) {
        mContent.setContent(flashcardAsset, text);
        mTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(isMatrixGrid ? R.drawable.ic_question_info_i : 0, 0, 0, 0);
    }
}
