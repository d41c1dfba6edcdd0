package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What sharing a flashcard needs, made when a card set opens and handed to its pages in their
 * navigation item's extras.
 */
public class FlashcardShareData extends Asset {

    public static final Parcelable.Creator<FlashcardShareData> CREATOR = new Parcelable.Creator<FlashcardShareData>() {
        @Override
        public FlashcardShareData createFromParcel(Parcel parcel) {
            return new FlashcardShareData();
        }

        @Override
        public FlashcardShareData[] newArray(int size) {
            return new FlashcardShareData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
