/*
 * Shows the user's daily study goal and lets them set a new one, both through StudyGoalHelper. The
 * goal is read again on each resume and after each save, so the label always shows the stored
 * value. Only a positive whole number is saved; any other input is ignored.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.NavigationItemAsset;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The daily study goal (StudyGoalHelper): the goal in force, and a field to set another number of
 * questions a day, stored as the study goal dialog stores a choice.
 */
public class StudyGoalFragment extends BaseFragment {

    /**
     * Shows the goal that is stored now.
     */
    private TextView mGoalView;
    private EditText mGoalInput;

    public static StudyGoalFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        StudyGoalFragment fragment = new StudyGoalFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The save button is the only view whose click listener is set here, so onClick does not
        // check which view was tapped.
        mView = inflater.inflate(R.layout.fragment_study_goal, container, false);
        mGoalView = mView.findViewById(R.id.goal);
        mGoalInput = mView.findViewById(R.id.goal_input);
        mView.findViewById(R.id.button_save).setOnClickListener(this);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and goal are set on every resume, so a goal changed elsewhere shows when the
        // screen returns.
        setToolbarTitle(getString(R.string.study_goal_title));
        showGoal();
    }

    @Override
    public void onClick(View view) {
        // Text that is not a valid int gives 0: "abc", an empty field and "99999999999", which
        // overflows int, all give 0.
        int studyGoal = NumberUtils.toInt(mGoalInput.getText().toString(), 0);
        Debug.v("studyGoal: %d", studyGoal);
        // Zero and negatives are ignored and the input is kept; for example "20" is stored, the
        // field is cleared, and the label shows 20.
        if (studyGoal > 0) {
            StudyGoalHelper.setUserStudyGoal(mContext, studyGoal);
            mGoalInput.setText(null);
            showGoal();
        }
    }

    private void showGoal() {
        mGoalView.setText(getString(R.string.goal_x_questions, StudyGoalHelper.getUserStudyGoal(mContext)));
    }
}
