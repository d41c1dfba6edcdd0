package com.qualadex.android.model;

import android.os.Parcelable;

/**
 * Root of every model, stored asset or parsed config. It carries no state of its own, so
 * subclasses parcel only their own fields.
 */
public abstract class Asset implements Parcelable {

    public Asset() {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
