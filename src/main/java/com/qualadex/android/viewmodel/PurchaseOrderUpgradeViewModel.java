/*
 * Loads the purchase orders for the upgrade screen, chosen by the type passed to setType.
 * "Subscription" and "Tiered Pricing" each use a different loader from AssetHelper, and any other
 * type gives an empty list.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

public class PurchaseOrderUpgradeViewModel extends BaseViewModel<ArrayList<PurchaseOrderAsset>> {

    private String mType;

    @Override
    ArrayList<PurchaseOrderAsset> doWork(@NonNull Context context) {
        ArrayList<PurchaseOrderAsset> purchaseOrders = null;
        // setType must be called first; a switch on a null String throws NullPointerException.
        switch (mType) {
            case "Subscription":
                purchaseOrders =
                        AssetHelper.loadAllPurchaseOrders(
                                context.getContentResolver(), "Subscription");
                break;
            case "Tiered Pricing":
                purchaseOrders =
                        AssetHelper.loadPurchaseOrdersUpgradeScreen(
                                context.getContentResolver(), "Tiered Pricing");
                break;
            default:
                // An unknown type gives an empty list rather than null, so the size log below and
                // the callers never see null.
                purchaseOrders = new ArrayList<>();
                break;
        }

        Debug.v("size: %d", purchaseOrders.size());
        return purchaseOrders;
    }

    public void setType(String type) {
        mType = type;
    }

}
