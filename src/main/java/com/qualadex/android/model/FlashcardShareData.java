package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What sharing a flashcard needs, made when a card set opens and handed to its pages in their
 * navigation item's extras: the product's name and the link a shared question points to.
 */
public class FlashcardShareData extends Asset {

    public String productName;
    public String shareUrl;

    public static final Parcelable.Creator<FlashcardShareData> CREATOR = new Parcelable.Creator<FlashcardShareData>() {
        @Override
        public FlashcardShareData createFromParcel(Parcel parcel) {
            return new FlashcardShareData(parcel);
        }

        @Override
        public FlashcardShareData[] newArray(int size) {
            return new FlashcardShareData[size];
        }
    };

    public FlashcardShareData(String productName, String shareUrl) {
        this.productName = productName;
        this.shareUrl = shareUrl;
    }

    protected FlashcardShareData(Parcel parcel) {
        this.productName = parcel.readString();
        this.shareUrl = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productName);
        dest.writeString(shareUrl);
    }
}
