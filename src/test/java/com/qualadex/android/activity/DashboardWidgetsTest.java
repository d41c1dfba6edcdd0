/*
 * Robolectric tests of the home dashboard's widgets on the seed account's data. Each test launches
 * the home activity, waits for a widget's texts and checks what the widget shows and which
 * activity a tap starts, reading the recorded intent's bundle under BaseActivity.KEY_INTENT_EXTRA.
 * Some tests first store records through TestStore.put or shared preferences, so the widgets read
 * them at launch. shownWidget finds a widget by its content description, polling the window's view
 * tree until the widget is present and visible.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.TestHost.texts;
import static com.qualadex.android.TestHost.waitFor;
import static com.qualadex.android.TestStore.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.SplashResults;
import com.qualadex.android.TestHost;
import com.qualadex.android.UserHelper;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.WidgetStartFragment;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.ui.ProgressRing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The widgets of the seed's home dashboard, on the home screen, with the seed account's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DashboardWidgetsTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to date yesterday's answer
     * count.
     */
    private static final long DAY = 86_400_000L;

    @Before
    public void syncSeedAccount() throws Exception {
        TestHost.start();
        SeedStore.syncHome();
    }

    @Test
    public void startWidgetShowsTheFirstStartQuestionAndStartsThem() {
        HomeWidgetActivity home = TestHost.launchHome().get();
        View widgets = home.findViewById(R.id.widgets);
        waitFor(() -> texts(widgets).contains("Start"));
        List<String> texts = texts(widgets);
        // The first four texts are the start widget's heading, subtitle, first question and
        // button, in that order.
        assertEquals(List.of("Start here", "Answer your first two questions", "Which finding should the nurse check before giving metoprolol?", "Start"),
                texts.subList(0, 4));

        // findViewById from the activity returns the first view with this id in the hierarchy,
        // which here must be the start widget's button.
        home.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        Bundle started = intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA);
        NavigationItemAsset flashcards = started.getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
        // key_assets carries the start questions themselves, in the order they are asked.
        ArrayList<FlashcardAsset> cards = started.getParcelableArrayList("key_assets");
        assertEquals("flashcards", flashcards.getNavigationDestination());
        assertEquals(List.of(501, 502), List.of(cards.get(0).getId(), cards.get(1).getId()));
        // The extra bundle ties the started set to dashboard 20 and category 301 for the
        // start-widget modal.
        assertEquals(20, flashcards.getExtraBundle().getInt("extra_start_widget_dashboard_id"));
        assertEquals(301, flashcards.getExtraBundle().getInt("extra_start_widget_modal_category_id"));

        // Both answered: the start-widget modal goes on to the widget's grouping (900)
        ViewPagerActivity set = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // Each pass answers one question: choose option 1, submit, then the green button moves on;
        // after the second pass the modal is shown.
        for (int i = 0; i < 2; i++) {
            CardSetTest.idle();
            CardSetTest.chooseAnswer(set, 1);
            CardSetTest.click(set, R.id.btn_submit);
            CardSetTest.click(set, R.id.btn_green);
        }
        CustomDialogFragment modal = (CustomDialogFragment) set.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment");
        modal.getDialog().findViewById(R.id.button_positive).performClick();
        Bundle next = shadowOf(set).getNextStartedActivity().getBundleExtra(BaseActivity.KEY_INTENT_EXTRA);
        ArrayList<FlashcardAsset> nextCards = next.getParcelableArrayList("key_assets");
        // The modal's positive button starts the next set, whose questions are 507 and 508.
        assertEquals(List.of(507, 508), List.of(nextCards.get(0).getId(), nextCards.get(1).getId()));
    }

    @Test
    public void anAnsweredQuestionOfTheDayGoesOnIntoTheStartQuestionsOnce() {
        Context app = ApplicationProvider.getApplicationContext();
        // The key is the format string filled in with the active user, so the answered flag is
        // kept per user.
        String answered = String.format(WidgetStartFragment.SHARED_PREFS_ANSWERED_QOTD, UserHelper.getActiveUser(app));
        // commit() writes synchronously, so the flag is stored before the home screen launches and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(answered, true).commit();
        HomeWidgetActivity home = TestHost.launchHome().get();
        // With the flag set, the home screen starts the start questions by itself, so the test
        // waits for any started activity.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        NavigationItemAsset started = shadowOf(home).getNextStartedActivity().getBundleExtra(BaseActivity.KEY_INTENT_EXTRA)
                .getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals("flashcards", started.getNavigationDestination());
        // The flag is removed once it has been used, so the home screen does not start the
        // questions a second time.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(answered));
    }

    @Test
    public void aNewAccountSeesTheStartWidgetExpandedOnce() {
        // A splash result marking a newly created account, which is what makes the home screen
        // expand the start widget.
        SplashResults newAccount = new SplashResults();
        newAccount.userAccountResultCode = UserAccountActivity.USER_ACCOUNT_RESULT_ACCOUNT_CREATED;
        ActivityController<HomeWidgetActivity> controller = TestHost.launchHome(newAccount);
        HomeWidgetActivity home = controller.get();
        waitFor(() -> texts(home.findViewById(R.id.widgets)).contains("Start"));
        // The delay comes from the same resource the activity reads, so the looper can be advanced
        // exactly that far.
        long delay = home.getResources().getInteger(R.integer.start_widget_transition_delay);
        // It opens only while the home window has the focus: once the notifications prompt is
        // closed, the next resume tries again.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Focus followed by a pause and a resume gives the home screen the retry described above.
        controller.windowFocusChanged(true).pause().resume();
        waitFor(() -> {
            // Each poll advances the main looper's clock by the delay, so the delayed expand gets
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
            return shadowOf(home).peekNextStartedActivity() != null;
        });

        // The resume's own check and its reload's post one task between them: it opens once
        Intent expanded = shadowOf(home).getNextStartedActivity();
        // Advancing one more delay and finding nothing started shows that only one expand ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        assertNull(shadowOf(home).getNextStartedActivity());
        ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, expanded).setup().get();
        waitFor(() -> !texts(screen.findViewById(R.id.container)).isEmpty());
        assertEquals(List.of("Start here", "Answer your first two questions", "Answer your first question"), texts(screen.findViewById(R.id.container)));
        screen.findViewById(R.id.button).performClick();
        assertEquals("flashcards", ((NavigationItemAsset) shadowOf(screen).getNextStartedActivity().getBundleExtra(BaseActivity.KEY_INTENT_EXTRA)
                .getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET)).getNavigationDestination());
        // The expanded screen's button starts the questions and finishes that screen.
        assertTrue(screen.isFinishing());

        // Once per user: resumed again, the home screen does not expand it
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void activityTrackerShowsTodaysAnswersAgainstTheGoalAndTheStreakAndEditsTheGoal() {
        // The seed's product vars: a default goal of 20 a day, and the goal chooser's title.
        long now = System.currentTimeMillis();
        // Stores today's count of 12 and yesterday's of 5, keyed in the day format the state class
        // itself produces.
        put(QuestionsAnsweredCountState.class, "[{'date':'" + QuestionsAnsweredCountState.getFormattedDate(now) + "','count':12},"
                + "{'date':'" + QuestionsAnsweredCountState.getFormattedDate(now - DAY) + "','count':5}]");

        HomeWidgetActivity home = TestHost.launchHome().get();
        waitFor(() -> home.findViewById(R.id.progress_card) != null && texts(home.findViewById(R.id.progress_card)).contains("Goal: 20 questions"));
        View tracker = home.findViewById(R.id.progress_card);
        assertEquals(List.of("12", "Goal: 20 questions"), texts(tracker));
        // 12 answers against a goal of 20 give 12 / 20 = 60 percent on the ring, within 0.01.
        assertEquals(60f, ((ProgressRing) home.findViewById(R.id.progress_ring)).getProgress(), 0.01);
        // Answers today and yesterday make the two-day streak.
        assertTrue(texts(home.findViewById(R.id.widgets)).contains("2 day streak"));

        // Edit: the suggested goals of the widget's config; choosing one stores it.
        home.findViewById(R.id.view_all).performClick();
        // Idling lets the chooser dialog be shown before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your daily goal", shadowOf(chooser).getTitle().toString());
        assertEquals("10 questions a day (10 min)", chooser.getListView().getAdapter().getItem(0).toString());
        // Choosing the first item stores a goal of 10, which the tracker shows once it reloads.
        shadowOf(chooser).clickOnItem(0);
        waitFor(() -> texts(tracker).contains("Goal: 10 questions"));
    }

    @Test
    public void socialProofShowsTheBackendsCounts() {
        HomeWidgetActivity home = TestHost.launchHome().get();
        waitFor(() -> texts(home.findViewById(R.id.widgets)).contains("Studying with you"));
        List<String> texts = texts(home.findViewById(R.id.widgets));
        // Three accounts, five answered questions in the seed.
        int at = texts.indexOf("Studying with you");
        // The count at at + 1 is studying now; at + 2 and at + 3 are the members (3) and answered
        // (5) counts.
        assertEquals(List.of("3", "5"), texts.subList(at + 2, at + 4));
    }

    @Test
    public void countdownShowsTheDaysLeftToTheExamDate() {
        // The seed's exam date is 30 days on.
        HomeWidgetActivity home = TestHost.launchHome().get();
        // Widgets carry a content description of their id followed by their name in parentheses,
        // which shownWidget matches exactly.
        View countdown = shownWidget(home, "203(Exam day)");
        // The expected date is today plus the seed's 30 days, formatted month/day/year, so the
        // test holds on any day it runs.
        String date = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        assertEquals(List.of("Exam day: " + date + ", 30 days to go"), texts(countdown));
    }

    @Test
    public void upgradeBannerOffersItsPlanToTheTrialAndOpensItsUpgradeScreen() {
        HomeWidgetActivity home = TestHost.launchHome().get();
        View banner = shownWidget(home, "204(Premium)");
        assertEquals(List.of("Premium", "Go Premium", "Every question, quiz and lesson", "See plans"), texts(banner));
        assertEquals(View.VISIBLE, banner.findViewById(R.id.icon).getVisibility());

        banner.findViewById(R.id.button).performClick();
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        NavigationItemAsset item = upgrade.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals(1411, item.getResourceId());
        ViewActivity upgradeScreen = Robolectric.buildActivity(ViewActivity.class, upgrade).setup().get();
        waitFor(() -> texts(upgradeScreen.findViewById(R.id.container)).contains("Premium"));
    }

    @Test
    public void checklistShowsEachItemsDoneStateAndAnItemOpensItsDestination() {
        // The seed account has listened to an audio lesson.
        HomeWidgetActivity home = TestHost.launchHome().get();
        ViewGroup items = shownWidget(home, "205(Get started)").findViewById(R.id.rows);
        assertEquals(List.of("Answer 5 practice questions", "Listen to an audio lesson"), texts(items));
        assertFalse(((CheckedTextView) items.getChildAt(0)).isChecked());
        assertTrue(((CheckedTextView) items.getChildAt(1)).isChecked());

        items.getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The unfinished item opens the question set screen for category 301.
        assertEquals(ViewPagerActivity.class.getName(), started.getComponent().getClassName());
        NavigationItemAsset item = started.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals("flashcards", item.getNavigationDestination());
        assertEquals(301, item.getResourceId());
    }

    @Test
    public void todoListOfThePracticeDashboardChecksTheQuizOnceItIsOpened() {
        // Opening quiz 303 first is what the to-do list then shows as done.
        CardSetTest.open("quizzes", 303);

        HomeWidgetActivity home = TestHost.launchHome().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(101);
        ViewGroup items = shownWidget(home, "213(To do)").findViewById(R.id.rows);
        assertEquals(List.of("Take the safety quiz", "Open the study links"), texts(items));
        assertTrue(((CheckedTextView) items.getChildAt(0)).isChecked());
        assertFalse(((CheckedTextView) items.getChildAt(1)).isChecked());
    }

    @Test
    public void possibilityOfPassingCountsTheAnswersStillNeededForAnEstimate() {
        // No answers yet of the five the stand-in's estimate takes.
        HomeWidgetActivity home = TestHost.launchHome().get();
        View possibility = shownWidget(home, "206(Possibility of passing)");
        // With none of the five answered, the estimate is 0% and all 5 answers are still needed.
        assertEquals(List.of("Possibility of passing", "0%", "5", "0 of 5 questions answered"), texts(possibility));
    }

    /** The widget of this id and name, once it shows on the dashboard shown. */
    private static View shownWidget(HomeWidgetActivity home, String idAndName) {
        // A one-element array lets the lambda hand back the view it found, since a lambda may only
        // capture effectively final locals.
        View[] widget = new View[1];
        waitFor(() -> {
            widget[0] = find(home.getWindow().getDecorView(), idAndName);
            // A view that is in the tree but not VISIBLE does not count, so the wait goes on until
            // it is shown.
            return widget[0] != null && widget[0].getVisibility() == View.VISIBLE;
        });
        return widget[0];
    }

    /**
     * Depth-first search that tests a view before its children and returns the first view whose
     * content description equals the text. A null description is compared as empty, and the search
     * returns null when nothing matches.
     */
    private static View find(View view, String contentDescription) {
        if (contentDescription.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return view;
        }
        // The instanceof check in the loop condition means a plain view skips the loop, so only
        // its own description is tested.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), contentDescription);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
