package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;

/**
 * The config of an upgrade banner widget: its texts, the purchase order it sells and its icon.
 */
public class WidgetUpgradeConfig extends Asset {

    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String button_text;
    @Expose
    public int purchase_order_id;
    @Expose
    public int icon_attachment_id;

    @Override
    public String toString() {
        return "WidgetUpgradeConfig{title=" + title + ", purchase_order_id=" + purchase_order_id + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(button_text);
        dest.writeInt(purchase_order_id);
        dest.writeInt(icon_attachment_id);
    }
}
