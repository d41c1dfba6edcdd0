/*
 * Reads the asset descriptions and a start index from the navigation item's extra bundle and hands
 * them to AssetDescriptionListViewModel to load. On each emitted list it rebuilds mRows, a flat
 * list in which every deck is followed by its cards. The Adapter reads mRows by position and picks
 * one of two row layouts. Description rows open through open, and card rows through openCard,
 * which navigates within the app or starts a screen holding just the deck. mView, mContext and
 * mNavigationItemAsset are inherited and used without being declared here.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CardConfig;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.AssetDescriptionListViewModel;

import java.util.ArrayList;

/**
 * A list of decks, topics and attachments (extra "key_asset_descriptions_list"), each row its title,
 * description and content source, scrolled to the row of "key_asset_descriptions_index". A deck's
 * row is followed by its cards. A topic, an attachment or a card opens on a tap.
 */
public class AssetDescriptionListFragment extends BaseFragment {

    /**
     * Keys of the navigation item's extra bundle. The index counts positions in the description
     * list, not in mRows.
     */
    public static final String KEY_ASSET_DESCRIPTIONS_LIST = "key_asset_descriptions_list";
    public static final String KEY_ASSET_DESCRIPTIONS_INDEX = "key_asset_descriptions_index";

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private static final int VIEW_TYPE_ASSET = 0;
    /**
     * Card rows are bound through CardHolder and item_card; every other row uses
     * item_asset_description.
     */
    private static final int VIEW_TYPE_CARD = 1;

    /** The rows: asset descriptions, and after a deck its cards. */
    private final ArrayList<Object> mRows = new ArrayList<>();
    /**
     * Set in onViewCreated before the observer is registered, which relies on it.
     */
    private RecyclerView mRecyclerView;

    /**
     * The item's extra bundle should carry the list and index keys; a missing list gives an empty
     * screen.
     */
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
        // The view is also kept in mView so the observer can make it visible after the load.
        return mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts with mRows empty, so it shows zero rows until the first emission.
        mRecyclerView.setAdapter(new Adapter());

