/*
 * Connects WidgetCatalogViewModel to a CatalogAdapter. The view model gets the widget asset, and
 * every page list it emits is pushed into the adapter. The adapter reports back with a flag, and a
 * true flag makes the view model reload. The adapter is created in onCreate, before any view
 * exists, and the RecyclerView takes it in onViewCreated, so the same adapter and its pages
 * outlive a recreated view. Pages are loaded again on every resume.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CatalogAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetCatalogViewModel;

/**
 * Dashboard widget with catalog pages (WidgetCatalogViewModel: the recommended add-ons, then the
 * pages of its config), each shown and opened as the catalog does (CatalogAdapter).
 */
public class WidgetCatalogFragment extends WidgetBaseFragment {

    private WidgetCatalogViewModel mWidgetCatalogViewModel;
    private CatalogAdapter mCatalogAdapter;

    public static WidgetCatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                    @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetCatalogFragment fragment = new WidgetCatalogFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWidgetCatalogViewModel = new ViewModelProvider(this).get(WidgetCatalogViewModel.class);
        mWidgetCatalogViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // The observer uses mCatalogAdapter, which is assigned a few lines later. It is set in
        // time because the observer receives data only once the fragment is started, after
        // onCreate returns.
        mWidgetCatalogViewModel.getData().observe(this, catalogPageAssets -> {
            Debug.v("catalogPageAssets: %s", catalogPageAssets);
            mCatalogAdapter.updatePages(catalogPageAssets);
        });

        // A changed purchase receipt reloads the pages, so one bought is no longer offered.
        mCatalogAdapter = new CatalogAdapter(mContext, loaded -> {
            // A false callback is ignored and triggers no reload.
            if (loaded) {
                mWidgetCatalogViewModel.loadData(mContext);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_catalog, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The pages are laid out as one vertical, non-reversed list.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mCatalogAdapter);

        setupView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the pages reflect changes made while the user was elsewhere.
        mWidgetCatalogViewModel.loadData(mContext);
    }
}
