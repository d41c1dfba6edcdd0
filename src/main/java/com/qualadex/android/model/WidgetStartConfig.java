/*
 * Holds a start widget's configuration as Gson-exposed public fields and carries it between
 * screens as a Parcelable. writeToParcel and the parcel constructor mirror each other field by
 * field. The start_flashcards array is sent as a length, followed by one flashcard_id and
 * category_id pair per element.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * The config of a start widget: its texts and icon, the first flashcards a new user answers and,
 * once they are answered, the grouping and category the widget starts from.
 */
public class WidgetStartConfig extends Asset {

    /**
     * A flashcard to answer first, within its category.
     */
    public static class Flashcard {
        @Expose
        public int flashcard_id;
        @Expose
        public int category_id;
    }

    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String start_button_text;
    @Expose
    public int attachment_id;
    @Expose
    public Flashcard[] start_flashcards;
    @Expose
    public int grouping_id;
    @Expose
    public int start_category_id;

    /**
     * Android rebuilds instances from a parcel through this creator, which forwards to the
     * protected parcel constructor.
     */
    public static final Parcelable.Creator<WidgetStartConfig> CREATOR = new Parcelable.Creator<WidgetStartConfig>() {
        @Override
        public WidgetStartConfig createFromParcel(Parcel parcel) {
            return new WidgetStartConfig(parcel);
        }

        @Override
        public WidgetStartConfig[] newArray(int size) {
            return new WidgetStartConfig[size];
        }
    };

    public WidgetStartConfig() {
        super();
    }

    protected WidgetStartConfig(Parcel parcel) {
        title = parcel.readString();
        description = parcel.readString();
        start_button_text = parcel.readString();
        attachment_id = parcel.readInt();
        // A count of -1 marks a null array, so null comes back as null while an empty array comes
        // back empty. For example, two flashcards are read as count 2, then id, category, id,
        // category.
        int count = parcel.readInt();
        if (count >= 0) {
            start_flashcards = new Flashcard[count];
            for (int i = 0; i < count; i++) {
                start_flashcards[i] = new Flashcard();
                start_flashcards[i].flashcard_id = parcel.readInt();
                start_flashcards[i].category_id = parcel.readInt();
            }
        }
        grouping_id = parcel.readInt();
        start_category_id = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(start_button_text);
        dest.writeInt(attachment_id);
        // Writing -1 for null keeps null and empty distinct on the reading side, and each pair
        // must follow in flashcard_id then category_id order to match the reader's loop.
        dest.writeInt(start_flashcards != null ? start_flashcards.length : -1);
        if (start_flashcards != null) {
            for (Flashcard flashcard : start_flashcards) {
                dest.writeInt(flashcard.flashcard_id);
                dest.writeInt(flashcard.category_id);
            }
        }
        dest.writeInt(grouping_id);
        dest.writeInt(start_category_id);
    }
}
