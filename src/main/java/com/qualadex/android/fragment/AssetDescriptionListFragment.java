package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.AssetDescriptionListViewModel;

import java.util.ArrayList;

/**
 * A list of decks, topics and attachments (extra "key_asset_descriptions_list"), each row its title
 * and description, scrolled to the row of "key_asset_descriptions_index". A topic or an attachment
 * opens on a tap.
 */
public class AssetDescriptionListFragment extends BaseFragment {

    public static final String KEY_ASSET_DESCRIPTIONS_LIST = "key_asset_descriptions_list";
    public static final String KEY_ASSET_DESCRIPTIONS_INDEX = "key_asset_descriptions_index";

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private final ArrayList<AssetDescription> mAssetDescriptions = new ArrayList<>();
    private RecyclerView mRecyclerView;

    public static AssetDescriptionListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        AssetDescriptionListFragment fragment = new AssetDescriptionListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(new Adapter());

        ArrayList<AssetDescription> assetDescriptions = mNavigationItemAsset.getExtraBundle().getParcelableArrayList(KEY_ASSET_DESCRIPTIONS_LIST);
        AssetDescriptionListViewModel viewModel = new ViewModelProvider(this).get(AssetDescriptionListViewModel.class);
        viewModel.setAssetDescriptions(assetDescriptions != null ? assetDescriptions : new ArrayList<>());
        viewModel.getData().observe(getViewLifecycleOwner(), loaded -> {
            Debug.v("assets: %d", loaded.size());
            mAssetDescriptions.clear();
            for (AssetDescription assetDescription : loaded) {
                // An asset no longer in the store loads as null
                if (assetDescription != null) {
                    mAssetDescriptions.add(assetDescription);
                }
            }
            mRecyclerView.getAdapter().notifyDataSetChanged();
            mRecyclerView.scrollToPosition(Math.min(mNavigationItemAsset.getExtraBundle().getInt(KEY_ASSET_DESCRIPTIONS_INDEX), Math.max(loaded.size() - 1, 0)));
            mView.setVisibility(View.VISIBLE);
        });
        viewModel.loadData(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(mNavigationItemAsset.getName());
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    private void open(@NonNull AssetDescription assetDescription) {
        Debug.v("type: %s, id: %d", assetDescription.getType(), assetDescription.getId());
        if (assetDescription instanceof AttachmentAsset) {
            Utils.openAttachment(mContext, (AttachmentAsset) assetDescription, false);
        } else if ("Topic".equals(assetDescription.getType())) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setName(assetDescription.getDisplayTitle());
            navigationItemAsset.setNavigationDestination("topic");
            navigationItemAsset.setResourceId(assetDescription.getId());
            setFragment(navigationItemAsset);
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AssetDescription assetDescription = mAssetDescriptions.get(position);
            UiHelper.addAssetDescription(assetDescription, holder.itemView.findViewById(android.R.id.text1),
                    (TextView) holder.itemView.findViewById(android.R.id.text2));
            holder.itemView.setOnClickListener(v -> open(assetDescription));
        }

        @Override
        public int getItemCount() {
            return mAssetDescriptions.size();
        }
    }
}
