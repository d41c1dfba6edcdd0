package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;

/**
 * The app's subscription: which of its purchase orders to offer a user.
 */
public final class SubscriptionHelper {

    private SubscriptionHelper() {
    }

    /**
     * The first purchase order of the app's own type (App.getPurchaseOrderTypeName) that is for sale
     * on mobile above the level the user owns of that type (trials do not count as owned); null
     * when there is none.
     */
    @Nullable
    public static BaseAsset getPreferredPurchaseOrderAsset(@NonNull Context context, @NonNull UserAsset user) {
        String typeName = App.getInstance(context).getPurchaseOrderTypeName();
        Debug.v("typeName: %s", typeName);
        if (typeName == null) {
            return null;
        }
        PurchaseOrderAsset owned = AssetHelper.loadPurchaseOrderHighestOwned(context.getContentResolver(), user, typeName);
        int ownedLevel = owned != null ? owned.getLevel() : -1;
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), typeName)) {
            if (!purchaseOrder.isFree() && purchaseOrder.getLevel() > ownedLevel) {
                return purchaseOrder;
            }
        }
        return null;
    }
}
