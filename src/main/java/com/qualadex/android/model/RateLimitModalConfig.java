package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;

/**
 * The texts of the dialog shown when the daily question limit is reached (a product variable
 * holding JSON).
 */
public class RateLimitModalConfig extends Asset {

    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public String button_positive;
    @Expose
    public String button_negative;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(button_positive);
        dest.writeString(button_negative);
    }
}
