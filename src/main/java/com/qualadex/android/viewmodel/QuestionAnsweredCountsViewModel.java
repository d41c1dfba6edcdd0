/*
 * Loads the map of question-answered counts from the content resolver, passing null as the second
 * argument, and returns it unchanged.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;

import java.util.HashMap;

public class QuestionAnsweredCountsViewModel extends BaseViewModel<HashMap<String, Integer>> {

    @Override
    HashMap<String, Integer> doWork(@NonNull Context context) {
        return AssetHelper.loadQuestionsAnsweredCounts(context.getContentResolver(), null);
    }

}
