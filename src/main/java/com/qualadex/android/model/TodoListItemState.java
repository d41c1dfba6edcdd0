package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Whether the user has done a to-do list item.
 */
@Api(path = "todo_list_item_states")
public class TodoListItemState extends BaseState {

    @Expose
    private int todo_list_item_id;
    @Expose
    private boolean completed;

    public TodoListItemState() {
        super();
    }

    public TodoListItemState(int todoListItemId, boolean completed) {
        super();

        this.todo_list_item_id = todoListItemId;
        this.completed = completed;
    }

    public TodoListItemState(Cursor cursor) {
        super(cursor);

        this.todo_list_item_id = CursorColumns.getInt(cursor, "todo_list_item_id", 0);
        this.completed = CursorColumns.getBoolean(cursor, "completed", false);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("todo_list_item_id", todo_list_item_id);
        contentValues.put("completed", completed);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.TodoListItemStates.CONTENT_URI;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(todo_list_item_id);
        // Parcel is written here through writeInt rather than a boolean write, so completed goes
        // out as 1 for true and 0 for false, after the base state fields and the item id.
        dest.writeInt(completed ? 1 : 0);
    }
}
