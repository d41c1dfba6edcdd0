/*
 * The suggested options reach the fragment as a JSON string argument and are parsed back in
 * onCreate. onCreateDialog then turns each option into a label and checks the one that equals the
 * stored goal. Choosing an option writes its goal through StudyGoalHelper before the result is
 * set. "More options" only sets the result, and Not now leaves it null. Both buttons close through
 * AlertDialog's own handling, and the dismiss listener reads the outcome from the result string.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.model.StudyGoalOption;

import java.util.ArrayList;

/**
 * Lets the user choose a daily study goal from the suggested ones. Choosing one stores it and
 * closes with the result "success"; "More options" closes with "profile" (the study goal screen).
 */
public class StudyGoalDialogFragment extends BaseDialogFragment {

    private static final String ARGS_STUDY_GOAL_OPTIONS = "args_study_goal_options";

    /**
     * The two result values a dismiss listener can get; Not now or a back press gives null.
     */
    static final String RESULT_SUCCESS = "success";
    static final String RESULT_PROFILE = "profile";

    /**
     * Stays empty when the arguments or the parsed JSON are missing, and the dialog then lists no
     * options.
     */
    private ArrayList<StudyGoalOption> mStudyGoalOptions = new ArrayList<>();

    public static StudyGoalDialogFragment newInstance(@Nullable ArrayList<StudyGoalOption> studyGoalOptions) {
        StudyGoalDialogFragment fragment = new StudyGoalDialogFragment();
        Bundle args = new Bundle();
        // StudyGoalOption is not Parcelable; the options travel as their JSON.
        args.putString(ARGS_STUDY_GOAL_OPTIONS, AssetFactory.getGson().toJson(studyGoalOptions != null ? studyGoalOptions : new ArrayList<>()));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The TypeToken keeps the element type, so Gson builds StudyGoalOption objects instead
            // of generic maps.
            ArrayList<StudyGoalOption> options = AssetFactory.getGson().fromJson(getArguments().getString(ARGS_STUDY_GOAL_OPTIONS),
                    new TypeToken<ArrayList<StudyGoalOption>>() {
                    }.getType());
            if (options != null) {
                mStudyGoalOptions = options;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int currentGoal = StudyGoalHelper.getUserStudyGoal(mContext);
        CharSequence[] labels = new CharSequence[mStudyGoalOptions.size()];
        // Stays -1, with nothing checked, when no option equals the current goal. If several
        // options match, the last one is checked.
        int checkedItem = -1;
        for (int i = 0; i < labels.length; i++) {
            StudyGoalOption option = mStudyGoalOptions.get(i);
            // For example, goal 20 with estimate "10 min" uses the two-value string. A null or
            // empty estimate falls back to the count-only label.
            labels[i] = TextUtils.isEmpty(option.time_estimate) ? getString(R.string.study_goal_x_questions, option.goal)
                    : getString(R.string.study_goal_x_questions_y_time, option.goal, option.time_estimate);
            if (option.goal == currentGoal) {
                checkedItem = i;
            }
        }

        StudyGoalHelper.StudyGoalConfig config = StudyGoalHelper.getStudyGoalConfig(mContext);
        // Falls back to the app's title when there is no config or its title is empty.
        String title = config != null && !TextUtils.isEmpty(config.title) ? config.title : getString(R.string.study_goal_title);

        // The neutral button only sets RESULT_PROFILE and leaves the stored goal unchanged. The
        // dialog closes on the button press, and onDismiss passes the result on.
        return new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setSingleChoiceItems(labels, checkedItem, (dialog, which) -> {
                    Debug.v("goal: %d", mStudyGoalOptions.get(which).goal);
                    StudyGoalHelper.setUserStudyGoal(mContext, mStudyGoalOptions.get(which).goal);
                    mResult = RESULT_SUCCESS;
                    dismiss();
                })
                .setNeutralButton(R.string.study_goal_more_options, (dialog, which) -> mResult = RESULT_PROFILE)
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
