package com.qualadex.android.model;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

/**
 * The order the user put the answers of an ordered-response flashcard in: the state's raw answer
 * data, a JSON array of answer ids.
 */
public class OrderedResponseEntry {

    private final int[] orderedAnswerIds;

    public OrderedResponseEntry(@NonNull int[] orderedAnswerIds) {
        this.orderedAnswerIds = orderedAnswerIds;
    }

    /**
     * Parses the JSON form; null, empty or malformed text gives no ids.
     */
    static OrderedResponseEntry fromJson(String json) {
        int[] ids = null;
        try {
            ids = new Gson().fromJson(json, int[].class);
        } catch (Exception ignored) {
        }
        return new OrderedResponseEntry(ids != null ? ids : new int[0]);
    }

    @NonNull
    public int[] getOrderedAnswerIds() {
        return orderedAnswerIds;
    }

    @Override
    public String toString() {
        return new Gson().toJson(orderedAnswerIds);
    }
}
