/*
 * Exercises the database content provider through the ContentResolver of TestStore.context(),
 * putting rows in as JSON arrays with TestStore.put. One test checks that sync inserts replace
 * rows by server id and drop assets sent as deleted. Another follows bookmark states through soft
 * deletion, dirty flags and a sync adapter delete. The others cover the joins made by card and
 * checklist queries, and change notifications for purchase receipts. The count helper lets
 * assertions test row flags directly with SQL selections.
 */
package com.qualadex.android.provider;

import static com.qualadex.android.TestStore.context;
import static com.qualadex.android.TestStore.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    /**
     * Asks for the single column count(*), so the cursor holds one row. moveToFirst positions on
     * it and getInt(0) reads the count. A null selection counts every row. The cursor is closed
     * before the value is returned.
     */
    private static int count(android.net.Uri uri, String selection) {
        Cursor cursor = context().getContentResolver().query(uri, new String[]{"count(*)"}, selection, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void syncInsertReplacesTheRowWithTheSameServerIdAndDeletedAssetsAreRemoved() {
        put(CategoryAsset.class, "[{'id':5,'name':'Old','published':true},{'id':6,'name':'Other'}]");
        // The second put repeats id 5 with a new name and sends id 6 only as deleted.
        put(CategoryAsset.class, "[{'id':5,'name':'New','published':true},{'id':6,'deleted':true}]");

        // Exactly one row for id 5 shows the second insert replaced the first instead of adding a
        // duplicate.
        assertEquals(1, count(DatabaseContract.Categories.CONTENT_URI, "categories.id=5"));
        assertEquals("New", AssetHelper.loadCategory(context().getContentResolver(), 5, true, false).getName());
        // Category 6 was stored by the first put, so this null comes from the deleted flag in the
        // second one.
        assertNull(AssetHelper.loadCategory(context().getContentResolver(), 6, false, false));
    }

    @Test
    public void statesAreSoftDeletedLocallyAndMarkedForUploadUntilSynced() {
        put(TopicAsset.class, "[{'id':3,'title':'Airway'}]");
        TopicAsset topic = AssetHelper.loadTopicAsset(context(), 3);
        // With the final flag false this stores a bookmark for the topic, which the next line
        // expects as dirty and not deleted.
        AssetHelper.updateBookmarkState(context(), topic, null, null, null, false);
        assertEquals(1, count(DatabaseContract.Bookmarks.CONTENT_URI, "bookmarks.dirty=1 AND bookmarks.deleted=0"));

        // A local removal keeps the row, deleted and waiting for upload; the joined topic comes with it.
        context().getContentResolver().delete(DatabaseContract.Bookmarks.CONTENT_URI, "bookmarkable_id=3", null);
        BookmarkState bookmark = AssetHelper.loadBookmarkState(context(), topic, null);
        assertTrue(bookmark.isDeleted());
        assertEquals("Airway", ((TopicAsset) bookmark.getAsset()).getTitle());
        assertEquals(1, count(DatabaseContract.Bookmarks.CONTENT_URI, "bookmarks.dirty=1 AND bookmarks.deleted=1"));

        // A state from the backend is stored as synced; a delete from the sync adapter removes it.
        put(BookmarkState.class, "[{'bookmarkable_id':3,'bookmarkable_type':'Topic','context_id':0,'context_type':''}]");
        // Both the state's deleted and dirty flags are reset by the backend copy, leaving one
        // synced row.
        assertEquals(1, count(DatabaseContract.Bookmarks.CONTENT_URI, "bookmarks.dirty=0 AND bookmarks.deleted=0"));
        // Unlike the plain delete above, which kept the row marked deleted, a delete through the
        // sync adapter URI removes the row, so nothing is left to count.
        context().getContentResolver().delete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.Bookmarks.CONTENT_URI), null, null);
        assertEquals(0, count(DatabaseContract.Bookmarks.CONTENT_URI, null));
    }

    @Test
    public void cardAndChecklistQueriesJoinWhatTheirProjectionsName() {
        // The active user is set first, before the user row and the content that depends on
        // ownership are stored.
        UserHelper.setActiveUser(context(), 1);
        put(UserAsset.class, "[{'id':1,'email':'a@b.c'}]");
        put(CategoryTypeAsset.class, "[{'id':1,'name':'Quizzes'}]");
        // Categories 11 and 12 are both children of 10, but only 11 is published.
        put(CategoryAsset.class, "[{'id':10,'name':'Cardio','published':true},{'id':11,'parent_category_id':10,'published':true},"
                + "{'id':12,'parent_category_id':10,'published':false}]");
        put(DeckAsset.class, "[{'id':1,'title':'Main'},{'id':2,'title':'Series','deck_type':'Duration'}]");
        // Card 1 has order 2 and card 2 has order 1, so the loaded list starts with card 2 (deck
        // 2, "Series") and then card 1 (category 10, "Cardio").
        put(CardAsset.class, "[{'id':1,'deck_id':1,'order':2,'asset_type':'Category','asset_id':10},"
                + "{'id':2,'deck_id':1,'order':1,'asset_type':'Deck','asset_id':2}]");
        // Item 41 arrives deleted, so checklist 4 keeps only item 40; hence a size of 1 below.
        put(ChecklistAsset.class, "[{'id':4,'display_name':'Start','checklist_items':[{'id':40,'action':'Create Account'},"
                + "{'id':41,'action':'Set Study Goal','deleted':true}]}]");

        ArrayList<CardAsset> cards = AssetHelper.loadCardAssets(context(), 1);
        assertEquals("Series", ((DeckAsset) cards.get(0).getAsset()).getTitle());
        assertEquals("Cardio", ((CategoryAsset) cards.get(1).getAsset()).getName());
        // Only the published child counts.
        assertEquals("1 category", cards.get(1).getDescription());

        // No checklist action has been completed yet, so there is no state to join.
        assertNull(AssetHelper.loadChecklist(context(), 4).getChecklistState());
        // Completing this action records item 40. As it is the only item left, the checklist also
        // counts as completed.
        com.qualadex.android.ChecklistHelper.completedChecklistAction(context(), "Create Account");
        ChecklistAsset checklist = AssetHelper.loadChecklist(context(), 4);
        assertEquals(1, checklist.getChecklistItems().size());
        assertTrue(checklist.getChecklistState().getCompletedChecklistItemIds().contains(40));
        assertTrue(checklist.getChecklistState().isCompleted());
    }

    @Test
    public void purchaseReceiptChangesNotifyTheirObservers() {
        // A one-element array lets the anonymous observer change a value the test reads, since
        // captured locals must be effectively final.
        boolean[] changed = {false};
        context().getContentResolver().registerContentObserver(DatabaseContract.PurchaseReceipts.CONTENT_URI, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed[0] = true;
                    }
                });
        assertFalse(changed[0]);
        put(PurchaseReceiptAsset.class, "[{'id':1,'purchase_order_id':2,'user_id':1}]");
        // Runs the main looper's pending messages so any queued onChange runs before the
        // assertion.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
    }
}
