package com.qualadex.android.model;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * A daily study goal to choose from: a number of questions and how long they take.
 */
public class StudyGoalOption {

    @Expose
    public int goal;
    @Expose
    public String time_estimate;

    public StudyGoalOption() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StudyGoalOption that = (StudyGoalOption) o;
        return goal == that.goal && Objects.equals(time_estimate, that.time_estimate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(goal, time_estimate);
    }
}
