/*
 * Loads the decks tied to the widget given to setDashboardWidgetAsset and fills each one with its
 * cards, using one card query per deck. With no widget set, it returns an empty list.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;

import java.util.ArrayList;

public class DecksAndCardsViewModel extends BaseViewModel<ArrayList<DeckAsset>> {
    private DashboardWidgetAsset mDashboardWidgetAsset;

    @Override
    ArrayList<DeckAsset> doWork(@NonNull Context context) {
        Debug.v();

        ArrayList<DeckAsset> deckAssets = new ArrayList<>();

        if (mDashboardWidgetAsset != null) {
            // Load Decks belonging to Dashboard Widget Asset.
            deckAssets = AssetHelper.loadDashboardWidgetsDecks(context, mDashboardWidgetAsset.getId());

            // For each Deck, load the corresponding Cards.
            for (DeckAsset deckAsset : deckAssets) {
                // Replaces the deck's cards with the list just loaded for that deck's id.
                deckAsset.setCards(AssetHelper.loadCardAssets(context, deckAsset.getId()));
            }
        }

        Debug.v("deckAssets: %s", deckAssets);

        return deckAssets;
    }

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }
}
