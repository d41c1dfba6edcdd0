/*
 * Drives the home screen's tabs under Robolectric. Each test syncs the seed account, launches the
 * home activity, selects a bottom-navigation tab and follows every started intent by building the
 * next ViewActivity from it. Rows are found by title among the list's attached children and
 * clicked. The intent a row starts is checked for its screen and its NavigationItemAsset. Rows put
 * into the store before the tab is selected change the counts and title drawables shown.
 */
package com.qualadex.android.fragment;

import static com.qualadex.android.TestHost.texts;
import static com.qualadex.android.TestHost.waitFor;
import static com.qualadex.android.TestStore.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.TestHost;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The category lists the home screen's tabs open, on the stand-in's seed account (a
 * Premium trial), and the sets their rows open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class CategoriesFragmentTest {

    @Before
    public void syncSeedAccount() throws Exception {
        TestHost.start();
        // Tests put their own rows only after this, so the sync always runs first.
        SeedStore.syncHome();
    }

    private static HomeWidgetActivity selectTab(int navigationItemId) {
        HomeWidgetActivity home = TestHost.launchHome().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(navigationItemId);
        // Selecting the tab starts its list screen, which callers pick up from the home activity's
        // started intents.
        return home;
    }

    /** The screen the activity started, once its list shows the row. */
    private static ViewActivity startedList(android.app.Activity activity, String row) {
        // Robolectric starts nothing by itself: the intent is taken from the shadow and built as a
        // ViewActivity, whatever component it names.
        ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The list may fill after setup, so the screen is handed back only once the row's text
        // shows in the container.
        waitFor(() -> texts(screen.findViewById(R.id.container)).contains(row));
        return screen;
    }

    private static View row(ViewActivity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Only attached children are searched, so a row beyond the screen would not be found; the
        // class runs on a w400dp-h1200dp screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static NavigationItemAsset startedItem(Intent intent) {
        // The item sits in a bundle nested under KEY_INTENT_EXTRA, not directly in the intent's
        // extras.
        return intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
    }

    @Test
    public void questionsTabListsTheCategoriesWithTheirCountsAndACategoryOpensItsQuestions() {
        // Two answers as the backend sends them: a green one and a red one in Cardiac medications.
        put(FlashcardState.class, "[{'id':1920,'user_id':1,'flashcard_id':501,'category_id':301,'flashcard_status_id':3,'correct':true,'time_in_seconds':20},"
                + "{'id':1921,'user_id':1,'flashcard_id':502,'category_id':301,'flashcard_status_id':1,'correct':false,'time_in_seconds':40}]");
        HomeWidgetActivity home = selectTab(102);

        ViewActivity questions = startedList(home, "Pharmacology");
        assertEquals("Questions", questions.getSupportActionBar().getTitle().toString());
        // 5 is the sum of its subcategories' 3 and 2, and both state rows name category 301, so
        // both count: 2 of 5 answered.
        assertEquals(List.of("Pharmacology", "How common drugs act and how to give them safely",
                "2 of 5 answered · 1 red · 0 yellow · 1 green · 0 saved"), texts(questions.findViewById(R.id.container)));

        // A category with subcategories lists them; a subcategory opens its questions in the pager.
        row(questions, "Pharmacology").performClick();
        ViewActivity pharmacology = startedList(questions, "Cardiac medications");
        // Both answered rows fall under Cardiac medications (2 of 3); Medication safety has none
        // (0 of 2).
        assertEquals(List.of("Cardiac medications", "Beta blockers, digoxin and friends", "2 of 3 answered · 1 red · 0 yellow · 1 green · 0 saved",
                "Medication safety", "Dosage, order and the rights of administration", "0 of 2 answered · 0 red · 0 yellow · 0 green · 0 saved"),
                texts(pharmacology.findViewById(R.id.container)));
        row(pharmacology, "Cardiac medications").performClick();
        Intent pager = shadowOf(pharmacology).getNextStartedActivity();
        // A subcategory opens the pager rather than another list; its resource id 301 is the
        // category_id of the states put above.
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals("flashcards", startedItem(pager).getNavigationDestination());
        assertEquals(301, startedItem(pager).getResourceId());
    }

    @Test
    public void quizzesTabListsTheQuizzesAndAQuizOpensInThePager() {
        HomeWidgetActivity home = selectTab(103);

        ViewActivity quizzes = startedList(home, "Safety quiz");
        // No states are put in this test, so neither of the quiz's two questions counts as
        // answered.
        assertEquals(List.of("Safety quiz", "Five minutes, two questions", "1 quiz · 0 of 2 answered · 0 correct"),
                texts(quizzes.findViewById(R.id.container)));
        row(quizzes, "Safety quiz").performClick();
        NavigationItemAsset quiz = startedItem(shadowOf(quizzes).getNextStartedActivity());
        assertEquals("quizzes", quiz.getNavigationDestination());
        // Only the started item is checked here, not the screen the intent names.
        assertEquals(303, quiz.getResourceId());
    }

    @Test
    public void afterTheTrialOnlyTheFreeCategoryIsUnlocked() {
        long now = System.currentTimeMillis();
        // One day is 86,400,000 ms: the trial began nine days before now and ended one day before,
        // so it has expired; now is read once so both times share it.
        put(PurchaseReceiptAsset.class, "[{'id':1450,'purchase_order_id':1411,'user_id':1,'purchased_at':" + (now - 9 * 86_400_000L)
                + ",'expires_at':" + (now - 86_400_000L) + ",'trial':true}]");
        HomeWidgetActivity home = selectTab(102);

        ViewActivity questions = startedList(home, "Pharmacology");
        // Index 0 of getCompoundDrawables is the left drawable; these checks look only at whether
        // one is there, not at which.
        assertNotNull(((TextView) row(questions, "Pharmacology").findViewById(R.id.title)).getCompoundDrawables()[0]);
        row(questions, "Pharmacology").performClick();
        ViewActivity pharmacology = startedList(questions, "Medication safety");
        assertNull(((TextView) row(pharmacology, "Cardiac medications").findViewById(R.id.title)).getCompoundDrawables()[0]);
        assertNotNull(((TextView) row(pharmacology, "Medication safety").findViewById(R.id.title)).getCompoundDrawables()[0]);
    }
}
