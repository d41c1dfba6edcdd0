package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.provider.DatabaseContract;

/**
 * Marks the to-do list items done that the user's action completes.
 */
public final class TodoListHelper {

    private TodoListHelper() {
    }

    public static void updateTodoListItemStatesForTodoItemType(@NonNull Context context, @NonNull String action) {
        updateTodoListItemStatesForTodoItemType(context, action, null, 0);
    }

    /**
     * Completes the items of this action, narrowed to an item type and a resource when given (an
     * item without a type or resource matches any).
     */
    public static void updateTodoListItemStatesForTodoItemType(@NonNull Context context, @NonNull String action, @Nullable String todoItemType,
                                                               int resourceId) {
        Cursor cursor = context.getContentResolver().query(DatabaseContract.TodoListItems.CONTENT_URI, new String[]{"id"},
                "action=? AND (IFNULL(todo_item_type,'')='' OR todo_item_type=?) AND (IFNULL(resource_id,0)=0 OR resource_id=?)",
                new String[]{action, todoItemType != null ? todoItemType : "", String.valueOf(resourceId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TodoListItemState state = new TodoListItemState(cursor.getInt(0), true);
                state.setMobileCreatedAt(System.currentTimeMillis());
                AssetHelper.saveState(context, state);
            }
            cursor.close();
        }
    }
}
