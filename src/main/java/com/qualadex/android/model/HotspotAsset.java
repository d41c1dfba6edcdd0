/*
 * Maps a hotspot between JSON, a cursor row and ContentValues, and exposes the rectangle, the
 * attachment id and the width through getters. HotspotEntry.isAnsweredCorrectly tests a tap
 * against x1..x2 and y1..y2 with both edges included. The rectangle therefore matches taps only
 * when x1 is not above x2 and y1 is not above y2; if either pair is reversed, no tap ever counts.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The target of a hotspot flashcard: a rectangle (x1, y1)-(x2, y2) on the image attachment_id
 * names, whose source width is width pixels.
 */
@Api(path = "hotspots")
public class HotspotAsset extends BaseAsset {

    /**
     * Flashcard this hotspot belongs to; it is stored and sent but has no getter.
     */
    @Expose
    private int flashcard_id;
    @Expose
    private int attachment_id;
    /**
     * Corners in the same pixel space as width. With x1 = 10 and x2 = 50, a tap at x = 50 still
     * counts, but one at x = 50.5 does not.
     */
    @Expose
    private int x1;
    @Expose
    private int y1;
    @Expose
    private int x2;
    @Expose
    private int y2;
    @Expose
    private int width;

    public HotspotAsset() {
        super();
    }

    public HotspotAsset(Cursor cursor) {
        super(cursor);

        this.flashcard_id = CursorColumns.getInt(cursor, "flashcard_id", 0);
        this.attachment_id = CursorColumns.getInt(cursor, "attachment_id", 0);
        this.x1 = CursorColumns.getInt(cursor, "x1", 0);
        this.y1 = CursorColumns.getInt(cursor, "y1", 0);
        this.x2 = CursorColumns.getInt(cursor, "x2", 0);
        this.y2 = CursorColumns.getInt(cursor, "y2", 0);
        // 0 is the fallback passed for every column, so a row lacking a coordinate places that
        // rectangle edge at 0.
        this.width = CursorColumns.getInt(cursor, "width", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("flashcard_id", flashcard_id);
        contentValues.put("attachment_id", attachment_id);
        contentValues.put("x1", x1);
        contentValues.put("y1", y1);
        contentValues.put("x2", x2);
        contentValues.put("y2", y2);
        contentValues.put("width", width);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Hotspots.CONTENT_URI;
    }

    public int getAttachmentId() {
        return attachment_id;
    }

    /**
     * Image width that the coordinates refer to; it takes no part in the inside-the-rectangle
     * test.
     */
    public int getWidth() {
        return width;
    }

    public int getX1() {
        return x1;
    }

    public int getX2() {
        return x2;
    }

    public int getY1() {
        return y1;
    }

    public int getY2() {
        return y2;
    }
}
