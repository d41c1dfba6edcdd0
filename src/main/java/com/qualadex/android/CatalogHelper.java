package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * Catalog pages and what they sell. A page stands for a purchase order; the user buys it through
 * that order's add-on and extension orders, whose receipts the page's projection reads.
 */
public final class CatalogHelper {

    private static final String FLASHCARD_CATEGORY_ORDERS = "(SELECT purchase_order_id FROM purchase_order_associations"
            + " WHERE purchase_order_associations.asset_type='Category' AND purchase_order_associations.asset_id IN"
            + " (SELECT category_id FROM product_associations WHERE product_associations.asset_type='Flashcard' AND product_associations.asset_id=?))";

    private CatalogHelper() {
    }

    /**
     * The pages whose purchase orders unlock a category holding the flashcard.
     */
    @NonNull
    public static Iterable<CatalogPageAsset> getCatalogPagesForAssetTypeFlashcard(@NonNull Context context, int flashcardId, int userId) {
        ArrayList<CatalogPageAsset> pages = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.CONTENT_URI, CatalogPageAsset.getProjection(userId),
                "catalog_pages.purchase_order_id IN " + FLASHCARD_CATEGORY_ORDERS, new String[]{String.valueOf(flashcardId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                pages.add(new CatalogPageAsset(cursor));
            }
            cursor.close();
        }
        return pages;
    }

    /**
     * The page of a purchase order, or of the order it is an add-on of; null when there is none.
     */
    @Nullable
    public static CatalogPageAsset getCatalogPageForAssetTypePurchaseOrder(@NonNull Context context, @NonNull PurchaseOrderAsset purchaseOrder, int userId) {
        CatalogPageAsset page = AssetHelper.loadCatalogPageAssetByPurchaseOrder(context, purchaseOrder.getId(), userId);
        if (page == null && purchaseOrder.getParentId() > 0) {
            page = AssetHelper.loadCatalogPageAssetByPurchaseOrder(context, purchaseOrder.getParentId(), userId);
        }
        return page;
    }

    /**
     * True when the user holds a receipt for the page, paid or free, that has not expired at now
     * (0 never expires).
     */
    public static boolean isCatalogPurchased(@NonNull CatalogPageAsset catalogPageAsset, long now) {
        return isActive(catalogPageAsset.getPurchaseReceiptExpiresAtPaid(), now) || isActive(catalogPageAsset.getPurchaseReceiptExpiresAtFree(), now);
    }

    private static boolean isActive(@Nullable Long expiresAt, long now) {
        return expiresAt != null && (expiresAt == 0 || expiresAt > now);
    }

    /**
     * True when the flashcard is in a category that an order of the given type (the user's base
     * plan type) unlocks.
     */
    public static boolean isBasePlanAssetTypeFlashcard(@NonNull Context context, int flashcardId, @Nullable String purchaseOrderTypeName,
                                                       @Nullable String classification) {
        Debug.v("flashcardId: %d, type: %s, classification: %s", flashcardId, purchaseOrderTypeName, classification);
        if (purchaseOrderTypeName == null) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(DatabaseContract.PurchaseOrders.CONTENT_URI, new String[]{"count(*)"},
                "purchase_orders.id IN " + FLASHCARD_CATEGORY_ORDERS + " AND purchase_order_types.name=?",
                new String[]{String.valueOf(flashcardId), purchaseOrderTypeName}, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count > 0;
    }
}
