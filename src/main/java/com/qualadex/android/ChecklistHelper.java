/*
 * Marks checklist items done for a user action. It first queries the ids of checklists holding a
 * matching item, then loads each checklist. Each one gets a state, newly made if it has none. The
 * matching items are added to that state, the checklist's completed flag is worked out again, and
 * the state is saved through AssetHelper.
 */
package com.qualadex.android;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * Records what the user did against the checklists' items.
 */
public final class ChecklistHelper {

    private ChecklistHelper() {
    }

    public static void completedChecklistAction(@NonNull Context context, @NonNull String action) {
        // Integer.MAX_VALUE lets every item with this action qualify, whatever its value.
        completedChecklistAction(context, action, Integer.MAX_VALUE);
    }

    /**
     * Completes, in every checklist, the items with this action whose value (e.g. a number of
     * questions to answer) is reached by count. A checklist becomes completed when all its items
     * are; the changed states are saved for upload.
     */
    public static void completedChecklistAction(@NonNull Context context, @NonNull String action, int count) {
        ArrayList<Integer> checklistIds = new ArrayList<>();
        // DISTINCT yields each checklist once, and IFNULL counts a missing value as 0.
        Cursor cursor = context.getContentResolver().query(DatabaseContract.ChecklistItems.CONTENT_URI,
                new String[]{"DISTINCT checklist_items.checklist_id"}, "checklist_items.action=? AND IFNULL(checklist_items.value, 0)<=?",
                new String[]{action, String.valueOf(count)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                checklistIds.add(cursor.getInt(0));
            }
            cursor.close();
        }
        for (int checklistId : checklistIds) {
            ChecklistAsset checklist = AssetHelper.loadChecklist(context, checklistId);
            if (checklist == null) {
                continue;
            }
            ChecklistState state = checklist.getChecklistState();
            if (state == null) {
                // A checklist without a state yet gets one created now.
                state = new ChecklistState();
                state.setChecklistId(checklistId);
                state.setCreatedAt(System.currentTimeMillis());
            }
            boolean allDone = true;
            for (ChecklistItemAsset item : checklist.getChecklistItems()) {
                if (action.equals(item.getAction()) && item.getValue() <= count) {
                    state.addCompletedChecklistItemId(item.getId());
                }
                // Items completed by earlier calls also count. Example: items at 10 and 50 with
                // count 20 add only the first, so the checklist stays incomplete until a later
                // call with count 50.
                allDone &= state.getCompletedChecklistItemIds().contains(item.getId());
            }
            state.setCompleted(allDone);
            state.setUpdatedAt(System.currentTimeMillis());
            // Each loaded checklist is saved with fresh timestamps, even when nothing in it
            // changed.
            state.setMobileCreatedAt(System.currentTimeMillis());
            AssetHelper.saveState(context, state);
        }
    }
}
