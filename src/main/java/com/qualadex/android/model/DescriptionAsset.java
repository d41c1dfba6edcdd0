/*
 * Holds the columns and derived values shared by assets that carry a description. A subclass names
 * its table, and the cursor constructor reads each column either plain or as <table>_<column>.
 * getDerivedProjection supplies the subqueries that fill in the content source name, its preview
 * and the bookmark flag. Association columns are read under fixed asset_associations_ names in
 * both modes. Only the description, content source id and difficulty label go into ContentValues,
 * but the Parcel carries every field.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.AssetType;

import java.util.Objects;

/**
 * What decks, topics and attachments share: a description, a content source, a difficulty label,
 * a preview image, the bookmark flag and, when loaded for a flashcard, the association that ties
 * them to it. The subclasses name their table, whose columns a joined cursor prefixes with
 * "<table>_".
 */
public abstract class DescriptionAsset extends BaseAsset implements AssetDescription, AssetAssociable, Taggable {

    @Expose
    protected String description;
    @Expose
    protected int content_source_id;
    @Expose
    protected String difficulty_lower_bound_label;

    // Local Dynamic Fields
    protected String contentSourceName;
    protected String contentSourcePreviewUrl;
    protected String displayAttachmentUrl;
    protected boolean bookmarked;
    /**
     * The association fields stay 0 or null unless the query joins asset_associations under the
     * names the constructor reads.
     */
    protected String assetAssociationContext;
    protected String assetAssociationDisplayType;
    protected int assetAssociationOrder;

    public DescriptionAsset() {
        super();
    }

    public DescriptionAsset(Cursor cursor, boolean prefixed) {
        super(cursor);

        // getTable is an overridden call made from this constructor, before the subclass's own
        // fields are set.
        String table = getTable();
        // When prefixed, a missing or NULL <table>_id gives 0. When plain, the id already held
        // after super(cursor) is kept as the fallback.
        this.id = CursorColumns.getInt(cursor, CursorColumns.name(prefixed, table, "id"), prefixed ? 0 : id);
        this.description = CursorColumns.getString(cursor, CursorColumns.name(prefixed, table, "description"), null);
        this.content_source_id = CursorColumns.getInt(cursor, CursorColumns.name(prefixed, table, "content_source_id"), 0);
        this.difficulty_lower_bound_label = CursorColumns.getString(cursor, CursorColumns.name(prefixed, table, "difficulty_lower_bound_label"), null);
        this.contentSourceName = CursorColumns.getString(cursor, CursorColumns.name(prefixed, table, "content_source_name"), null);
        this.contentSourcePreviewUrl = CursorColumns.getString(cursor, CursorColumns.name(prefixed, table, "content_source_preview_url"), null);
        this.displayAttachmentUrl = CursorColumns.getString(cursor, CursorColumns.name(prefixed, table, "display_attachment_url"), null);
        this.bookmarked = CursorColumns.getBoolean(cursor, CursorColumns.name(prefixed, table, "bookmarked"), false);
        // Not prefixed: these names are looked up exactly as given in both modes.
        this.assetAssociationContext = CursorColumns.getString(cursor, "asset_associations_context", null);
        this.assetAssociationDisplayType = CursorColumns.getString(cursor, "asset_associations_display_type", null);
        this.assetAssociationOrder = CursorColumns.getInt(cursor, "asset_associations_sort_order", 0);
    }

    /**
     * Reads the fields in the order writeToParcel writes them. bookmarked arrives as an int, where
     * 1 means true.
     */
    public DescriptionAsset(Parcel parcel) {
        super(parcel);

        this.description = parcel.readString();
        this.content_source_id = parcel.readInt();
        this.difficulty_lower_bound_label = parcel.readString();
        this.contentSourceName = parcel.readString();
        this.contentSourcePreviewUrl = parcel.readString();
        this.displayAttachmentUrl = parcel.readString();
        this.bookmarked = parcel.readInt() == 1;
        this.assetAssociationContext = parcel.readString();
        this.assetAssociationDisplayType = parcel.readString();
        this.assetAssociationOrder = parcel.readInt();
    }

