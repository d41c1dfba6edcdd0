/*
 * Builds the list of catalog pages a dashboard widget shows for the active user: first the
 * recommended pages for the purchased catalog, then the extra pages named in the widget's JSON
 * config, taken in their configured order. setDashboardWidgetAsset must be called before doWork,
 * which reads the config from that field. Pages already in the list are skipped, so a page found
 * in both sources keeps its recommended section title and its earlier place. An exception in the
 * config step is logged, and the recommended pages gathered so far are still returned.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WidgetCatalogViewModel extends BaseViewModel<ArrayList<CatalogPageAsset>>
{
    /**
     * Supplies the JSON config that doWork parses for the additional pages.
     */
    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset)
    {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    ArrayList<CatalogPageAsset> doWork(@NonNull Context context)
    {
        // Returned empty when there is no active user or no purchased catalog asset.
        ArrayList<CatalogPageAsset> items = new ArrayList<>();

        int currentUserId = UserHelper.getActiveUser(context);
        UserAsset userAsset = AssetHelper.loadUser(context, currentUserId);
        if(userAsset != null)
        {
            BaseAsset catalogAsset = PurchaseOrderHelper.getInstance(context).getPurchaseData().catalogAsset;
            Debug.v("catalogAsset: %s", catalogAsset);
            if(catalogAsset != null)
            {
                Debug.v("Loading recommended pages");
                List<CatalogPageAsset> recommendedPages = AssetHelper.loadCatalogPageRecommendedAssets(context, catalogAsset.getId(), userAsset.getId());
                for(CatalogPageAsset recommendedCatalogPageAsset: recommendedPages)
                {
                    Debug.v("recommendedCatalogPageAsset: %s", recommendedCatalogPageAsset);
                    // Uses CatalogPageAsset's equals, so a page repeated in the recommended
                    // results is added once.
                    if(!items.contains(recommendedCatalogPageAsset))
                    {
                        Debug.v("adding");
                        // Only recommended pages get this section title; pages added from the
                        // config keep whatever title they were loaded with.
                        recommendedCatalogPageAsset.setSectionTitle(context.getString(R.string.catalog_recommended_addon));
                        items.add(recommendedCatalogPageAsset);
                    }
                }
                Debug.v("Getting config for additional pages");
                try
                {
                    Gson gson = new Gson();
                    // The config must be a JSON array of objects with catalog_page_id and order
                    // keys; the anonymous TypeToken subclass keeps the generic list type for Gson,
                    // and a null config string yields null here.
                    ArrayList<ConfigItem> configItems = gson.fromJson(mDashboardWidgetAsset.getConfig(), new TypeToken<ArrayList<ConfigItem>>()
                    {
                    }.getType());
                    if(configItems != null)
                    {
                        // Pages are loaded in ascending order value, e.g. orders 3, 1, 2 load the
                        // pages listed as 1, 2, 3; equal orders keep their JSON order because
                        // List.sort is stable.
                        configItems.sort(Comparator.comparingInt(item -> item.order));
                        for(ConfigItem configItem: configItems)
                        {
                            CatalogPageAsset additionalCatalogPageAsset = AssetHelper.loadCatalogPageAsset(context, configItem.catalog_page_id, userAsset.getId(), false);
                            Debug.v("additionalCatalogPageAsset: %s", additionalCatalogPageAsset);
                            // Pages that fail to load, or that were already added as recommended,
                            // are dropped.
                            if(additionalCatalogPageAsset != null && !items.contains(additionalCatalogPageAsset))
                            {
                                Debug.v("adding");
                                items.add(additionalCatalogPageAsset);
                            }
                        }
                    }
                }
                catch(Exception exception)
                {
                    Debug.e(exception);
                }
            }
        }

        Debug.v("items: %s", items);

        return items;
    }

    /**
     * Field names match the JSON keys because Gson maps by field name; a missing key leaves the
     * value at 0.
     */
    private static class ConfigItem
    {
        public int catalog_page_id;
        public int order;
    }
}
