/*
 * Loads the groupings for one category type, passing the current purchase data from
 * PurchaseOrderHelper to the loader. If setCategoryTypeId has not been called, the type id is 0.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.GroupingAsset;

import java.util.ArrayList;

public class GroupingViewModel extends BaseViewModel<ArrayList<GroupingAsset>>{

    private int mCategoryTypeId;

    @Override
    ArrayList<GroupingAsset> doWork(@NonNull Context context) {
        return AssetHelper.loadGroupings(context, mCategoryTypeId,
                PurchaseOrderHelper.getInstance(context).getPurchaseData());
    }

    public void setCategoryTypeId(int categoryTypeId) {
        mCategoryTypeId = categoryTypeId;
    }

}
