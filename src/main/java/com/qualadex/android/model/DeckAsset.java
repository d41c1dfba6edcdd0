/*
 * Maps one decks row to an asset. The asset reads either the deck's own columns or, with prefixed
 * set, the decks_ aliases that a cards query gives a joined deck. PROJECTION and
 * getCardsProjection build those two column lists. Each list includes a card count, a display
 * image URL, and the derived content source and bookmark columns from DescriptionAsset. The deck's
 * own fields go through ContentValues and the Parcel, while the card count and the card list stay
 * local.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;

/**
 * A deck of cards (a series). deck_type tells how its size reads, e.g. "Duration" decks also show
 * their total time. A deck may belong to a decks-and-cards dashboard widget.
 */
@Api(path = "decks")
@AssetType(type = "Deck")
public class DeckAsset extends DescriptionAsset {

    /**
     * Alias of the card-count subquery. The cursor constructor reads it as deck_card_count, or as
     * decks_deck_card_count when prefixed.
     */
    private static final String DECK_CARD_COUNT = "deck_card_count";

    @Expose
    private String title;
    @Expose
    private String deck_type;
    @Expose
    private int attachment_id;
    @Expose
    private int dashboard_widget_id;
    @Expose
    private int order;

    // Local Dynamic Fields
    private int deckCardCount;
    /**
     * Filled only through setCards, not by any query here. It is neither put into ContentValues
     * nor written to the Parcel, so a deck rebuilt from a Parcel starts with an empty list.
     */
    private ArrayList<CardAsset> cards = new ArrayList<>();

    /**
     * Plain deck columns for a query on decks itself. The display URL takes
     * small_preserved_ratio_url unless it is NULL or empty, and otherwise small_content_url.
     * getDerivedProjection gets an empty prefix, so its aliases match the constructor's plain
     * reads.
     */
    public static final String[] PROJECTION = ArrayUtils.addAll(new String[]{
            "decks.id",
            "decks.title",
            "decks.description",
            "decks.content_source_id",
            "decks.difficulty_lower_bound_label",
            "decks.deck_type",
            "decks.attachment_id",
            "decks.dashboard_widget_id",
            "decks.sort_order",
            "(SELECT count(*) FROM cards WHERE cards.deck_id=decks.id) AS " + DECK_CARD_COUNT,
            "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url) FROM attachments WHERE attachments.id=decks.attachment_id) AS display_attachment_url"
    }, getDerivedProjection("decks", "Deck", ""));

    public static final Parcelable.Creator<DeckAsset> CREATOR = new Parcelable.Creator<DeckAsset>() {
        @Override
        public DeckAsset createFromParcel(Parcel parcel) {
            return new DeckAsset(parcel);
        }

        @Override
        public DeckAsset[] newArray(int size) {
            return new DeckAsset[size];
        }
    };

    /**
     * The columns of the deck a "Deck" card points at, aliased "decks_<column>". The cards query
     * joins that deck as asset_decks, apart from the card's own deck.
     */
    public static String[] getCardsProjection(String userId) {
        // The card-count subquery names its table deck_cards, so its deck_id test refers to that
        // alias rather than to an outer cards table. This list has no attachment_id,
        // dashboard_widget_id or sort_order, so a deck read with prefixed set keeps 0 for those
        // fields.
        return ArrayUtils.addAll(new String[]{
                "asset_decks.id AS decks_id",
                "asset_decks.title AS decks_title",
                "asset_decks.description AS decks_description",
                "asset_decks.content_source_id AS decks_content_source_id",
                "asset_decks.deck_type AS decks_deck_type",
                "asset_decks.difficulty_lower_bound_label AS decks_difficulty_lower_bound_label",
                "(SELECT count(*) FROM cards AS deck_cards WHERE deck_cards.deck_id=asset_decks.id) AS decks_" + DECK_CARD_COUNT,
                "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url) FROM attachments WHERE attachments.id=asset_decks.attachment_id) AS decks_display_attachment_url"
        }, getDerivedProjection("asset_decks", "Deck", "decks_"));
    }

    public DeckAsset() {
        super();
    }

    /**
     * With prefixed true each name becomes decks_<column>, for example decks_title, which matches
     * getCardsProjection. With prefixed false the plain names match PROJECTION.
     */
    public DeckAsset(Cursor cursor, boolean prefixed) {
        super(cursor, prefixed);

        this.title = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "decks", "title"), null);
        this.deck_type = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "decks", "deck_type"), null);
        this.attachment_id = CursorColumns.getInt(cursor, CursorColumns.name(prefixed, "decks", "attachment_id"), 0);
        this.dashboard_widget_id = CursorColumns.getInt(cursor, CursorColumns.name(prefixed, "decks", "dashboard_widget_id"), 0);
        this.order = CursorColumns.getInt(cursor, CursorColumns.name(prefixed, "decks", "sort_order"), 0);
        this.deckCardCount = CursorColumns.getInt(cursor, CursorColumns.name(prefixed, "decks", DECK_CARD_COUNT), 0);
    }

    /**
     * Reads after the DescriptionAsset fields, in writeToParcel's order: title, deck_type,
     * attachment_id, dashboard_widget_id, order and deckCardCount.
     */
    protected DeckAsset(Parcel parcel) {
        super(parcel);

        this.title = parcel.readString();
        this.deck_type = parcel.readString();
        this.attachment_id = parcel.readInt();
        this.dashboard_widget_id = parcel.readInt();
        this.order = parcel.readInt();
        this.deckCardCount = parcel.readInt();
    }

    /**
     * Called from the DescriptionAsset constructor before this class's fields are set, so it must
     * return a constant and must not depend on any field.
     */
    @Override
    String getTable() {
        return "decks";
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("title", title);
        contentValues.put("deck_type", deck_type);
        contentValues.put("attachment_id", attachment_id);
        contentValues.put("dashboard_widget_id", dashboard_widget_id);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Decks.CONTENT_URI;
    }

    public ArrayList<CardAsset> getCards() {
        return cards;
    }

    public int getDeckCardCount() {
        return deckCardCount;
    }

    public String getDeckType() {
        return deck_type;
    }

    /**
     * DescriptionAsset.equals and hashCode use this title, so two decks that differ only in title
     * are not equal.
     */
    @Override
    public String getDisplayTitle() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setCards(ArrayList<CardAsset> cards) {
        this.cards = cards;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(title);
        dest.writeString(deck_type);
        dest.writeInt(attachment_id);
        dest.writeInt(dashboard_widget_id);
        dest.writeInt(order);
        dest.writeInt(deckCardCount);
    }
}
