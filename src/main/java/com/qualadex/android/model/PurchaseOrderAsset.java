/*
 * Represents one purchase order, read from the purchase_orders table with PROJECTION, whose
 * subquery adds the type's name, or from backend JSON through the @Expose fields. The Cursor
 * constructor reads the stored columns plus that derived name; getContentValues writes back only
 * the stored columns, never the type name or the receipt. The receipt is attached afterwards
 * through setPurchaseReceipt and travels with the order only in parcels, which write and read
 * every field in the same order.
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
 * A product the user can own: a subscription, a tier, an add-on or an extension (its type), with a
 * level that ranks orders of one type. A free order is owned by every user; parent_id ties an add-on
 * to the order it extends. Loaded for a user it carries that user's receipt.
 */
@Api(path = "purchase_orders")
@AssetType(type = "PurchaseOrder")
public class PurchaseOrderAsset extends BaseAsset {

    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private int purchase_order_type_id;
    @Expose
    private boolean show_on_mobile;
    @Expose
    private boolean is_free;
    @Expose
    private int parent_id;
    @Expose
    private int level;

    /**
     * Columns for a query on purchase_orders; the last entry looks up the type's name by
     * purchase_order_type_id, yielding NULL when no type row matches, and its alias gives the
     * column the name purchase_order_type_name that the Cursor constructor reads.
     */
    public static final String[] PROJECTION = {
            "purchase_orders.id",
            "purchase_orders.name",
            "purchase_orders.description",
            "purchase_orders.purchase_order_type_id",
            "purchase_orders.show_on_mobile",
            "purchase_orders.is_free",
            "purchase_orders.parent_id",
            "purchase_orders.level",
            "(SELECT name FROM purchase_order_types WHERE purchase_order_types.id=purchase_orders.purchase_order_type_id) AS purchase_order_type_name"
    };

    // Local Dynamic Fields
    private String purchaseOrderTypeName;
    /**
     * Neither exposed to JSON nor stored in the table; set by setPurchaseReceipt and kept only in
     * parcels.
     */
    private PurchaseReceiptAsset purchaseReceipt;

    public static final Parcelable.Creator<PurchaseOrderAsset> CREATOR = new Parcelable.Creator<PurchaseOrderAsset>() {
        @Override
        public PurchaseOrderAsset createFromParcel(Parcel parcel) {
            return new PurchaseOrderAsset(parcel);
        }

        @Override
        public PurchaseOrderAsset[] newArray(int size) {
            return new PurchaseOrderAsset[size];
        }
    };

    public PurchaseOrderAsset() {
        super();
    }

    /**
     * Each column passes 0, false or null as its default; the receipt is not read from the row and
     * stays null until setPurchaseReceipt is called.
     */
    public PurchaseOrderAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
        this.description = CursorColumns.getString(cursor, "description", null);
        this.purchase_order_type_id = CursorColumns.getInt(cursor, "purchase_order_type_id", 0);
        this.show_on_mobile = CursorColumns.getBoolean(cursor, "show_on_mobile", false);
        this.is_free = CursorColumns.getBoolean(cursor, "is_free", false);
        this.parent_id = CursorColumns.getInt(cursor, "parent_id", 0);
        this.level = CursorColumns.getInt(cursor, "level", 0);
        this.purchaseOrderTypeName = CursorColumns.getString(cursor, "purchase_order_type_name", null);
    }

    /**
     * Reads in writeToParcel's order; booleans come back from ints where only 1 is true, and the
     * receipt is rebuilt with its own class loader, returning null when null was written.
     */
    protected PurchaseOrderAsset(Parcel parcel) {
        super(parcel);

        this.name = parcel.readString();
        this.description = parcel.readString();
        this.purchase_order_type_id = parcel.readInt();
        this.show_on_mobile = parcel.readInt() == 1;
        this.is_free = parcel.readInt() == 1;
        this.parent_id = parcel.readInt();
        this.level = parcel.readInt();
        this.purchaseOrderTypeName = parcel.readString();
        this.purchaseReceipt = parcel.readParcelable(PurchaseReceiptAsset.class.getClassLoader());
    }

    /**
     * Leaves out purchaseOrderTypeName and purchaseReceipt, which PROJECTION derives by subquery
     * or a caller attaches, so only the table's own columns are written.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("description", description);
        contentValues.put("purchase_order_type_id", purchase_order_type_id);
        contentValues.put("show_on_mobile", show_on_mobile);
        contentValues.put("is_free", is_free);
        contentValues.put("parent_id", parent_id);
        contentValues.put("level", level);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrders.CONTENT_URI;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFree() {
        return is_free;
    }

    public int getParentId() {
        return parent_id;
    }

    public int getLevel() {
        return level;
    }

    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }

    /**
     * The user's receipt for this order, when loaded for a user who owns it; else null.
     */
    public PurchaseReceiptAsset getPurchaseReceipt() {
        return purchaseReceipt;
    }

    /**
     * Replaces the attached receipt, and passing null detaches it; this changes only this object,
     * not the database.
     */
    public void setPurchaseReceipt(PurchaseReceiptAsset purchaseReceipt) {
        this.purchaseReceipt = purchaseReceipt;
    }

    @Override
    public String toString() {
        // Lists id, name, type name and level only, e.g. an order with id 3 named Gold of type
        // Tiered Pricing at level 2 reads PurchaseOrderAsset{id=3, name=Gold, type=Tiered Pricing,
        // level=2}.
        return "PurchaseOrderAsset{id=" + id + ", name=" + name + ", type=" + purchaseOrderTypeName + ", level=" + level + "}";
    }

    /**
     * Writes BaseAsset's part first, then every field in the Parcel constructor's order, including
     * the local type name and receipt, so both survive a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(purchase_order_type_id);
        dest.writeInt(show_on_mobile ? 1 : 0);
        dest.writeInt(is_free ? 1 : 0);
        dest.writeInt(parent_id);
        dest.writeInt(level);
        dest.writeString(purchaseOrderTypeName);
        dest.writeParcelable(purchaseReceipt, flags);
    }
}
