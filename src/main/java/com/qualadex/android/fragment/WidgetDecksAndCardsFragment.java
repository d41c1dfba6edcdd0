/*
 * Passes the widget asset to DecksAndCardsViewModel, reloads it on every resume, and rebuilds one
 * row per deck whenever a list arrives. Each row shows the deck's title and an item count text
 * that UiHelper builds from the deck type and card count. Tapping a row opens the asset
 * description activity with the whole deck list and that row's position, so the screen can move
 * among the widget's decks.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.UiHelper;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.DecksAndCardsViewModel;

import java.util.ArrayList;

/**
 * Dashboard widget with the widget's decks (DecksAndCardsViewModel), each with its number of
 * items. A deck opens on the asset description screen, among the widget's decks.
 */
public class WidgetDecksAndCardsFragment extends WidgetRowsFragment {

    private DecksAndCardsViewModel mDecksAndCardsViewModel;

    public static WidgetDecksAndCardsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                          @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetDecksAndCardsFragment fragment = new WidgetDecksAndCardsFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDecksAndCardsViewModel = new ViewModelProvider(this).get(DecksAndCardsViewModel.class);
        mDecksAndCardsViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        mDecksAndCardsViewModel.getData().observe(this, this::showDecks);
    }

    @Override
    public void onResume() {
        super.onResume();

        mDecksAndCardsViewModel.loadData(mContext);
    }

    private void showDecks(@Nullable ArrayList<DeckAsset> deckAssets) {
        Debug.v("deckAssets: %s", deckAssets);
        // Rows are cleared first so that a reload replaces the rows instead of appending to them;
        // a null list leaves no rows at all.
        clearRows();
        if (deckAssets == null) {
            return;
        }
        // One list, typed as AssetDescription, is built per delivery and shared by all rows' click
        // handlers.
        ArrayList<AssetDescription> assetDescriptions = new ArrayList<>(deckAssets);
        for (int i = 0; i < deckAssets.size(); i++) {
            DeckAsset deckAsset = deckAssets.get(i);
            // A per-row copy of i that the click lambda can capture; for example, the third row
            // opens at index 2.
            int index = i;
            addRow(deckAsset.getTitle(), UiHelper.getDeckItemCountText(mContext, deckAsset.getDeckType(), deckAsset.getDeckCardCount()),
                    v -> FragmentFactory.startAssetDescriptionActivity(mContext, assetDescriptions, index));
        }
    }
}
