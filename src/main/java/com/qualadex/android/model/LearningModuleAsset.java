/*
 * Maps a learning module between JSON, a cursor row, ContentValues and a Parcel, and serves as a
 * card through CardState. Title, description and completion time are stored. total_items and
 * viewed_items come only from the cursor, and callers set the state. Only the stored fields and
 * the state are parceled, so both item counts read as 0 after a trip through a Parcel.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.R;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A learning module: a sequence of items (learning_module_items) with a completion time in
 * minutes. Loaded for a card, it also knows how many of its items the user has viewed.
 */
@Api(path = "learning_modules")
@AssetType(type = "LearningModule")
public class LearningModuleAsset extends BaseAsset implements CardState {

    /**
     * Card columns, aliased with a learning_modules_ prefix so they keep distinct names beside
     * other tables' columns in one cursor.
     */
    public static final String[] PROJECTION_CARDS = {
            "learning_modules.id AS learning_modules_id",
            "learning_modules.completion_time AS learning_modules_completion_time"
    };

    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private int completion_time;

    // Local Dynamic Fields
    private int totalItems;
    /**
     * Items of this module the user has viewed; together with totalItems it gives progress such as
     * 3 of 12. Neither count is written to the database or to the parcel.
     */
    private int viewedItems;
    /**
     * Card progress state, set through setState; it is parceled but not stored.
     */
    private int state;

    /**
     * Rebuilds a module through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<LearningModuleAsset> CREATOR = new Parcelable.Creator<LearningModuleAsset>() {
        @Override
        public LearningModuleAsset createFromParcel(Parcel parcel) {
            return new LearningModuleAsset(parcel);
        }

        @Override
        public LearningModuleAsset[] newArray(int size) {
            return new LearningModuleAsset[size];
        }
    };

    public LearningModuleAsset() {
        super();
    }

    /**
     * getContentValues never writes total_items or viewed_items, so they arrive only from a query
     * that supplies them; 0 is the fallback passed for each.
     */
    public LearningModuleAsset(Cursor cursor) {
        super(cursor);

        this.title = CursorColumns.getString(cursor, "title", null);
        this.description = CursorColumns.getString(cursor, "description", null);
        this.completion_time = CursorColumns.getInt(cursor, "completion_time", 0);
        this.totalItems = CursorColumns.getInt(cursor, "total_items", 0);
        this.viewedItems = CursorColumns.getInt(cursor, "viewed_items", 0);
    }

    /**
     * Mirrors writeToParcel field for field. totalItems and viewedItems are not in the parcel and
     * stay 0.
     */
    protected LearningModuleAsset(Parcel parcel) {
        super(parcel);

        this.title = parcel.readString();
        this.description = parcel.readString();
        this.completion_time = parcel.readInt();
        this.state = parcel.readInt();
    }

    /**
     * Only the three stored columns are added; the counts and the state never reach the database.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("title", title);
        contentValues.put("description", description);
        contentValues.put("completion_time", completion_time);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.LearningModules.CONTENT_URI;
    }

    /**
     * The card shows the title as its label.
     */
    @Override
    public String getCardLabel() {
        return title;
    }

    @Override
    public int getCompletionTime() {
        return completion_time;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_asset_description_lm;
    }

    @Override
    public int getState() {
        return state;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public int getViewedItems() {
        return viewedItems;
    }

    public void setCompletionTime(int completionTime) {
        this.completion_time = completionTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The write order must match the Parcel constructor's read order exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(completion_time);
        dest.writeInt(state);
    }
}