    /**
     * The table the asset is stored in, which also prefixes its joined columns.
     */
    abstract String getTable();

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("description", description);
        contentValues.put("content_source_id", content_source_id);
        contentValues.put("difficulty_lower_bound_label", difficulty_lower_bound_label);
        return contentValues;
    }

    /**
     * The projection entries that give a joined row this asset's derived columns: the content
     * source's name and preview image and the bookmark flag of the active user, each named with
     * the prefix (empty, or "<table>_" where the row joins the asset).
     */
    static String[] getDerivedProjection(String table, String assetType, String prefix) {
        // Each entry ends with AS, then the prefix, then its name. With prefix "decks_" the
        // bookmark column is decks_bookmarked, the name the constructor reads when prefixed. The
        // bookmark entry counts bookmarks of the given type for this row's id that are not
        // deleted. The constructor reads that count through getBoolean, where only 1 reads as
        // true. The preview subquery yields NULL when the source has no attachment.
        return new String[]{
                "(SELECT name FROM content_sources WHERE content_sources.id=" + table + ".content_source_id) AS " + prefix + "content_source_name",
                "(SELECT IFNULL(NULLIF(attachments.small_preserved_ratio_url,''), attachments.small_content_url) FROM content_sources"
                        + " INNER JOIN attachments ON attachments.id=content_sources.attachment_id"
                        + " WHERE content_sources.id=" + table + ".content_source_id) AS " + prefix + "content_source_preview_url",
                "(SELECT count(*) FROM bookmarks WHERE bookmarks.bookmarkable_type='" + assetType + "'"
                        + " AND bookmarks.bookmarkable_id=" + table + ".id AND bookmarks.deleted=0) AS " + prefix + "bookmarked",
        };
    }

    @Override
    public String getType() {
        // Taken from the runtime class's @AssetType annotation, for example "Deck" for DeckAsset.
        // A subclass without the annotation gets null.
        AssetType assetType = getClass().getAnnotation(AssetType.class);
        return assetType != null ? assetType.type() : null;
    }

    @Override
    public String getAssetAssociationAssetAContext() {
        return assetAssociationContext;
    }

    @Override
    public String getAssetAssociationDisplayType() {
        return assetAssociationDisplayType;
    }

    @Override
    public int getAssetAssociationOrder() {
        return assetAssociationOrder;
    }

    @Override
    public int getContentSourceId() {
        return content_source_id;
    }

    @Override
    public String getContentSourceName() {
        return contentSourceName;
    }

    @Override
    public String getContentSourcePreviewUrl() {
        return contentSourcePreviewUrl;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getDisplayAttachmentUrl() {
        return displayAttachmentUrl;
    }

    @Override
    public String getDisplayDescription() {
        return description;
    }

    @Override
    public String getDifficultyLowerBoundLabel() {
        return difficulty_lower_bound_label;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Because the classes must match exactly, an asset never equals one of another subclass,
        // even when their values match.
        if (!super.equals(o)) return false;
        DescriptionAsset that = (DescriptionAsset) o;
        // getDisplayTitle returns the subclass's title, so the comparison covers it without
        // knowing that field.
        return content_source_id == that.content_source_id &&
                bookmarked == that.bookmarked &&
                Objects.equals(description, that.description) &&
                Objects.equals(getDisplayTitle(), that.getDisplayTitle());
    }

    @Override
    public int hashCode() {
        // bookmarked is left out of the hash. Since equals also checks it, equal objects still
        // share a hash.
        return Objects.hash(super.hashCode(), description, content_source_id, getDisplayTitle());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(description);
        dest.writeInt(content_source_id);
        dest.writeString(difficulty_lower_bound_label);
        dest.writeString(contentSourceName);
        dest.writeString(contentSourcePreviewUrl);
        dest.writeString(displayAttachmentUrl);
        // Written as 1 or 0, which the Parcel constructor turns back into a boolean with == 1.
        dest.writeInt(bookmarked ? 1 : 0);
        dest.writeString(assetAssociationContext);
        dest.writeString(assetAssociationDisplayType);
        dest.writeInt(assetAssociationOrder);
    }
}
