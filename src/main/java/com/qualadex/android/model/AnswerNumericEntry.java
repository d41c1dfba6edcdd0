package com.qualadex.android.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * A numeric entry, either a number with an optional unit or a fraction. It is both the correct
 * answer of a numeric-entry flashcard (the answer content, as JSON) and what the user typed (the
 * state's raw answer data, as JSON).
 */
public class AnswerNumericEntry {

    @Expose
    private String numeric;
    @Expose
    private String numerator;
    @Expose
    private String denominator;
    @Expose
    private String unit;

    /**
     * Parses the JSON form; null, empty or malformed text gives an empty entry.
     */
    static AnswerNumericEntry fromJson(String json) {
        AnswerNumericEntry entry = null;
        try {
            entry = new Gson().fromJson(json, AnswerNumericEntry.class);
        } catch (Exception ignored) {
        }
        return entry != null ? entry : new AnswerNumericEntry();
    }

    public String getDenominator() {
        return denominator;
    }

    public String getNumerator() {
        return numerator;
    }

    public String getNumeric() {
        return numeric;
    }

    public String getUnit() {
        return unit;
    }

    public boolean hasValidFractionalEntryData() {
        try {
            return !TextUtils.isEmpty(numerator) && !TextUtils.isEmpty(denominator)
                    && Double.parseDouble(denominator) != 0 && !Double.isNaN(Double.parseDouble(numerator));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean hasValidNumericEntryData() {
        try {
            return !TextUtils.isEmpty(numeric) && !Double.isNaN(Double.parseDouble(numeric));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setDenominator(String denominator) {
        this.denominator = denominator;
    }

    public void setNumerator(String numerator) {
        this.numerator = numerator;
    }

    public void setNumeric(String numeric) {
        this.numeric = numeric;
    }

    /**
     * The JSON form kept as raw answer data.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
