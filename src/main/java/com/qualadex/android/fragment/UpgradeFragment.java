/*
 * Sets up PurchaseOrderUpgradeViewModel with the app's purchase order type in onCreate, loads it
 * in onViewCreated, and redraws every list it delivers in showPurchaseOrders. The order named by
 * the navigation item's resource id is put at the top when the delivered list lacks it. Each order
 * then gets one status label from the user's upgrade status, in fixed priority: current plan, then
 * free trial, then selected, else none. An empty result shows the empty view instead.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.App;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.viewmodel.PurchaseOrderUpgradeViewModel;

import java.util.ArrayList;

/**
 * The upgrade screen: the purchase orders of the app's type (PurchaseOrderUpgradeViewModel), each
 * with its name and description, the one the screen was opened for (resource id) marked, and the
 * user's current plan or trial marked. Nothing is bought here: what the user owns changes only
 * with the receipts the backend sends.
 */
public class UpgradeFragment extends BaseFragment {

    private PurchaseOrderUpgradeViewModel mPurchaseOrderUpgradeViewModel;
    /**
     * The container holds one inflated row per order and is cleared at the start of each redraw.
     */
    private ViewGroup mPurchaseOrdersView;

    public static UpgradeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        UpgradeFragment fragment = new UpgradeFragment();
        Bundle args = new Bundle();
        args.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = App.getInstance(mContext).getPurchaseOrderTypeName();
        mPurchaseOrderUpgradeViewModel = new ViewModelProvider(this).get(PurchaseOrderUpgradeViewModel.class);
        // An app with no type yet (nothing synced) offers nothing.
        mPurchaseOrderUpgradeViewModel.setType(type != null ? type : "");
        // The observer is bound to the fragment's lifecycle, so lists arrive only once the
        // fragment is started. That is after onCreateView has set mPurchaseOrdersView and mView.
        mPurchaseOrderUpgradeViewModel.getData().observe(this, this::showPurchaseOrders);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_upgrade, container, false);
        mPurchaseOrdersView = mView.findViewById(R.id.purchase_orders);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // TextUtils.isEmpty is true for null as well as "", so an unnamed navigation item gets the
        // default upgrade title.
        setToolbarTitle(TextUtils.isEmpty(mNavigationItemAsset.getName()) ? getString(R.string.upgrade_title) : mNavigationItemAsset.getName());
        // Runs each time the view is created, for example when the screen comes back from the back
        // stack, so the list is reloaded then.
        mPurchaseOrderUpgradeViewModel.loadData(mContext);
    }

    private void showPurchaseOrders(@Nullable ArrayList<PurchaseOrderAsset> purchaseOrders) {
        // The list is copied, so inserting the preselected order does not change the list the view
        // model delivered.
        ArrayList<PurchaseOrderAsset> shown = purchaseOrders != null ? new ArrayList<>(purchaseOrders) : new ArrayList<>();
        // Only a positive id is looked up as a preselected order below.
        int preselectedId = mNavigationItemAsset.getResourceId();
        // An order of another type (an add-on from the catalog) is shown first.
        if (preselectedId > 0 && !containsId(shown, preselectedId)) {
            // Looked up by id through the content resolver; when none is found, nothing is added
            // and the list is shown as delivered.
            PurchaseOrderAsset preselected = AssetHelper.loadPurchaseOrder(mContext.getContentResolver(), preselectedId);
            if (preselected != null) {
                shown.add(0, preselected);
            }
        }
        // The status is read once per redraw and applied to every row.
        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(mContext);
        Debug.v("purchaseOrders: %d, status: %s", shown.size(), upgradeStatus.status);

        mPurchaseOrdersView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (PurchaseOrderAsset purchaseOrder : shown) {
            View item = inflater.inflate(R.layout.item_purchase_order, mPurchaseOrdersView, false);
            ((TextView) item.findViewById(R.id.title)).setText(purchaseOrder.getName());
            ((TextView) item.findViewById(R.id.description)).setText(purchaseOrder.getDescription());
            TextView status = item.findViewById(R.id.status);
            // The branch order sets the label priority. If the preselected order is also the
            // current plan, the row reads as the plan, but it is still marked selected below.
            if (isOrder(upgradeStatus.highestNonTrialActivePurchaseOrder, purchaseOrder)) {
                status.setText(R.string.upgrade_your_plan);
            } else if (isOrder(upgradeStatus.highestTrialActivePurchaseOrder, purchaseOrder)) {
                status.setText(R.string.upgrade_your_free_trial);
            } else if (purchaseOrder.getId() == preselectedId) {
                status.setText(R.string.upgrade_selected);
            } else {
                status.setVisibility(View.GONE);
            }
            // Selection is separate from the label, so exactly the rows whose id equals the
            // preselected id are highlighted, whatever their label.
            item.setSelected(purchaseOrder.getId() == preselectedId);
            mPurchaseOrdersView.addView(item);
        }
        // The empty view is visible only when the delivered list is empty and no preselected order
        // was found.
        mView.findViewById(R.id.empty).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A linear scan by id; it returns false for an empty list.
     */
    private static boolean containsId(@NonNull ArrayList<PurchaseOrderAsset> purchaseOrders, int id) {
        for (PurchaseOrderAsset purchaseOrder : purchaseOrders) {
            if (purchaseOrder.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOrder(@Nullable PurchaseOrderAsset owned, @NonNull PurchaseOrderAsset purchaseOrder) {
        // Orders are matched by id, not by object; no owned order (null) matches nothing.
        return owned != null && owned.getId() == purchaseOrder.getId();
    }
}
