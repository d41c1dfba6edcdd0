package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An item of a to-do list widget: done when the user does action ("view_asset", "answer_question",
 * "answer_qotd") on an item of todo_item_type, and, when resource_id is set, on that resource.
 */
@Api(path = "todo_list_items")
public class TodoListItemAsset extends BaseAsset {

    @Expose
    private int dashboard_widget_id;
    @Expose
    private String display_name;
    @Expose
    private String action;
    @Expose
    private String todo_item_type;
    @Expose
    private int resource_id;
    @Expose
    private int order;
    /**
     * Whether the user has done it: read from the "completed" column that AssetHelper joins in
     * from the item's state.
     */
    private boolean completed;

    public TodoListItemAsset() {
        super();
    }

    public TodoListItemAsset(Cursor cursor) {
        super(cursor);

        this.dashboard_widget_id = CursorColumns.getInt(cursor, "dashboard_widget_id", 0);
        this.display_name = CursorColumns.getString(cursor, "display_name", null);
        this.action = CursorColumns.getString(cursor, "action", null);
        this.todo_item_type = CursorColumns.getString(cursor, "todo_item_type", null);
        this.resource_id = CursorColumns.getInt(cursor, "resource_id", 0);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
        this.completed = CursorColumns.getBoolean(cursor, "completed", false);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("dashboard_widget_id", dashboard_widget_id);
        contentValues.put("display_name", display_name);
        contentValues.put("action", action);
        contentValues.put("todo_item_type", todo_item_type);
        contentValues.put("resource_id", resource_id);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.TodoListItems.CONTENT_URI;
    }

    public String getDisplayName() {
        return display_name;
    }

    public boolean isCompleted() {
        return completed;
    }
}
