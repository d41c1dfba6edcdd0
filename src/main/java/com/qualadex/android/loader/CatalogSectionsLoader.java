/*
 * Builds, off the main thread, the catalog sections and their visible pages for the active user,
 * from one content-provider query over catalog pages joined to sections. The result is cached in
 * mData. Starting delivers the cache at once and queries again only when there is no cache or the
 * content changed; stopping cancels a running load, and resetting drops the cache. Pages are
 * grouped by walking the sorted cursor and opening a new section whenever the section id changes.
 */
package com.qualadex.android.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;

/**
 * Loads the catalog home page from the store: the catalog sections in order, each with its
 * visible catalog pages in order (with the active user's purchase state). Sections with no
 * visible page are left out.
 */
public class CatalogSectionsLoader extends AsyncTaskLoader<ArrayList<CatalogSectionsLoader.CatalogSection>> {

    /**
     * A titled section and its pages.
     */
    public static class CatalogSection {
        public final int id;
        public final String title;
        /**
         * Filled in the query's order; a section is created only together with its first page, so
         * none is ever empty.
         */
        public final ArrayList<CatalogPageAsset> catalogPageAssets = new ArrayList<>();

        CatalogSection(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @NonNull
        @Override
        public String toString() {
            return "CatalogSection{id=" + id + ", title=" + title + ", pages=" + catalogPageAssets.size() + '}';
        }
    }

    private ArrayList<CatalogSection> mData;

    public CatalogSectionsLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }

    @Override
    public void deliverResult(@Nullable ArrayList<CatalogSection> data) {
        // Kept even while stopped, so the next start can hand it out without a query.
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Nullable
    @Override
    public ArrayList<CatalogSection> loadInBackground() {
        ArrayList<CatalogSection> sections = new ArrayList<>();
        int userId = UserHelper.getActiveUser(getContext());
        // The section id is added under an alias so it can be read by name beside the page
        // columns.
        String[] projection = ArrayUtils.add(CatalogPageAsset.getProjectionCatalogSection(userId), "catalog_sections.id AS catalog_sections_id");
        // Sorting by section order and then section id keeps each section's rows together, so two
        // sections with the same sort order never interleave.
        Cursor cursor = getContext().getContentResolver().query(DatabaseContract.CatalogPages.CONTENT_URI, projection,
                "catalog_pages.visibility=1 AND catalog_sections.id IS NOT NULL", null,
                "catalog_sections.sort_order, catalog_sections.id, catalog_pages_catalog_sections.sort_order");
        // A null cursor yields an empty list, never null.
        if (cursor != null) {
            int sectionIdIndex = cursor.getColumnIndexOrThrow("catalog_sections_id");
            int sectionTitleIndex = cursor.getColumnIndexOrThrow("catalog_sections_title");
            CatalogSection section = null;
            while (cursor.moveToNext()) {
                int sectionId = cursor.getInt(sectionIdIndex);
                // A new section starts when the id changes: ids 3, 3, 5 give section 3 with two
                // pages, then section 5 with one page.
                if (section == null || section.id != sectionId) {
                    section = new CatalogSection(sectionId, cursor.getString(sectionTitleIndex));
                    sections.add(section);
                }
                section.catalogPageAssets.add(new CatalogPageAsset(cursor));
            }
            cursor.close();
        }
        Debug.v("sections: %s", sections);
        return sections;
    }
}
