package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The daily streak: the number of days in a row, up to today, on which the user answered at least
 * one question. A day with no answers yet today does not break the streak until the day is over.
 */
public final class DailyStreakHelper {

    private DailyStreakHelper() {
    }

    /**
     * @param questionsAnsweredCounts answered counts keyed by QuestionsAnsweredCountState.getFormattedDate
     */
    public static int getDailyStreak(@NonNull Context context, @Nullable HashMap<String, Integer> questionsAnsweredCounts) {
        int dailyStreak = 0;
        if (questionsAnsweredCounts != null) {
            Calendar day = Calendar.getInstance();
            // Today still counts as part of the streak before the first answer of the day.
            if (getCount(questionsAnsweredCounts, day) == 0) {
                day.add(Calendar.DAY_OF_YEAR, -1);
            }
            while (getCount(questionsAnsweredCounts, day) > 0) {
                dailyStreak++;
                day.add(Calendar.DAY_OF_YEAR, -1);
            }
        }
        Debug.v("dailyStreak: %d", dailyStreak);
        return dailyStreak;
    }

    @NonNull
    public static CharSequence getDailyStreakText(@NonNull Context context, int dailyStreak) {
        return context.getResources().getQuantityString(R.plurals.x_day_streak, dailyStreak, dailyStreak);
    }

    private static int getCount(@NonNull HashMap<String, Integer> questionsAnsweredCounts, @NonNull Calendar day) {
        Integer count = questionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(day.getTimeInMillis()));
        return count != null ? count : 0;
    }
}
