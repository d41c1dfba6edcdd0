/*
 * Holds the two settings parsed from a card's config JSON, a navigation destination and a resource
 * id, and makes them parcelable and comparable by value.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Objects;

public class CardConfig extends Asset {

    @Expose
    public String navigation_destination;
    @Expose
    public int resource_id;

    public static final Parcelable.Creator<CardConfig> CREATOR = new Parcelable.Creator<CardConfig>() {
        @Override
        public CardConfig createFromParcel(Parcel parcel) {
            return new CardConfig(parcel);
        }

        @Override
        public CardConfig[] newArray(int size) {
            return new CardConfig[size];
        }
    };

    public CardConfig() {
        super();
    }

    /**
     * Equality and hashCode cover only the two fields here and ignore any state in the base class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CardConfig that = (CardConfig) o;
        return resource_id == that.resource_id &&
                Objects.equals(navigation_destination, that.navigation_destination);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(navigation_destination, resource_id);
    }

    /**
     * super.writeToParcel is not called, so only these two fields travel, in this order. The
     * Parcel constructor reads them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(navigation_destination);
        dest.writeInt(resource_id);
    }

    protected CardConfig(Parcel parcel) {
        navigation_destination = parcel.readString();
        resource_id = parcel.readInt();
    }

}
