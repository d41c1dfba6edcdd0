package com.qualadex.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The performance section of a quiz's results: the score (correct of answered, and a bar filling
 * to the share correct), the average time per question and the longest streak.
 */
public class PerformanceStatsView extends LinearLayout {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private final ProgressBar mScoreBar;
    private final TextView mScoreText;
    private final TextView mTimeText;
    private final TextView mLongestStreakText;
    private boolean mLongestStreakVisible = true;

    public PerformanceStatsView(Context context) {
        this(context, null);
    }

    public PerformanceStatsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mScoreBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mScoreBar.setMax(100);
        addView(mScoreBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mScoreText = addText(context);
        mTimeText = addText(context);
        mLongestStreakText = addText(context);
    }

    private TextView addText(@NonNull Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * Shows the stats of a category list: the holder's totals, or with parentStats those of the
     * parent category alone. The longest streak is the parent category's when given, else the
     * holder's. Without a holder the section waits for startPerformanceSectionAnimations.
     *
     * @param animate whether the score bar fills in an animation
     */
    public void setData(@NonNull NavigationItemAsset navigationItemAsset, @Nullable CategoryInfoHolder categoryInfoHolder,
                        @Nullable CategoryInfo parentCategoryInfo, boolean parentStats, boolean animate) {
        Debug.v("destination: %s, holder: %s, parent: %s", navigationItemAsset.getNavigationDestination(), categoryInfoHolder, parentCategoryInfo);
        if (categoryInfoHolder == null) {
            return;
        }
        final boolean fromParent = parentStats && parentCategoryInfo != null;
        final int correct = fromParent ? parentCategoryInfo.correct : categoryInfoHolder.allCorrectTotal;
        final int total = correct + (fromParent ? parentCategoryInfo.incorrect : categoryInfoHolder.allIncorrectTotal);
        final long time = fromParent ? parentCategoryInfo.time : categoryInfoHolder.allTime;
        final int longestStreak = parentCategoryInfo != null ? parentCategoryInfo.longestStreak : categoryInfoHolder.allLongestStreak;
        final int averageSeconds = total != 0 ? (int) (time / total) : 0;
        if (animate) {
            startPerformanceSectionAnimations(correct, total, 0, averageSeconds, longestStreak);
        } else {
            render(correct, total, 0, averageSeconds, longestStreak);
            mScoreBar.setProgress(getPercent(correct, total));
        }
    }

    public void setLongestStreakVisible(boolean visible) {
        mLongestStreakVisible = visible;
        mLongestStreakText.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Shows the score and times, the bar filling to the share correct; outerCounts fills the
     * bar's outer (secondary) part to their share of the total. Without a longest streak its line
     * is left out.
     */
    public void startPerformanceSectionAnimations(int correct, int total, int outerCounts, int averageSeconds, @Nullable Integer longestStreak) {
        Debug.v("correct: %d, total: %d, outer: %d, average: %ds, streak: %s", correct, total, outerCounts, averageSeconds, longestStreak);
        render(correct, total, outerCounts, averageSeconds, longestStreak);

        ObjectAnimator animator = ObjectAnimator.ofInt(mScoreBar, "progress", 0, getPercent(correct, total));
        animator.setDuration(getResources().getInteger(R.integer.animation_duration));
        animator.start();
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    private static int getPercent(int count, int total) {
        return total != 0 ? Math.round(count * 100f / total) : 0;
    }

    private void render(int correct, int total, int outerCounts, int averageSeconds, @Nullable Integer longestStreak) {
        mScoreText.setText(getContext().getString(R.string.performance_score,
                getContext().getString(R.string.stats_format, correct, total), getPercent(correct, total)));
        mTimeText.setText(getContext().getString(R.string.performance_average_time,
                getContext().getString(R.string.time_format, averageSeconds / 60L, averageSeconds % 60L)));
        mScoreBar.setSecondaryProgress(getPercent(correct + outerCounts, total));

        mLongestStreakText.setVisibility(mLongestStreakVisible && longestStreak != null ? VISIBLE : GONE);
        if (longestStreak != null) {
            mLongestStreakText.setText(String.valueOf(longestStreak));
        }
    }
}