        ArrayList<AssetDescription> assetDescriptions = mNavigationItemAsset.getExtraBundle().getParcelableArrayList(KEY_ASSET_DESCRIPTIONS_LIST);
        AssetDescriptionListViewModel viewModel = new ViewModelProvider(this).get(AssetDescriptionListViewModel.class);
        // A missing list is replaced by an empty one, so loading still runs and yields no rows.
        viewModel.setAssetDescriptions(assetDescriptions != null ? assetDescriptions : new ArrayList<>());
        // Tied to the view's lifecycle, so the observer stops when the view is destroyed and a
        // recreated view registers its own.
        viewModel.getData().observe(getViewLifecycleOwner(), loaded -> {
            Debug.v("assets: %d", loaded.size());
            // Clearing first makes each emission replace the rows instead of adding to them.
            mRows.clear();
            int index = mNavigationItemAsset.getExtraBundle().getInt(KEY_ASSET_DESCRIPTIONS_INDEX);
            int scrollPosition = 0;
            for (int i = 0; i < loaded.size(); i++) {
                AssetDescription assetDescription = loaded.get(i);
                // An asset no longer in the store loads as null
                if (assetDescription == null) {
                    continue;
                }
                // Tracks the row of the last non-null description at or before index. For example,
                // take [deck with 3 cards, null, topic] and index 2. The deck lands at row 0, its
                // cards fill rows 1 to 3, the null is skipped, and the topic lands at row 4, which
                // is the scroll target. If index pointed at the null, the scroll would stay at 0.
                if (i <= index) {
                    scrollPosition = mRows.size();
                }
                mRows.add(assetDescription);
                if (assetDescription instanceof DeckAsset deckAsset) {
                    // The cards go directly after their deck, so later scroll positions count
                    // them.
                    mRows.addAll(deckAsset.getCards());
                }
            }
            // The whole row list may have changed, so the adapter is told to rebind everything.
            mRecyclerView.getAdapter().notifyDataSetChanged();
            mRecyclerView.scrollToPosition(scrollPosition);
            mView.setVisibility(View.VISIBLE);
        });
        // Called after the observer is set, so the first result is not missed.
        viewModel.loadData(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title returns after coming back from another screen.
        setToolbarTitle(mNavigationItemAsset.getName());
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    private void open(@NonNull AssetDescription assetDescription) {
        // Attachments are matched by class first and topics by type string; any other description
        // ignores the tap.
        Debug.v("type: %s, id: %d", assetDescription.getType(), assetDescription.getId());
        if (assetDescription instanceof AttachmentAsset) {
            Utils.openAttachment(mContext, (AttachmentAsset) assetDescription, false);
        } else if ("Topic".equals(assetDescription.getType())) {
            // A fresh navigation item for the "topic" destination, carrying the description's
            // title and id.
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setName(assetDescription.getDisplayTitle());
            navigationItemAsset.setNavigationDestination("topic");
            navigationItemAsset.setResourceId(assetDescription.getId());
            setFragment(navigationItemAsset);
        }
    }

    /**
     * Opens a card: the destination its config names, else its asset. A deck opens on its own deck
     * screen and a grouping as the quiz grouping set; a learning module or a category opens only
     * through a config.
     */
    private void openCard(@NonNull CardAsset cardAsset) {
        CardConfig cardConfig = cardAsset.getCardConfig();
        Debug.v("card: %d, config: %s", cardAsset.getId(), cardConfig);
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setName(cardAsset.getTitle());
        // A config destination wins over the asset's own type. An empty destination falls through
        // to the asset checks.
        if (cardConfig != null && !TextUtils.isEmpty(cardConfig.navigation_destination)) {
            navigationItemAsset.setNavigationDestination(cardConfig.navigation_destination);
            navigationItemAsset.setResourceId(cardConfig.resource_id);
            setFragment(navigationItemAsset);
        } else if (cardAsset.getAsset() instanceof DeckAsset deckAsset) {
            ArrayList<AssetDescription> assetDescriptions = new ArrayList<>();
            assetDescriptions.add(deckAsset);
            FragmentFactory.startAssetDescriptionActivity(mContext, assetDescriptions, 0);
        } else if (cardAsset.getAsset() instanceof GroupingAsset groupingAsset) {
            navigationItemAsset.setNavigationDestination("internal_quiz_grouping");
            navigationItemAsset.setResourceId(groupingAsset.getId());
            setFragment(navigationItemAsset);
        } else if (cardAsset.getAsset() instanceof AssetDescription assetDescription) {
            open(assetDescription);
        }
    }

    /**
     * Shows the asset's content source, or hides the row's source when the asset has none.
     */
    private void addContentSource(@NonNull View itemView, @Nullable Object asset) {
        // Looked up on every bind, because rows are recycled. GONE is set for rows without a
        // description asset so that a recycled row does not keep the source it showed before.
        View sourceHolderView = itemView.findViewById(R.id.content_source_holder);
        if (asset instanceof AssetDescription assetDescription) {
            UiHelper.addContentSource(mContext, assetDescription, sourceHolderView, itemView.findViewById(R.id.content_source_image),
                    itemView.findViewById(R.id.content_source_name));
        } else {
            sourceHolderView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the card row's views once per holder, not on every bind.
     */
    private static class CardHolder extends RecyclerView.ViewHolder {
        final ImageView previewImage;
        final TextView title;
        final TextView description;
        final ImageView icon;
        final TextView metaData;
        final ProgressBar progress;
        final View stateHolder;
        final ImageView stateIcon;
        final TextView stateLabel;
        final ImageView bookmark;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.preview_image);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            icon = itemView.findViewById(R.id.icon);
            metaData = itemView.findViewById(R.id.meta_data);
            progress = itemView.findViewById(R.id.progress);
            stateHolder = itemView.findViewById(R.id.state_holder);
            stateIcon = itemView.findViewById(R.id.state_icon);
            stateLabel = itemView.findViewById(R.id.state_label);
            bookmark = itemView.findViewById(R.id.bookmark);
        }
    }

    /**
     * An inner class, because it reads mRows and calls open and openCard on the fragment.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The view type comes from the row object itself, so a CardAsset always gets the card
            // layout.
            return mRows.get(position) instanceof CardAsset ? VIEW_TYPE_CARD : VIEW_TYPE_ASSET;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_CARD) {
                return new CardHolder(LayoutInflater.from(mContext).inflate(R.layout.item_card, parent, false));
            }
            // ViewHolder is abstract, so plain rows use an empty anonymous subclass. Their views
            // are looked up at bind time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_asset_description, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Any holder that is not a CardHolder must sit on an AssetDescription row, or the cast
            // below fails.
            if (holder instanceof CardHolder cardHolder) {
                bindCard(cardHolder, (CardAsset) mRows.get(position));
                return;
            }
            AssetDescription assetDescription = (AssetDescription) mRows.get(position);
            UiHelper.addAssetDescription(assetDescription, holder.itemView.findViewById(R.id.title),
                    holder.itemView.findViewById(R.id.description));
            addContentSource(holder.itemView, assetDescription);
            // The listener is replaced on each bind and captures this row's description.
            holder.itemView.setOnClickListener(v -> open(assetDescription));
        }

        /**
         * Draws a card as the library draws one, after undoing what the card bound before it set.
         */
        private void bindCard(@NonNull CardHolder holder, @NonNull CardAsset cardAsset) {
            // Sets the defaults before renderMetaData runs: title drawables cleared, icon shown,
            // and meta data, progress, state and bookmark hidden.
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.icon.setVisibility(View.VISIBLE);
            holder.metaData.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.stateHolder.setVisibility(View.GONE);
            holder.bookmark.setVisibility(View.GONE);
            UiHelper.addTitleAndDescription(cardAsset.getTitle(), cardAsset.getDescription(), holder.title, holder.description);
            UiHelper.displayCardPreviewImage(mContext, holder.previewImage, cardAsset, getResources().getDimensionPixelSize(R.dimen.global_padding), null);
            UiHelper.renderMetaData(mContext, cardAsset, holder.itemView, holder.title, holder.progress, holder.metaData, null, holder.icon,
                    holder.bookmark, holder.bookmark, holder.stateHolder, holder.stateIcon, holder.stateLabel, true, true);
            // Shows the source of the card's asset, not of the card itself. A card whose asset is
            // not a description hides the source.
            addContentSource(holder.itemView, cardAsset.getAsset());
            holder.itemView.setOnClickListener(v -> openCard(cardAsset));
        }

        @Override
        public int getItemCount() {
            // Counts the card rows too, so it can exceed the number of descriptions.
            return mRows.size();
        }
    }
}
