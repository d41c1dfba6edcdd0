/*
 * Maps one content_sources row to an object. PROJECTION selects the row's columns plus a preview
 * URL looked up in attachments, and the cursor constructor reads them. getContentValues writes
 * back only the stored columns. The preview URL is derived when the query runs and is never
 * written back.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Where content comes from (a publisher or reference), with a description, a link and an image.
 */
@Api(path = "content_sources")
public class ContentSourceAsset extends BaseAsset {

    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private String url;
    @Expose
    private int attachment_id;

    // Local Dynamic Fields
    private String previewUrl;

    /**
     * The source's columns and the preview of its image (attachment_id), as "preview_url".
     */
    public static final String[] PROJECTION = {
            "content_sources.id",
            "content_sources.name",
            "content_sources.description",
            "content_sources.url",
            "content_sources.attachment_id",
            "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url) FROM attachments"
                    + " WHERE attachments.id=content_sources.attachment_id) AS preview_url"
    };

    public ContentSourceAsset() {
        super();
    }

    public ContentSourceAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
        this.description = CursorColumns.getString(cursor, "description", null);
        this.url = CursorColumns.getString(cursor, "url", null);
        this.attachment_id = CursorColumns.getInt(cursor, "attachment_id", 0);
        // The preview_url subquery takes small_preserved_ratio_url unless it is NULL or empty, and
        // otherwise small_content_url. For example, with '' the NULLIF yields NULL and IFNULL
        // falls back to small_content_url. If no attachment matches, the subquery gives NULL and
        // previewUrl is null, as it is for any query that lacks this column.
        this.previewUrl = CursorColumns.getString(cursor, "preview_url", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("description", description);
        contentValues.put("url", url);
        // previewUrl is left out here because it has no column of its own.
        contentValues.put("attachment_id", attachment_id);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ContentSources.CONTENT_URI;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
