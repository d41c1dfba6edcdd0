/*
 * Maps one dashboard_widgets row to an object that can be read from a cursor, written back as
 * ContentValues and passed through a Parcel. The config stays as the raw JSON string, and callers
 * of getConfig read it according to widget_type. The Parcel constructor and writeToParcel must
 * list the same fields in the same order, after the base fields.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A widget of a dashboard: its type ("start", "activity_tracker", "checklist", "todo_list",
 * "social_proof", "upgrade", "catalog", "countdown", "decks_and_cards"...), a title and its config
 * JSON, whose shape depends on the type.
 */
@Api(path = "dashboard_widgets")
@AssetType(type = "DashboardWidget")
public class DashboardWidgetAsset extends BaseAsset {

    @Expose
    private int app_dashboard_id;
    @Expose
    private String name;
    @Expose
    private String widget_type;
    /**
     * Raw JSON text that is not parsed here. It is null when the column is missing or NULL.
     */
    @Expose
    private String config;
    /**
     * Kept in the sort_order column, and read and written under that name by both the cursor
     * constructor and getContentValues.
     */
    @Expose
    private int order;

    /**
     * Lets Android rebuild a widget from a Parcel through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<DashboardWidgetAsset> CREATOR = new Parcelable.Creator<DashboardWidgetAsset>() {
        @Override
        public DashboardWidgetAsset createFromParcel(Parcel parcel) {
            return new DashboardWidgetAsset(parcel);
        }

        @Override
        public DashboardWidgetAsset[] newArray(int size) {
            return new DashboardWidgetAsset[size];
        }
    };

    public DashboardWidgetAsset() {
        super();
    }

    public DashboardWidgetAsset(Cursor cursor) {
        super(cursor);

        // A missing or NULL column falls back to 0 for ints and null for strings.
        this.app_dashboard_id = CursorColumns.getInt(cursor, "app_dashboard_id", 0);
        this.name = CursorColumns.getString(cursor, "name", null);
        this.widget_type = CursorColumns.getString(cursor, "widget_type", null);
        this.config = CursorColumns.getString(cursor, "config", null);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    /**
     * Reads app_dashboard_id, name, widget_type, config and order in that order, matching
     * writeToParcel. Swapping two writes of the same type would quietly swap the values, for
     * example name and widget_type.
     */
    protected DashboardWidgetAsset(Parcel parcel) {
        super(parcel);

        this.app_dashboard_id = parcel.readInt();
        this.name = parcel.readString();
        this.widget_type = parcel.readString();
        this.config = parcel.readString();
        this.order = parcel.readInt();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("app_dashboard_id", app_dashboard_id);
        contentValues.put("name", name);
        contentValues.put("widget_type", widget_type);
        contentValues.put("config", config);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.DashboardWidgets.CONTENT_URI;
    }

    public String getName() {
        return name;
    }

    public String getConfig() {
        return config;
    }

    public String getWidgetType() {
        return widget_type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(app_dashboard_id);
        dest.writeString(name);
        dest.writeString(widget_type);
        dest.writeString(config);
        dest.writeInt(order);
    }
}
