/*
 * Signs in with the seed account, stores its decks, cards and attachments, then binds plain views
 * through UiHelper from one stored card's attachment. The test checks the title, description,
 * metadata line, icon description and progress bar visibility. It then clicks the bookmark view
 * twice, checking after each click both the view's selected state and the bookmark state read back
 * from the store.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.DeckAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A library row bound by UiHelper from a deck's card as the sync stored it: the audio lesson of
 * the stand-in's first deck.
 */
@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {

    @Test
    public void attachmentRowShowsItsTitleAndMetaDataAndTogglesItsStoredBookmark() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SeedStore.signIn();
        SeedStore.download(DeckAsset.class, CardAsset.class, AttachmentAsset.class);
        // The card at index 1 of the loaded list is used; the cast below fails if that card holds
        // anything other than an attachment.
        CardAsset card = AssetHelper.loadCardAssets(context, 400).get(1);
        AttachmentAsset attachment = (AttachmentAsset) card.getAsset();

        TextView title = new TextView(context);
        TextView description = new TextView(context);
        ProgressBar progressBar = new ProgressBar(context);
        TextView metaData = new TextView(context);
        ImageView icon = new ImageView(context);
        View bookmark = new View(context);
        UiHelper.addAssetDescription(attachment, title, description);
        // Views the test never reads are passed as fresh views or null; only the ones asserted
        // below are kept.
        UiHelper.renderMetaData(context, card, new View(context), title, progressBar, metaData, null, icon, bookmark, new ImageView(context),
                null, null, null, true, true);

        assertEquals("Heart rhythm basics", title.getText().toString());
        assertEquals("A short audio lesson", description.getText().toString());
        // Never played: the whole duration, no progress, then the difficulty
        assertEquals("3:00 \u2022 Easy", metaData.getText().toString());
        assertEquals("audio", icon.getContentDescription());
        assertEquals(View.GONE, progressBar.getVisibility());

        // Each click flips both the view and the stored row: first a bookmark that is not deleted,
        // then the same bookmark marked deleted, which loadBookmarkState still returns rather than
        // null.
        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        assertFalse(AssetHelper.loadBookmarkState(context, attachment, card).isDeleted());
        bookmark.performClick();
        assertFalse(bookmark.isSelected());
        assertTrue(AssetHelper.loadBookmarkState(context, attachment, card).isDeleted());
    }
}
