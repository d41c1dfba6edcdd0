/*
 * Drives the card pager through a two-question set and checks the review screen it ends on, once
 * for a quiz and once for a scenario. Each test first syncs the seed account's course in setUp.
 * answerAndReview then answers both questions, advancing the shadow clock before each answer, and
 * builds the review activity from the intent the pager started. The quiz test lays out the result
 * list, taps a row and follows it back into the pager. The scenario test swaps the container's
 * fragment out and back to check that the recreated view shows the same values.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.TestHost.waitFor;
import static com.qualadex.android.activity.CardSetTest.APP;
import static com.qualadex.android.activity.CardSetTest.chooseAnswer;
import static com.qualadex.android.activity.CardSetTest.click;
import static com.qualadex.android.activity.CardSetTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.TestHost;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.fragment.FlashcardBackFragment;
import com.qualadex.android.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * A quiz and a scenario answered in the card pager end on their review screens, which show the
 * score and average time of what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewScreensTest {

    /** The course as the sync stores it from the stand-in, for its seed account (a Premium trial). */
    static void syncCourse() throws Exception {
        // Sets the shared APP field before anything uses it; the next line hands it to
        // Analytics.initialize. Robolectric makes a new application context for each test, so this
        // runs in every setUp and not once per class.
        CardSetTest.APP = ApplicationProvider.getApplicationContext();
        Analytics.initialize(APP);
        TestHost.start();
        // Signs in before the download, so the download runs for the seed account; the classes
        // passed name the asset types it fetches.
        SeedStore.signIn();
        SeedStore.download(App.class, ProductVarAsset.class, CategoryTypeAsset.class, CategoryAsset.class, FlashcardAsset.class,
                AnswerAsset.class, ProductAssociationAsset.class, AssetAssociationAsset.class, FlashcardStatusAsset.class,
                CategoryStatusAsset.class, TopicAsset.class, AttachmentAsset.class, PurchaseOrderTypeAsset.class, PurchaseOrderAsset.class,
                PurchaseOrderAssociationAsset.class, PurchaseReceiptAsset.class);
    }

    /** Lets time pass on the clock the pages time their answers with. */
    static void after(int seconds) {
        // Robolectric's shadow clock moves only when advanced, so the time a page records for an
        // answer is exactly the seconds passed here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    /** Answers the set's two questions (507 wrong after 20 s, 508 right after 40 s) and opens the review it ends on. */
    static ViewActivity answerAndReview(String destination, int categoryId) {
        ViewPagerActivity pager = open(destination, categoryId);
        // The waits of 20 s and 40 s are the times the two answers take; their mean, (20 + 40) / 2
        // = 30 s, is the 0:30 both tests expect.
        after(20);
        chooseAnswer(pager, 2);
        click(pager, R.id.btn_submit);
        after(40);
        chooseAnswer(pager, 1);
        chooseAnswer(pager, 2);
        click(pager, R.id.btn_submit);
        // The next started intent after both submits is the review's; its target is checked before
        // an activity is built from it.
        Intent review = shadowOf(pager).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), review.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned activity already has its views.
        return Robolectric.buildActivity(ViewActivity.class, review).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        syncCourse();
    }

    @Test
    public void quizEndsOnItsResultsWithScoreTimeAndQuestionsThatOpenTheirBacks() throws Exception {
        ViewActivity results = answerAndReview("quizzes", 303);
        ViewGroup stats = results.findViewById(R.id.performance_stats);
        RecyclerView list = results.findViewById(R.id.recycler_view);
        // The stats text and the list's content description fill in after loading, so the test
        // polls until the score row has text and the list reports two rows.
        waitFor(() -> ((TextView) stats.getChildAt(1)).length() > 0 && "List length: 2".contentEquals(list.getContentDescription()));

        assertEquals("Safety quiz", ((TextView) results.findViewById(R.id.lbl_quiz_title)).getText().toString());
        // One right answer of two gives 1/2, which is 50%.
        assertEquals("Score: 1/2 (50%)", ((TextView) stats.getChildAt(1)).getText().toString());
        assertEquals("Average time: 0:30", ((TextView) stats.getChildAt(2)).getText().toString());

        // The second question opens in the pager at its place, on its back (the review's destination)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // A RecyclerView creates no view holders until it is measured and laid out, so it gets an
        // explicit 1080 by 1920 size first.
        list.layout(0, 0, 1080, 1920);
        // Row 0 is the first question, answered wrong after 20 s.
        assertEquals("Incorrect", list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status_icon).getContentDescription());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent questions = shadowOf(results).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), questions.getComponent().getClassName());
        // The progress data in the intent's bundle carries index 1, the position of the tapped
        // row.
        assertEquals(1, ((ProgressMeterData) questions.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable("key_extras0")).getIndex());
        ViewPagerActivity reviewed = Robolectric.buildActivity(ViewPagerActivity.class, questions).setup().get();
        // Lets the new pager finish its pending work before its page and card side are read.
        CardSetTest.idle();
        assertEquals(1, reviewed.getCurrentIndex());
        assertTrue(CardSetTest.side(reviewed) instanceof FlashcardBackFragment);
    }

    @Test
    public void scenarioEndsOnItsReviewWithTheCaseScoreAndTime() throws Exception {
        ViewActivity review = answerAndReview("scenarios", 306);
        TextView score = review.findViewById(R.id.score_value);
        ViewGroup scenarioBox = review.findViewById(R.id.scenario_box);
        waitFor(() -> score.length() > 0 && scenarioBox.getVisibility() == View.VISIBLE);

        // The scenario screen shows the bare values, 1/2 and 0:30, without the quiz screen's
        // labels.
        assertEquals("1/2", score.getText().toString());
        assertEquals("0:30", ((TextView) review.findViewById(R.id.time_value)).getText().toString());
        assertEquals("Scenario: the refused dose", ((TextView) scenarioBox.getChildAt(0)).getText().toString());

        // Away and back: the view made again shows them too
        FragmentManager fragmentManager = review.getSupportFragmentManager();
        // Putting an empty fragment into the container on the back stack and then popping it
        // destroys and recreates the review fragment's view. The views are looked up again
        // afterwards because the earlier references belong to the discarded view.
        fragmentManager.beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
        fragmentManager.executePendingTransactions();
        fragmentManager.popBackStackImmediate();
        assertEquals("1/2", ((TextView) review.findViewById(R.id.score_value)).getText().toString());
        assertEquals(View.VISIBLE, review.findViewById(R.id.scenario_box).getVisibility());
    }
}
