/*
 * Models a card in a deck that points at another asset by asset_type and asset_id, with an
 * optional JSON config string. getProjection builds the SQL column list for card queries, adding
 * computed subquery columns and merging in the card projections of the attachment, topic, deck,
 * grouping, learning module and category classes. The Cursor constructor reads that flat row back,
 * computed columns included, and builds the nested asset chosen by asset_type. getContentValues
 * feeds the insert operation, and the delete operation matches on id. Both go through the
 * sync-adapter form of the cards URI.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.Utils;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

@Api(path = "cards")
@AssetType(type = "Card")
public class CardAsset extends BaseAsset {

    @Expose
    private int deck_id;
    @Expose
    private int order;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String asset_type;
    @Expose
    private int asset_id;
    @Expose
    private int featured_image_id;
    @Expose
    private String config;

    // Local Dynamic Fields
    private BaseAsset asset;
    /**
     * A raw list that is filled only through setAssets. It takes part in equals, but it is not
     * parcelled or stored.
     */
    private ArrayList assets;
    /**
     * The display names are set only through their setters, never from a Cursor or a Parcel, and
     * getDescription uses them for "Category" cards.
     */
    private String display_name_singular;
    private String display_name_plural;
    private String featured_image_url;
    private int completion_time;
    private int total_items;

    /**
     * These are the alias names for the computed subquery columns, shared between getProjection
     * and the Cursor constructor so that writing and reading stay in step.
     */
    private static final String FEATURED_IMAGE_URL = "featured_image_url";
    private static final String COMPLETION_TIME = "completion_time";
    private static final String TOTAL_ITEMS = "total_items";

    /**
     * userId is placed directly into the SQL text of the previewer subquery. The result is one
     * flat array: the card columns first, then each related class's card columns in the order
     * listed.
     */
    public static String[] getProjection(String userId) {
        // A category counts only if it is published, or if the user row with id userId has
        // previewer set to 1, in which case unpublished categories count as well.
        String previewerCondition = "(categories.published IS 1 OR (SELECT previewer FROM user WHERE user.id=" + userId + ") IS 1)";

        // Computed columns: featured_image_url is the image attachment's
        // small_preserved_ratio_url. completion_time sums the learning module and grouping
        // completion times across every card in the outer query's deck, with IFNULL turning a card
        // of any other type into 0. For example, a deck whose cards are a module of 10 and a
        // grouping of 5 gives 15. total_items counts the child categories of a "Category" card's
        // asset. The completion subquery refers to decks.id, so the outer query must include
        // decks.
        String[] projection = {
                DatabaseContractHelper.formatQueryDistinctParameter("cards.id"),
                "cards.deck_id",
                "cards.sort_order",
                "cards.title",
                "cards.description",
                "cards.asset_type",
                "cards.asset_id",
                "cards.featured_image_id",
                "cards.config",
                "(SELECT small_preserved_ratio_url FROM attachments WHERE attachments.id = cards.featured_image_id) " + FEATURED_IMAGE_URL,
                "(SELECT sum(IFNULL(learning_modules.completion_time, 0) + IFNULL(groupings.completion_time, 0)) FROM cards LEFT OUTER JOIN learning_modules ON cards.asset_id=learning_modules.id AND cards.asset_type='LearningModule' LEFT OUTER JOIN groupings ON cards.asset_id=groupings.id AND cards.asset_type='Grouping' WHERE cards.deck_id = decks.id)" + COMPLETION_TIME,
                "(SELECT COUNT(*) FROM categories WHERE categories.parent_category_id = cards.asset_id AND cards.asset_type = 'Category' AND " + previewerCondition + ") " + TOTAL_ITEMS,
        };

        // Utils.mergeStringArrays combines the card columns with each asset class's card columns,
        // so the Cursor constructor can build the nested asset from the same row.
        return Utils.mergeStringArrays(new String[][]{projection,
                AttachmentAsset.getCardsProjection(userId),
                TopicAsset.getCardsProjection(userId),
                DeckAsset.getCardsProjection(userId),
                GroupingAsset.PROJECTION_CARDS,
                LearningModuleAsset.PROJECTION_CARDS,
                CategoryAsset.PROJECTION_CARDS});
    }

    public static final Parcelable.Creator<CardAsset> CREATOR = new Parcelable.Creator<CardAsset>() {
        @Override
        public CardAsset createFromParcel(Parcel parcel) {
            return new CardAsset(parcel);
        }

        @Override
        public CardAsset[] newArray(int size) {
            return new CardAsset[size];
        }
    };

    public CardAsset() {
        super();
    }

    /**
     * Builds a single delete on the sync-adapter cards URI that matches the column id against this
     * card's id.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        operations.add(ContentProviderOperation
                .newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());

        return operations;
    }

    /**
     * Builds a single insert of getContentValues(), so the fields written are exactly those listed
     * there, plus whatever the base class adds.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        operations.add(ContentProviderOperation
                .newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());

        return operations;
    }

    /**
     * Equality also compares asset and assets, which hashCode leaves out. Equal cards still hash
     * the same because those two fields only add conditions to equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CardAsset that = (CardAsset) o;
        return deck_id == that.deck_id &&
                order == that.order &&
                asset_id == that.asset_id &&
                featured_image_id == that.featured_image_id &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(asset_type, that.asset_type) &&
                Objects.equals(config, that.config) &&
                Objects.equals(asset, that.asset) &&
                Objects.equals(assets, that.assets);
    }

    /**
     * Parses the config JSON into a CardConfig through AssetFactory. Any exception during parsing
     * is swallowed and null is returned, so callers must handle null.
     */
    @Nullable
    public CardConfig getCardConfig() {
        CardConfig cardConfig = null;
        try {
            cardConfig = AssetFactory.createAssetFromResponse(CardConfig.class, config);
        } catch (Exception ignored) {}
        return cardConfig;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();

        contentValues.put("deck_id", deck_id);
        // The order field is stored in the sort_order column, and the Cursor constructor reads it
        // back from that column.
        contentValues.put("sort_order", order);
        contentValues.put("title", title);
        contentValues.put("description", description);
        contentValues.put("asset_type", asset_type);
        contentValues.put("asset_id", asset_id);
        contentValues.put("featured_image_id", featured_image_id);
        contentValues.put("config", config);

        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Cards.CONTENT_URI;
    }

    public int getAssetId() {
        return asset_id;
    }

    public String getAssetType() {
        return asset_type;
    }

    public BaseAsset getAsset() {
        return asset;
    }

    public ArrayList getAssets() {
        return assets;
    }

    public int getCompletionTime() {
        return completion_time;
    }

    public String getConfig() {
        return config;
    }

    public int getDeckId() {
        return deck_id;
    }

    /**
     * For "Category" cards (case-insensitive) the stored description is ignored and a count label
     * is built instead. With total_items 1 it gives "1 " plus the singular name, and with 3 it
     * gives "3 " plus the plural name. If the display names were never set, the label ends in
     * "null".
     */
    public String getDescription() {
        if ("Category".equalsIgnoreCase(getAssetType())) {
            return getTotalItems() + " " + ((getTotalItems() == 1) ? getDisplayNameSingular() : getDisplayNamePlural());
        }
        return description;
    }

    public String getDisplayNamePlural() {
        return display_name_plural;
    }

    public String getDisplayNameSingular() {
        return display_name_singular;
    }

    public int getFeaturedImageId() {
        return featured_image_id;
    }

    public String getFeaturedImageUrl() {
        return featured_image_url;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalItems() {
        return total_items;
    }

    public void setAsset(BaseAsset asset) {
        this.asset = asset;
    }

    public void setAssetId(int assetId) {
        this.asset_id = assetId;
    }

    public void setAssetType(String assetType) {
        this.asset_type = assetType;
    }

    public void setAssets(ArrayList assets) {
        this.assets = assets;
    }

    public void setCompletionTime(int completion_time) {
        this.completion_time = completion_time;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setDeckId(int deckId) {
        this.deck_id = deckId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayNamePlural(String display_name_plural) {
        this.display_name_plural = display_name_plural;
    }

    public void setDisplayNameSingular(String display_name_singular) {
        this.display_name_singular = display_name_singular;
    }

    public void setFeaturedImageId(int featured_image_id) {
        this.featured_image_id = featured_image_id;
    }

    public void setFeaturedImageUrl(String featured_image_url) {
        this.featured_image_url = featured_image_url;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalItems(int total_items) {
        this.total_items = total_items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // The hash uses only persisted fields, matching the fields equals compares other than
        // asset and assets.
        return Objects.hash(super.hashCode(), deck_id, order, title, description, asset_type, asset_id, featured_image_id, config);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly. total_items, the display
        // names, asset and assets are not written, so they return to their defaults after a round
        // trip.
        super.writeToParcel(dest, flags);

        dest.writeInt(deck_id);
        dest.writeInt(order);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(asset_type);
        dest.writeInt(asset_id);
        dest.writeInt(featured_image_id);
        dest.writeString(featured_image_url);
        dest.writeInt(completion_time);
        dest.writeString(config);
    }

    /**
     * Every column is optional, so a missing column leaves its field at the default. The related
     * asset is built last because it depends on asset_type having been read first.
     */
    public CardAsset(Cursor cursor) {
        super(cursor);

        // Cards columns.
        int index = cursor.getColumnIndex("deck_id");
        if (index != -1) {
            this.deck_id = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("sort_order");
        if (index != -1) {
            this.order = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("title");
        if (index != -1) {
            this.title = cursor.getString(index);
        }
        index = cursor.getColumnIndex("description");
        if (index != -1) {
            this.description = cursor.getString(index);
        }
        index = cursor.getColumnIndex("asset_type");
        if (index != -1) {
            this.asset_type = cursor.getString(index);
        }
        index = cursor.getColumnIndex("asset_id");
        if (index != -1) {
            this.asset_id = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("featured_image_id");
        if (index != -1) {
            this.featured_image_id = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("config");
        if (index != -1) {
            this.config = cursor.getString(index);
        }

        // Special case.
        index = cursor.getColumnIndex(FEATURED_IMAGE_URL);
        // Reads the aliased subquery columns that getProjection produces. They are not columns of
        // the cards table itself.
        if (index != -1) {
            this.featured_image_url = cursor.getString(index);
        }

        index = cursor.getColumnIndex(COMPLETION_TIME);
        if (index != -1) {
            this.completion_time = cursor.getInt(index);
        }

        index = cursor.getColumnIndex(TOTAL_ITEMS);
        if (index != -1) {
            this.total_items = cursor.getInt(index);
        }

        // Related Asset.
        switch (this.asset_type != null ? this.asset_type : "") {
            // A null asset_type is switched as "" because a switch on a null String throws
            // NullPointerException. Types that match no case leave asset null.
            case "Attachment":
                this.asset = new AttachmentAsset(cursor, true);
                break;

            case "Topic":
                this.asset = new TopicAsset(cursor, true);
                break;

            case "Deck":
                this.asset = new DeckAsset(cursor, true);
                break;

            case "Grouping":
                // Grouping, learning module and category assets are assembled here from their
                // prefixed columns, not built with a Cursor constructor.
                GroupingAsset groupingAsset = new GroupingAsset();

                index = cursor.getColumnIndex("groupings_id");
                if (index != -1) {
                    groupingAsset.setId(cursor.getInt(index));
                }

                index = cursor.getColumnIndex("groupings_grouping_type");
                if (index != -1) {
                    groupingAsset.setGroupingType(cursor.getString(index));
                }

                index = cursor.getColumnIndex("groupings_completion_time");
                if (index != -1) {
                    groupingAsset.setCompletionTime(cursor.getInt(index));
                }

                // A grouping whose type is "Quiz" is wrapped in a QuizGroupingAsset built from the
                // fields read above. Any other grouping type is kept as a plain GroupingAsset.
                this.asset = ("Quiz".equals(groupingAsset.getGroupingType())) ?
                        new QuizGroupingAsset(groupingAsset) : groupingAsset;
                break;

            case "LearningModule":
                // Only the id and completion time are filled in, from the learning_modules_
                // prefixed columns.
                LearningModuleAsset learningModuleAsset = new LearningModuleAsset();

                index = cursor.getColumnIndex("learning_modules_id");
                if (index != -1) {
                    learningModuleAsset.setId(cursor.getInt(index));
                }

                index = cursor.getColumnIndex("learning_modules_completion_time");
                if (index != -1) {
                    learningModuleAsset.setCompletionTime(cursor.getInt(index));
                }

                this.asset = learningModuleAsset;
                break;

            case "Category":
                // Only the id and name are filled in, from the categories_ prefixed columns.
                CategoryAsset categoryAsset = new CategoryAsset();
                index = cursor.getColumnIndex("categories_id");
                if (index != -1) {
                    categoryAsset.setId(cursor.getInt(index));
                }
                index = cursor.getColumnIndex("categories_name");
                if (index != -1) {
                    categoryAsset.setName(cursor.getString(index));
                }
                this.asset = categoryAsset;
                break;
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, starting with the base-class
     * fields read by super(parcel).
     */
    public CardAsset(Parcel parcel) {
        super(parcel);

        this.deck_id = parcel.readInt();
        this.order = parcel.readInt();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.asset_type = parcel.readString();
        this.asset_id = parcel.readInt();
        this.featured_image_id = parcel.readInt();
        this.featured_image_url = parcel.readString();
        this.completion_time = parcel.readInt();
        this.config = parcel.readString();
    }

}
