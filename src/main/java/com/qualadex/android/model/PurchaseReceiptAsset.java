/*
 * Moves one purchase receipt between backend JSON, a purchase_receipts row and a Parcel;
 * PurchaseOrderAsset uses the parcel form to carry its attached receipt. expires_at is a boxed
 * Long, so a missing expiry stays null through every form: read by getLongObject, stored as a null
 * column value and parcelled as a serializable.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The user's receipt for a purchase order: when it was bought and when it expires (milliseconds;
 * null or 0 never expires). A trial receipt grants the order for the trial period only.
 */
@Api(path = "purchase_receipts")
public class PurchaseReceiptAsset extends BaseAsset {

    @Expose
    private int purchase_order_id;
    @Expose
    private int user_id;
    @Expose
    private long purchased_at;
    /**
     * Boxed so null survives; code comparing it with a time has to handle null and 0 first,
     * because unboxing null throws.
     */
    @Expose
    private Long expires_at;
    @Expose
    private boolean trial;

    public static final Parcelable.Creator<PurchaseReceiptAsset> CREATOR = new Parcelable.Creator<PurchaseReceiptAsset>() {
        @Override
        public PurchaseReceiptAsset createFromParcel(Parcel parcel) {
            return new PurchaseReceiptAsset(parcel);
        }

        @Override
        public PurchaseReceiptAsset[] newArray(int size) {
            return new PurchaseReceiptAsset[size];
        }
    };

    public PurchaseReceiptAsset() {
        super();
    }

    public PurchaseReceiptAsset(Cursor cursor) {
        super(cursor);

        this.purchase_order_id = CursorColumns.getInt(cursor, "purchase_order_id", 0);
        this.user_id = CursorColumns.getInt(cursor, "user_id", 0);
        this.purchased_at = CursorColumns.getLong(cursor, "purchased_at", 0);
        // Read with getLongObject, which takes no default and returns a Long object, so the null
        // case can be kept.
        this.expires_at = CursorColumns.getLongObject(cursor, "expires_at");
        this.trial = CursorColumns.getBoolean(cursor, "trial", false);
    }

    /**
     * Reads in writeToParcel's order; expires_at uses readSerializable so that null round-trips,
     * and trial comes back true only for 1.
     */
    protected PurchaseReceiptAsset(Parcel parcel) {
        super(parcel);

        this.purchase_order_id = parcel.readInt();
        this.user_id = parcel.readInt();
        this.purchased_at = parcel.readLong();
        this.expires_at = (Long) parcel.readSerializable();
        this.trial = parcel.readInt() == 1;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("purchase_order_id", purchase_order_id);
        contentValues.put("user_id", user_id);
        contentValues.put("purchased_at", purchased_at);
        // ContentValues.put with a null Long stores SQL NULL, keeping no expiry distinct from an
        // expiry of 0.
        contentValues.put("expires_at", expires_at);
        contentValues.put("trial", trial);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseReceipts.CONTENT_URI;
    }

    public int getPurchaseOrderId() {
        return purchase_order_id;
    }

    public long getPurchasedAt() {
        return purchased_at;
    }

    public Long getExpiresAt() {
        return expires_at;
    }

    public boolean isTrialMode() {
        return trial;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(purchase_order_id);
        dest.writeInt(user_id);
        dest.writeLong(purchased_at);
        dest.writeSerializable(expires_at);
        dest.writeInt(trial ? 1 : 0);
    }
}
