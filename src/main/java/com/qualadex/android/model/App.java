/*
 * Loads and stores the app's single product record. getInstance reads the first row of the
 * app-info content URI into an App, and sync writes that row through getContentValues, which adds
 * the two names to the base id column. The cursor constructor reads back the same column names, so
 * the two methods must stay in step.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The app product as the backend describes it: its display name and the purchase order type it
 * sells. A single row.
 */
@Api(path = "app")
public class App extends BaseAsset {

    @Expose
    private String product_name;
    @Expose
    private String purchase_order_type_name;

    /**
     * The synced app row, or an empty App before the first sync.
     */
    @NonNull
    public static App getInstance(@NonNull Context context) {
        App app = null;
        // The null projection and selection ask for every column of every row, but only the first
        // row is used below.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.AppInfo.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                app = new App(cursor);
            }
            // The cursor is closed once its row has been copied into fields, since App keeps no
            // reference to it.
            cursor.close();
        }
        // With a null cursor or no rows the caller still gets an App, with id 0 and null names, so
        // callers must handle null names rather than a null App.
        return app != null ? app : new App();
    }

    public App() {
        super();
    }

    public App(Cursor cursor) {
        super(cursor);

        this.product_name = CursorColumns.getString(cursor, "product_name", null);
        this.purchase_order_type_name = CursorColumns.getString(cursor, "purchase_order_type_name", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("product_name", product_name);
        contentValues.put("purchase_order_type_name", purchase_order_type_name);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AppInfo.CONTENT_URI;
    }

    public String getProductName() {
        return product_name;
    }

    public String getPurchaseOrderTypeName() {
        return purchase_order_type_name;
    }
}
