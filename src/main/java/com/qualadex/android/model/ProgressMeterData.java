/*
 * Tracks one pass through a card set in memory. statuses holds one entry per card, filled with the
 * unanswered status at construction and changed by setStatus; getRed, getYellow, getGreen and
 * getUnanswered count the entries matching status ids captured from FlashcardStatus when the
 * object was built. The completed counts and completedAll are fixed at construction and only
 * reported back, and index is the only other mutable value. The object travels as a Parcel, with
 * writeToParcel and the Parcel constructor using the same field order.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * The progress through a card set: the status each card was marked with (a flashcard status id,
 * the unanswered status until marked), the current card, and the cards of each colour completed
 * in earlier sessions of the set.
 */
public class ProgressMeterData extends Asset {

    /**
     * One status id per card position; its length is the card count and never changes after
     * construction.
     */
    private final int[] statuses;
    private final int completedRed;
    private final int completedYellow;
    private final int completedGreen;
    private final boolean completedAll;
    private final int unansweredStatus;
    private final int redStatus;
    private final int yellowStatus;
    private final int greenStatus;
    /**
     * The current card position; it starts at 0 and changes only through setIndex, which does no
     * range check.
     */
    private int index;

    public static final Parcelable.Creator<ProgressMeterData> CREATOR = new Parcelable.Creator<ProgressMeterData>() {
        @Override
        public ProgressMeterData createFromParcel(Parcel parcel) {
            return new ProgressMeterData(parcel);
        }

        @Override
        public ProgressMeterData[] newArray(int size) {
            return new ProgressMeterData[size];
        }
    };

    /**
     * Creates total entries, all set to unansweredStatus, so getUnanswered first equals total:
     * e.g. total 10 gives 10 unanswered and 0 of each colour. A negative total makes the array
     * allocation throw.
     */
    public ProgressMeterData(@NonNull Context context, int total, int completedRed, int completedYellow, int completedGreen,
                             boolean completedAll, int unansweredStatus) {
        this.statuses = new int[total];
        Arrays.fill(this.statuses, unansweredStatus);
        this.completedRed = completedRed;
        this.completedYellow = completedYellow;
        this.completedGreen = completedGreen;
        this.completedAll = completedAll;
        this.unansweredStatus = unansweredStatus;
        // Copies the colour ids once, so counting, and the Parcel constructor, which has no
        // Context, need no lookup later.
        FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(context);
        this.redStatus = flashcardStatus.red;
        this.yellowStatus = flashcardStatus.yellow;
        this.greenStatus = flashcardStatus.green;
    }

    /**
     * Reads in writeToParcel's order; completedAll comes back from an int where only 1 means true.
     */
    protected ProgressMeterData(Parcel parcel) {
        this.statuses = parcel.createIntArray();
        this.completedRed = parcel.readInt();
        this.completedYellow = parcel.readInt();
        this.completedGreen = parcel.readInt();
        this.completedAll = parcel.readInt() == 1;
        this.unansweredStatus = parcel.readInt();
        this.redStatus = parcel.readInt();
        this.yellowStatus = parcel.readInt();
        this.greenStatus = parcel.readInt();
        this.index = parcel.readInt();
    }

    /**
     * Scans every card on each call, e.g. statuses {green, red, green} gives 2 for the green id
     * and 1 for the red id.
     */
    private int count(int status) {
        int count = 0;
        for (int value : statuses) {
            if (value == status) {
                count++;
            }
        }
        return count;
    }

    public int getCompletedGreen() {
        return completedGreen;
    }

    public int getCompletedRed() {
        return completedRed;
    }

    public int getCompletedYellow() {
        return completedYellow;
    }

    public int getGreen() {
        return count(greenStatus);
    }

    public int getIndex() {
        return index;
    }

    public int getRed() {
        return count(redStatus);
    }

    public int getUnanswered() {
        return count(unansweredStatus);
    }

    public int getYellow() {
        return count(yellowStatus);
    }

    public boolean isCompletedAll() {
        return completedAll;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Marks a card with a flashcard status id; an index outside the set is ignored.
     */
    public void setStatus(@NonNull Context context, int question, int status) {
        // Guards both ends, so question -1 or question equal to the card count (e.g. 10 in a
        // 10-card set) changes nothing and throws nothing.
        if (question >= 0 && question < statuses.length) {
            statuses[question] = status;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "ProgressMeterData{index=" + index + ", statuses=" + Arrays.toString(statuses) + ", completedAll=" + completedAll + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(statuses);
        dest.writeInt(completedRed);
        dest.writeInt(completedYellow);
        dest.writeInt(completedGreen);
        dest.writeInt(completedAll ? 1 : 0);
        dest.writeInt(unansweredStatus);
        dest.writeInt(redStatus);
        dest.writeInt(yellowStatus);
        dest.writeInt(greenStatus);
        dest.writeInt(index);
    }
}
