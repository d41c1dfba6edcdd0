package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The user's daily study goal.
 */
public final class StudyGoalHelper {

    private StudyGoalHelper() {
    }

    /**
     * The number of questions a day the active user aims at: the goal the user set, else the
     * product variable default_study_goal, else 0.
     */
    public static int getUserStudyGoal(@NonNull Context context) {
        int studyGoal = AssetHelper.loadStudyGoal(context);
        return studyGoal > 0 ? studyGoal : AssetHelper.loadProductVar(context, context.getString(R.string.default_study_goal), 0);
    }
}
