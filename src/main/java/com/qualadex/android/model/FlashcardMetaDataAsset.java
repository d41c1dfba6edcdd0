package com.qualadex.android.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * Answer statistics of a flashcard over all users, fetched by flashcard id: how often it was
 * answered and answered correctly, its difficulty p, and the share of users choosing each answer.
 * Not stored.
 */
@Api(path = "flashcard_meta_data")
public class FlashcardMetaDataAsset extends BaseAsset {

    /**
     * The percentage of users who chose one answer.
     */
    public static class AnswerStat {
        @Expose
        public int answer_id;
        @Expose
        public int percentage;
    }

    @Expose
    public float p;
    @Expose
    public int num_answered;
    @Expose
    public int num_answered_correctly;
    @Expose
    public ArrayList<AnswerStat> answer_stats = new ArrayList<>();

    public FlashcardMetaDataAsset() {
        super();
    }

    @Override
    public Uri getDatabaseUri() {
        return null;
    }
}
