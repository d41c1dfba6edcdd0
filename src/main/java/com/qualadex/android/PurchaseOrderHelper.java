package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * What the active user owns, from the purchase orders the user holds (the free orders, and those
 * with an active receipt, trials included) and what they unlock through their associations.
 */
public class PurchaseOrderHelper {

    private static PurchaseOrderHelper sInstance;

    private Context mContext;

    /**
     * The purchase data of the active user at the time it was loaded. The category sets include
     * every descendant of an associated category.
     */
    public static class Data {
        public final HashSet<Integer> purchasedNavigationItemIds = new HashSet<>();
        public final HashSet<Integer> purchasedDashboardsIds = new HashSet<>();
        public final HashSet<Integer> purchasedCategoryIds = new HashSet<>();
        public final HashSet<String> purchasedFeatures = new HashSet<>();
        /**
         * Categories of the orders the user could buy and does not own.
         */
        public final HashSet<Integer> availableCategoryIds = new HashSet<>();
        /**
         * The orders for sale that the user does not own.
         */
        public final ArrayList<PurchaseOrderAsset> availableOrderAssets = new ArrayList<>();
        /**
         * The type of the highest owned order, e.g. "Subscription".
         */
        public String purchaseOrderTypeName;
        /**
         * The highest owned order, whose add-ons the catalog recommends.
         */
        public BaseAsset catalogAsset;
    }

    private PurchaseOrderHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The helper, reading through the application of the given context.
     */
    public static synchronized PurchaseOrderHelper getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new PurchaseOrderHelper(context);
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /**
     * Loads the purchase data from the store, so it follows new receipts at once.
     */
    @NonNull
    public Data getPurchaseData() {
        Data data = new Data();
        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        List<PurchaseOrderAsset> owned = user != null
                ? AssetHelper.loadPurchaseOrdersOwned(mContext.getContentResolver(), user, null, true, true, false, false, true)
                : AssetHelper.loadPurchaseOrdersOwned(mContext.getContentResolver(), null, null, true, false, false, false, true);
        HashSet<Integer> ownedIds = new HashSet<>();
        for (PurchaseOrderAsset purchaseOrder : owned) {
            ownedIds.add(purchaseOrder.getId());
            if (data.catalogAsset == null && !purchaseOrder.isFree()) {
                data.catalogAsset = purchaseOrder;
                data.purchaseOrderTypeName = purchaseOrder.getPurchaseOrderTypeName();
            }
        }
        if (data.catalogAsset == null && !owned.isEmpty()) {
            data.catalogAsset = owned.get(0);
            data.purchaseOrderTypeName = owned.get(0).getPurchaseOrderTypeName();
        }
        addAssociations(data, ownedIds, true);

        HashSet<Integer> availableIds = new HashSet<>();
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadPurchaseOrdersForSale(mContext.getContentResolver())) {
            if (!ownedIds.contains(purchaseOrder.getId())) {
                availableIds.add(purchaseOrder.getId());
                data.availableOrderAssets.add(purchaseOrder);
            }
        }
        addAssociations(data, availableIds, false);
        data.availableCategoryIds.removeAll(data.purchasedCategoryIds);
        return data;
    }

    private void addAssociations(Data data, HashSet<Integer> purchaseOrderIds, boolean owned) {
        if (purchaseOrderIds.isEmpty()) {
            return;
        }
        String[] ids = new String[purchaseOrderIds.size()];
        int i = 0;
        for (Integer id : purchaseOrderIds) {
            ids[i++] = String.valueOf(id);
        }
        Cursor cursor = mContext.getContentResolver().query(DatabaseContract.PurchaseOrderAssociations.CONTENT_URI,
                new String[]{"asset_type", "asset_id", "name"}, "purchase_order_id IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")",
                ids, null);
        HashSet<Integer> categoryIds = new HashSet<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String assetType = cursor.getString(0);
                int assetId = cursor.getInt(1);
                if ("Category".equals(assetType)) {
                    categoryIds.add(assetId);
                } else if (owned && "NavigationItem".equals(assetType)) {
                    data.purchasedNavigationItemIds.add(assetId);
                } else if (owned && "AppDashboard".equals(assetType)) {
                    data.purchasedDashboardsIds.add(assetId);
                } else if (owned && "Feature".equals(assetType)) {
                    data.purchasedFeatures.add(cursor.getString(2));
                }
            }
            cursor.close();
        }
        (owned ? data.purchasedCategoryIds : data.availableCategoryIds).addAll(AssetHelper.loadCategoryIdsWithDescendants(mContext.getContentResolver(), categoryIds));
    }

    /**
     * Flags each category purchased or not from the data and orders the list: a parent category
     * (ParentCategoryInfo) stays first when includeParent is set, then the purchased categories,
     * then the rest; within each, by name when byName is set, else in the categories' own order.
     */
    public static void sortCategoryInfos(@NonNull ArrayList<CategoryInfo> categoryInfos, @NonNull Data data, boolean includeParent, boolean byName) {
        for (CategoryInfo categoryInfo : categoryInfos) {
            categoryInfo.setPurchased(data.purchasedCategoryIds.contains(categoryInfo.getId()));
            for (CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos) {
                subcategoryInfo.setPurchased(data.purchasedCategoryIds.contains(subcategoryInfo.getId()));
            }
        }
        Comparator<CategoryInfo> comparator = Comparator.comparing(categoryInfo -> !(includeParent && categoryInfo instanceof ParentCategoryInfo));
        comparator = comparator.thenComparing(categoryInfo -> !categoryInfo.isPurchased());
        comparator = byName
                ? comparator.thenComparing(categoryInfo -> categoryInfo.getName() != null ? categoryInfo.getName() : "")
                : comparator.thenComparingInt(CategoryInfo::getOrder);
        categoryInfos.sort(comparator);
    }
}
