package com.qualadex.android.model;

/**
 * An asset associated with a flashcard: where it is shown (the context on the flashcard side,
 * e.g. "question" or "rationale"), how (the display type, e.g. "button_after") and in what order.
 */
public interface AssetAssociable {

    String getAssetAssociationAssetAContext();

    String getAssetAssociationDisplayType();

    int getAssetAssociationOrder();
}
