package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;

/**
 * The config of a countdown widget: the user profile configuration whose date it counts down to.
 */
public class WidgetCountdownConfig extends Asset {

    @Expose
    public int user_profile_config;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(user_profile_config);
    }
}
