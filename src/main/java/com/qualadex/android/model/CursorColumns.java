package com.qualadex.android.model;

import android.database.Cursor;

/**
 * Reads one named column of the current cursor row, or answers the fallback when the projection
 * lacks the column or the value is NULL. Booleans are stored as 0/1 and only 1 reads as true.
 */
final class CursorColumns {

    private CursorColumns() {
    }

    private static int index(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 && !cursor.isNull(index) ? index : -1;
    }

    static int getInt(Cursor cursor, String column, int fallback) {
        int index = index(cursor, column);
        return index != -1 ? cursor.getInt(index) : fallback;
    }

    static Integer getInteger(Cursor cursor, String column) {
        int index = index(cursor, column);
        return index != -1 ? cursor.getInt(index) : null;
    }

    static long getLong(Cursor cursor, String column, long fallback) {
        int index = index(cursor, column);
        return index != -1 ? cursor.getLong(index) : fallback;
    }

    static Long getLongObject(Cursor cursor, String column) {
        int index = index(cursor, column);
        return index != -1 ? cursor.getLong(index) : null;
    }

    static String getString(Cursor cursor, String column, String fallback) {
        int index = index(cursor, column);
        return index != -1 ? cursor.getString(index) : fallback;
    }

    static boolean getBoolean(Cursor cursor, String column, boolean fallback) {
        int index = index(cursor, column);
        return index != -1 ? cursor.getInt(index) == 1 : fallback;
    }

    /**
     * The column name as a joined projection aliases it: "attachments_name" for ("attachments",
     * "name") when prefixed.
     */
    static String name(boolean prefixed, String table, String column) {
        return prefixed ? table + "_" + column : column;
    }
}
