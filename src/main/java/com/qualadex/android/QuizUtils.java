package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.model.CategoryStatus;

/**
 * Texts describing a quiz's progress.
 */
public final class QuizUtils {

    private QuizUtils() {
    }

    /**
     * "Not started", "In progress", or once completed the score and time, e.g. "Completed: 8 of 10
     * correct in 5 min" (whole minutes, at least 1).
     */
    @NonNull
    public static String getQuizStatusText(@NonNull Context context, int categoryStateStatusId, int categoryStateNumber, int questionCount,
                                           int correctCount, int totalTimeSeconds) {
        CategoryStatus categoryStatus = CategoryStatus.getInstance(context);
        if (categoryStatus.completed != 0 && categoryStateStatusId == categoryStatus.completed) {
            return context.getString(R.string.quiz_status_completed, correctCount, questionCount, Math.max(1, totalTimeSeconds / 60));
        }
        if (categoryStateStatusId != 0 || categoryStateNumber > 0) {
            return context.getString(R.string.quiz_status_in_progress);
        }
        return context.getString(R.string.quiz_status_not_started);
    }
}
