/*
 * Shows the catalog as a vertical RecyclerView list filled by a CatalogSectionsLoader. onCreate
 * tracks a catalog-view event, creates the adapter and starts the loader; onViewCreated attaches
 * that adapter. onLoadFinished then makes the view visible and pushes the loaded sections into the
 * adapter. The adapter reports back through a callback, and a successful report forces the loader
 * to run again, while loader ids other than LOADER_CATALOG go to the base class.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.CatalogAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.loader.CatalogSectionsLoader;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CatalogFragment extends BaseFragment {

    /**
     * Extras key for an optional serializable map of String keys to String values whose entries
     * are merged into the catalog-view event properties.
     */
    public static final String BUNDLE_EXTRA_ANALYTICS_SOURCE_CATALOG_HOME_SCREEN = "bundle_extra_analytics_source_catalog_home_screen";

    private static final int LOADER_CATALOG = 100;

    /**
     * A successful report from the adapter forces the catalog loader to reload; getLoader returns
     * null if that loader was never started, hence the check.
     */
    private final Callback mCallback = loaded -> {
        Debug.v();
        if (loaded) {
            Loader<Object> loader = mLoaderManager.getLoader(LOADER_CATALOG);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private CatalogAdapter mCatalogAdapter;

    /**
     * Stores the asset in the fragment arguments under "key_navigation_item_asset", which the
     * framework keeps across fragment re-creation.
     */
    public static CatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        CatalogFragment catalogFragment = new CatalogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        catalogFragment.setArguments(bundle);
        return catalogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        // The map is optional; without it the event is tracked with no extra properties.
        Object analyticsSources = mNavigationItemAsset.getExtraBundle().getSerializable(BUNDLE_EXTRA_ANALYTICS_SOURCE_CATALOG_HOME_SCREEN);
        if (analyticsSources != null) {
            //noinspection unchecked
            properties.putAll((Map<String, String>) analyticsSources);
        }
        Analytics.getInstance().trackEvent(R.string.event_viewed_catalog_home_page, properties);

        // Created in onCreate, before onViewCreated attaches it, so the RecyclerView always
        // receives a non-null adapter.
        mCatalogAdapter = new CatalogAdapter(mContext, mCallback);

        // Registers this fragment as the loader callbacks, so onCreateLoader and onLoadFinished
        // below serve the LOADER_CATALOG id.
        mLoaderManager.initLoader(LOADER_CATALOG, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mCatalogAdapter);
    }

    @Override
    public void updateView(int updateFlags) {
        // No update handling.
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    /**
     * LoaderManager.LoaderCallbacks<Object>
     */

    @NonNull
    @Override
    public Loader<?> onCreateLoader(int id, Bundle args) {
        Debug.v();

        Loader<?> loader;
        if (id == LOADER_CATALOG) {
            loader = new CatalogSectionsLoader(mContext);
        } else {
            loader = super.onCreateLoader(id, args);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        int loaderId = loader.getId();
        Debug.v(loaderId);

        if (loaderId == LOADER_CATALOG) {
            // The list becomes visible only once data arrives; the result is cast to a raw
            // ArrayList before the adapter receives it.
            mView.setVisibility(View.VISIBLE);
            mCatalogAdapter.updateData((ArrayList) data);
        } else {
            super.onLoadFinished(loader, data);
        }
    }
}
