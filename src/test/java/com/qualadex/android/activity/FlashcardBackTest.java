/*
 * Robolectric tests of the answer side of question 501 in set 301. setUp syncs the course, opens
 * the set, chooses option 1 and submits, leaving a FlashcardBackFragment as the current side. The
 * helpers rows, row and find lay that fragment's RecyclerView out at a fixed large size and then
 * search its children by a view id and, for comments, by message text. Stats, votes and comments
 * go through the network client, and the tests await them with waitFor.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.TestHost.waitFor;
import static com.qualadex.android.activity.CardSetTest.APP;
import static com.qualadex.android.activity.CardSetTest.chooseAnswer;
import static com.qualadex.android.activity.CardSetTest.click;
import static com.qualadex.android.activity.CardSetTest.idle;
import static com.qualadex.android.activity.CardSetTest.open;
import static com.qualadex.android.activity.CardSetTest.side;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.fragment.FlashcardBackFragment;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The back of an answered practice question: its rating stored, and its discussion on the backend
 * stand-in (seeded with two comments on 501, one with a reply) added to, voted on and cut back.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashcardBackTest {

    /**
     * The set opened in setUp, read by every helper for the current test.
     */
    private ViewPagerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ReviewScreensTest.syncCourse();
        mActivity = open("flashcards", 301);
        // 501: the apical pulse is right
        chooseAnswer(mActivity, 1);
        click(mActivity, R.id.btn_submit);
        assertTrue(side(mActivity) instanceof FlashcardBackFragment);
    }

    /** The back's rows, all laid out. */
    private RecyclerView rows() {
        RecyclerView recyclerView = side(mActivity).requireView().findViewById(R.id.recycler_view);
        // A RecyclerView only creates children for the area it lays out, so an exact 1080 by 20000
        // pixel layout binds every row that fits in that height.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 20000);
        return recyclerView;
    }

    /** The first row holding a view with the id, and for a comment the message. */
    private View row(int id, String message) {
        RecyclerView recyclerView = rows();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            TextView messageView = row.findViewById(R.id.message);
            // A row matches when it holds the id and, if a message is given, its message view's
            // text equals that message exactly.
            if (row.findViewById(id) != null && (message == null || (messageView != null && message.contentEquals(messageView.getText())))) {
                return row;
            }
        }
        return null;
    }

    private View find(int id, String message) {
        View row = row(id, message);
        // Returns null when no laid-out row holds the id, which commentCount relies on while the
        // comments load.
        return row != null ? row.findViewById(id) : null;
    }

    @Test
    public void theRationaleBoundAgainShowsItsRelatedContentOnce() {
        // 501's rationale names topic 600 as a button: the header row and one item
        ViewGroup related = (ViewGroup) find(R.id.additional_content, null);
        // Two children: the header row and the one topic item.
        assertEquals(2, related.getChildCount());
        RecyclerView recyclerView = rows();
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(related);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) recyclerView.getAdapter()).bindViewHolder(holder, holder.getBindingAdapterPosition());
        assertEquals(2, related.getChildCount());
    }

    private String commentCount() {
        View count = find(R.id.comment_count, null);
        return count != null ? ((TextView) count).getText().toString() : null;
    }

    @Test
    public void statsAndRatingShowAndACommentIsPostedVotedOnAndDeletedThroughTheStandIn() throws Exception {
        // The advanced stats as the question page hands them over once fetched: over the other
        // users' answers, one right and one wrong
        String stats = new NetworkClient.Builder(APP).setUrl(ApiConfig.getBaseUrl() + "/flashcard_meta_data/501").buildAndRunSynchronously().content;
        ((FlashcardBackFragment) side(mActivity)).updateFlashcardStats(AssetFactory.createAssetFromResponse(FlashcardMetaDataAsset.class, stats));
        assertEquals("Answered 2 times", ((TextView) find(R.id.times_answered_value, null)).getText().toString());
        // Two answers with one right give 1 / 2 = 50%.
        assertEquals("50% answered correctly", ((TextView) find(R.id.correct_answer_value, null)).getText().toString());

        RatingBar ratingBar = (RatingBar) find(R.id.rating, null);
        // Calls the listener directly with 4 stars and fromUser true, as a user's tap would.
        ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 4, true);
        // The rating is read back from storage for question 501 in category 301, showing the
        // change was saved.
        assertEquals(Integer.valueOf(4), AssetHelper.loadFlashcard(APP, 501, 301, true, false, false, false).getRatingState().getRating());
        assertEquals(View.GONE, find(R.id.improve, null).getVisibility());

        // The comment count row appears only once the discussion has loaded.
        waitFor(() -> commentCount() != null);
        assertEquals("2 comments", commentCount());

        find(R.id.add_comment, null).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Hold the dose below 60.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "3 comments".equals(commentCount()));
        assertEquals("3 comments", commentCount());

        // The student's own comment: an up vote counts at once and is stored for upload
        find(R.id.upvote, "Hold the dose below 60.").performClick();
        assertEquals("1", ((TextView) find(R.id.vote_count, "Hold the dose below 60.")).getText().toString());
        DiscussionAsset posted = new DiscussionAsset();
        // A comment row's tag holds its discussion id, which keys the stored vote.
        posted.setId((int) row(R.id.upvote, "Hold the dose below 60.").getTag());
        assertEquals(Integer.valueOf(1), AssetHelper.loadRatingStateForAssetId(APP.getContentResolver(), posted, "updown").getRating());

        find(R.id.more_options, "Hold the dose below 60.").performClick();
        // Invokes the popup's listener with the delete item, as a tap on it would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.delete));
        idle();
        waitFor(() -> "2 comments".equals(commentCount()));
        assertEquals("2 comments", commentCount());
    }
}
