package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * The header of a card set: its title, the current card's number ("3 / 10") and a bar of the
 * cards done. A practice set's bar shows the cards tagged red, yellow and green; other sets show
 * one colour up to the current card.
 */
public class ProgressMeter extends LinearLayout {

    private final TextView mTitle;
    private final TextView mProgressNumber;
    private final View[] mSegments = new View[4];

    public ProgressMeter(Context context) {
        this(context, null);
    }

    public ProgressMeter(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding) / 2;
        setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        mTitle = new TextView(context);
        mTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mProgressNumber = new TextView(context);
        mProgressNumber.setTextColor(ContextCompat.getColor(context, R.color.text_tertiary));
        header.addView(mProgressNumber, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(ContextCompat.getColor(context, R.color.mastery_grey_xlight));
        int[] colors = {R.color.accent_two, R.color.accent_three, R.color.accent_four, android.R.color.transparent};
        for (int i = 0; i < mSegments.length; i++) {
            mSegments[i] = new View(context);
            mSegments[i].setBackgroundColor(ContextCompat.getColor(context, colors[i]));
            bar.addView(mSegments[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 0f));
        }
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.global_padding) / 2));
    }

    /**
     * The colour of the single-colour bar.
     */
    public void setColors(@NonNull Context context, @ColorRes int color) {
        mSegments[0].setBackgroundColor(ContextCompat.getColor(context, color));
    }

    public void updateTitle(@Nullable String title) {
        mTitle.setText(title);
    }

    public void updateProgressNumber(int current, int total) {
        mProgressNumber.setText(getContext().getString(R.string.progress_x_of_y, current, total));
    }

    /**
     * The tagged bar: red, yellow and green parts for the cards so tagged, out of total.
     */
    public void updateProgressBar(boolean animate, int total, int red, int yellow, int green) {
        setWeights(total, red, yellow, green);
    }

    /**
     * The single-colour bar, filled up to current of total.
     */
    public void updateProgressBar(boolean animate, int total, int current) {
        setWeights(total, current, 0, 0);
    }

    private void setWeights(int total, int... parts) {
        int done = 0;
        for (int i = 0; i < parts.length; i++) {
            ((LayoutParams) mSegments[i].getLayoutParams()).weight = parts[i];
            done += parts[i];
        }
        ((LayoutParams) mSegments[3].getLayoutParams()).weight = Math.max(0, total - done);
        for (View segment : mSegments) {
            segment.requestLayout();
        }
    }
}
