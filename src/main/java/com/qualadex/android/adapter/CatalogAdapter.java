/*
 * Flattens the catalog into one list of rows, where each section title (a String) is followed by
 * that section's pages (CatalogPageAsset). The list can be filled from the sections loader through
 * updateData or from a plain page list through updatePages, and both refill it from scratch. The
 * row's view type and holder class come from the item's runtime type, so the list's contents and
 * the two holders must agree. The receipts observer is registered only between
 * onAttachedToRecyclerView and onDetachedFromRecyclerView. Each page row works out its owned state
 * again every time it is bound.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Callback;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.loader.CatalogSectionsLoader;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalog home page: each section's title followed by its pages (title, short description,
 * and whether the user owns it). A page the user does not own and can buy opens the upgrade screen
 * for its purchase order. While shown, the adapter watches the purchase receipts and tells the
 * callback when they change, so the catalog reloads the pages' purchase state.
 */
public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType gives VIEW_TYPE_PAGE only to CatalogPageAsset items. Every other item,
     * including an empty title, is shown as a section row.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_PAGE = 1;

    private final Context mContext;
    private final Callback mCallback;
    /**
     * Section titles (String) and pages (CatalogPageAsset), in display order.
     */
    private final ArrayList<Object> mItems = new ArrayList<>();
    /**
     * The observer is built on a main-looper Handler, so onChange and the callback it makes are
     * delivered on the main thread.
     */
    private final ContentObserver mReceiptsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            Debug.v("uri: %s", uri);
            // The callback gets true on every change, whichever receipt URI changed. Registration
            // uses notifyForDescendants, so changes to URIs below the receipts URI are reported
            // too.
            mCallback.onLoaded(true);
        }
    };

    public CatalogAdapter(@NonNull Context context, @NonNull Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * @param data the sections of CatalogSectionsLoader
     */
    public void updateData(@Nullable ArrayList<CatalogSectionsLoader.CatalogSection> data) {
        // Each call rebuilds the list. Null data leaves it empty.
        mItems.clear();
        if (data != null) {
            for (CatalogSectionsLoader.CatalogSection section : data) {
                // A null title is stored as "" so the section still gets its row and the String
                // cast in onBindViewHolder holds. For example, one untitled section with pages p1
                // and p2 becomes ["", p1, p2].
                mItems.add(section.title != null ? section.title : "");
                mItems.addAll(section.catalogPageAssets);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @param pages the pages of the catalog widget (WidgetCatalogViewModel), each under its
     *              section title where that title changes
     */
    public void updatePages(@Nullable List<CatalogPageAsset> pages) {
        mItems.clear();
        if (pages != null) {
            String sectionTitle = null;
            for (CatalogPageAsset catalogPageAsset : pages) {
                // A title row is added only when the title is non-empty and differs from the last
                // title added. A page with an empty title does not reset that title. For example,
                // titles A, A, "", A, B give [A, p1, p2, p3, p4, B, p5].
                if (!TextUtils.isEmpty(catalogPageAsset.getSectionTitle()) && !catalogPageAsset.getSectionTitle().equals(sectionTitle)) {
                    sectionTitle = catalogPageAsset.getSectionTitle();
                    mItems.add(sectionTitle);
                }
                mItems.add(catalogPageAsset);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // This is paired with the unregister in onDetachedFromRecyclerView, so the observer only
        // calls back while a RecyclerView shows the adapter.
        mContext.getContentResolver().registerContentObserver(DatabaseContract.PurchaseReceipts.CONTENT_URI, true, mReceiptsObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mContext.getContentResolver().unregisterContentObserver(mReceiptsObserver);
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) instanceof CatalogPageAsset ? VIEW_TYPE_PAGE : VIEW_TYPE_SECTION;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == VIEW_TYPE_PAGE) {
            return new PageViewHolder(inflater.inflate(R.layout.item_catalog_page, parent, false));
        }
        return new SectionViewHolder(inflater.inflate(R.layout.item_catalog_section, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (holder instanceof PageViewHolder) {
            bindPage((PageViewHolder) holder, (CatalogPageAsset) item);
        } else {
            ((SectionViewHolder) holder).mTitle.setText((String) item);
        }
    }

    private void bindPage(@NonNull PageViewHolder holder, @NonNull CatalogPageAsset catalogPageAsset) {
        // Ownership is checked against the current clock on each bind, so rebinding the same page
        // can show a different state.
        boolean purchased = CatalogHelper.isCatalogPurchased(catalogPageAsset, System.currentTimeMillis());
        holder.mTitle.setText(catalogPageAsset.getTitle());
        holder.mDescription.setText(catalogPageAsset.getShortDescription());
        holder.mDescription.setVisibility(TextUtils.isEmpty(catalogPageAsset.getShortDescription()) ? View.GONE : View.VISIBLE);
        holder.mStatus.setText(purchased ? mContext.getString(R.string.catalog_page_owned) : catalogPageAsset.getEnableButtonText());
        // A row is clickable only when the page is not owned and its purchase is enabled.
        // Otherwise the listener is set to null, so a recycled holder does not keep another page's
        // click.
        boolean canBuy = !purchased && catalogPageAsset.getPurchaseEnabled();
        holder.itemView.setEnabled(canBuy);
        holder.itemView.setOnClickListener(canBuy ? v -> {
            Debug.v("catalogPageAsset: %s", catalogPageAsset);
            // The purchase order is loaded through the content resolver when the row is tapped,
            // not when it is bound. The page id is passed as a string with the catalog source
            // label.
            PurchaseOrderAsset purchaseOrderAsset = AssetHelper.loadPurchaseOrder(mContext.getContentResolver(), catalogPageAsset.getPurchaseOrderId());
            FragmentFactory.showUpgradeScreen(mContext, purchaseOrderAsset, mContext.getString(R.string.property_upgrade_screen_source_catalog),
                    String.valueOf(catalogPageAsset.getId()), null);
        } : null);
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {

        final TextView mTitle;

        SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
        }
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {

        final TextView mTitle;
        final TextView mDescription;
        final TextView mStatus;

        PageViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mDescription = itemView.findViewById(R.id.description);
            mStatus = itemView.findViewById(R.id.status);
        }
    }
}
