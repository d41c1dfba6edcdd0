package com.qualadex.android.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * The order the user put an ordered response's answers in (answer ids, first to last); kept as
 * the state's raw answer data (JSON).
 */
public class OrderedResponseEntry {

    @Expose
    private int[] ordered_answer_ids = new int[0];

    public OrderedResponseEntry() {
    }

    public OrderedResponseEntry(int[] orderedAnswerIds) {
        this.ordered_answer_ids = orderedAnswerIds;
    }

    /**
     * Parses the JSON form; null, empty or malformed text gives an empty order.
     */
    static OrderedResponseEntry fromJson(String json) {
        OrderedResponseEntry entry = null;
        try {
            entry = new Gson().fromJson(json, OrderedResponseEntry.class);
        } catch (Exception ignored) {
        }
        return entry != null && entry.ordered_answer_ids != null ? entry : new OrderedResponseEntry();
    }

    public int[] getOrderedAnswerIds() {
        return ordered_answer_ids;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
