package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;

/**
 * The config of a checklist widget: the checklist it shows.
 */
public class WidgetChecklistConfig extends Asset {

    @Expose
    public int checklist_id;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checklist_id);
    }
}
