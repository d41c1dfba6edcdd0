/*
 * Each test stores the seed course in setUp, opens a card set through FragmentFactory from a bare
 * activity, and answers it by clicking rows and buttons in the current page's shown side. The
 * helpers share the static APP and idle the main looper after clicks, so fragment swaps and posted
 * work finish before the asserts. Results are read back as stored flashcard and category states,
 * started intents, dialogs found by tag, and default preferences. One test shadows ApptimizeVar so
 * experiment values come from a static map, which its resetter clears.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.SeedStore;
import com.qualadex.android.TestHost;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.TipsDialog;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatusAsset;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.FlashcardStatusAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductAssociationAsset;
import com.qualadex.android.model.ProductVarAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderAssociationAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.ui.ProgressMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.apptimize.ApptimizeVar;

/**
 * Card sets opened through FragmentFactory from a navigation item, on the backend stand-in's seed
 * stored as the sync stores it, answered through the question pages.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSetTest {

    /** This test's application: Robolectric makes one for each test. */
    static Application APP;

    /** The course's content from the stand-in, stored as the sync stores it, for its seed account (no receipt). */
    static void seedCourse() throws Exception {
        SeedStore.signIn();
        // Only the listed model classes are fetched and stored; a test that needs rows of another
        // model must add its class here.
        SeedStore.download(App.class, CategoryAsset.class, FlashcardAsset.class, AnswerAsset.class, ProductAssociationAsset.class,
                FlashcardStatusAsset.class, CategoryStatusAsset.class, HotspotAsset.class, TopicAsset.class, ProductVarAsset.class,
                PurchaseOrderAsset.class, PurchaseOrderAssociationAsset.class);
    }

    /**
     * Runs before each test, so every test gets its new application, analytics initialized on it,
     * the library providers started and the course stored; APP is set first because the helpers
     * read it.
     */
    @Before
    public void setUp() throws Exception {
        APP = ApplicationProvider.getApplicationContext();
        Analytics.initialize(APP);
        TestHost.start();
        seedCourse();
    }

    /** Opens the destination as the home screen does, and starts the activity FragmentFactory asked for. */
    static ViewPagerActivity open(String destination, int resourceId) {
        // A bare activity takes the home screen's place: FragmentFactory starts the next activity
        // from it, and Robolectric only records that start, so the intent is read back below.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationItemAsset item = new NavigationItemAsset();
        item.setName("Set");
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        FragmentFactory.setFragment(home, item);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is built into a real ViewPagerActivity; the assert above fails the
        // test if FragmentFactory chose another activity.
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // Lets pending main-looper work, such as fragment transactions, run so the first page
        // exists before callers look it up.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The side shown by the current question page. */
    static Fragment side(ViewPagerActivity activity) {
        // Pages are found by the tag "f" followed by the current index, such as "f2" for the third
        // question; assertNotNull fails the test if that page is not added.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + activity.getCurrentIndex());
        assertNotNull(page);
        // The page holds its shown side as a child fragment in R.id.container; after submit a
        // flashcard's back side takes its place.
        return page.getChildFragmentManager().findFragmentById(R.id.container);
    }

    static RecyclerView.ViewHolder row(ViewPagerActivity activity, int position) {
        RecyclerView recyclerView = side(activity).requireView().findViewById(R.id.recycler_view);
        // Measured and laid out by hand at 1080 by 4000 pixels: without a layout pass no rows are
        // bound and findViewHolderForAdapterPosition returns null; the tall height lets every
        // answer row bind.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 4000);
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    static void chooseAnswer(ViewPagerActivity activity, int position) {
        // No idle here, so several answers can be chosen in a row before the submit click idles
        // the looper.
        row(activity, position).itemView.findViewById(R.id.answer_holder).performClick();
    }

    static void click(ViewPagerActivity activity, int id) {
        side(activity).requireView().findViewById(id).performClick();
        // Idles after the click so the side swap, page move or dialog it triggers is finished
        // before the caller asserts.
        idle();
    }

    static String progressNumber(ViewPagerActivity activity) {
        ProgressMeter meter = activity.findViewById(R.id.bar);
        // Reads the second child of the meter's first child group, the text such as "1 / 3"; this
        // depends on ProgressMeter's child order.
        return ((TextView) ((ViewGroup) meter.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void flashcardSetAnsweredRightThenWrongIsTaggedStoredAndCounted() {
        ViewPagerActivity activity = open("flashcards", 301);
        FlashcardStatus statuses = FlashcardStatus.getInstance(APP);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar).getVisibility());
        // Three questions in category 301, the first shown.
        assertEquals("1 / 3", progressNumber(activity));

        // 501, multiple choice: the apical pulse is right
        chooseAnswer(activity, 1);
        // Submit swaps in the back side; green then moves to page 1 and marks the card green and
        // correct, as checked at the end.
        click(activity, R.id.btn_submit);
        assertTrue(side(activity) instanceof com.qualadex.android.fragment.FlashcardBackFragment);
        click(activity, R.id.btn_green);
        assertEquals(1, activity.getCurrentIndex());
        assertEquals("2 / 3", progressNumber(activity));

        // 502, SATA: only nausea chosen is wrong
        chooseAnswer(activity, 1);
        click(activity, R.id.btn_submit);
        // Red marks card 502 wrong and moves on to the third page.
        click(activity, R.id.btn_red);
        assertEquals(2, activity.getCurrentIndex());

        // 503, ordered response: the long-press tip shows two seconds in, for five and a half
        FragmentManager page = activity.getSupportFragmentManager().findFragmentByTag("f2").getChildFragmentManager();
        // idleFor moves Robolectric's clock: the tip shows 2 s in, and a further 5.5 s (7.5 s in
        // all) is when it has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page.findFragmentById(R.id.tip_container) instanceof TipsDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertNull(page.findFragmentById(R.id.tip_container));

        // Cards are loaded back by card id and category id to check what the two answers stored.
        FlashcardAsset first = AssetHelper.loadFlashcard(APP, 501, 301, true, false, false, false);
        FlashcardAsset second = AssetHelper.loadFlashcard(APP, 502, 301, true, false, false, false);
        assertEquals(Boolean.TRUE, first.getFlashcardState().getCorrect());
        assertEquals(statuses.green, first.getFlashcardState().getFlashcardStatusId());
        assertEquals(Boolean.FALSE, second.getFlashcardState().getCorrect());
        assertEquals(statuses.red, second.getFlashcardState().getFlashcardStatusId());

        // With the third card unanswered the category is in progress; right then wrong gives a
        // longest streak of 1.
        CategoryState categoryState = AssetHelper.loadCategoryState(APP.getContentResolver(), 301);
        assertEquals(CategoryStatus.getInstance(APP).inProgress, categoryState.getCategoryStatusId());
        assertEquals(1, categoryState.getLongestStreak());
    }

    @Test
    public void quizAnsweredWrongThenRightPagesOnAndEndsOnItsReview() {
        ViewPagerActivity activity = open("quizzes", 303);
        // The quiz starts with one page; the next is added on submit, as index 1 and "2 / 2" show
        // after it.
        assertEquals(1, activity.mAdapter.getItemCount());

        // 507: "call the provider" is wrong; the page moves on without a back side
        chooseAnswer(activity, 2);
        // A wrong quiz answer shows no back side: the page moves on directly.
        click(activity, R.id.btn_submit);
        assertEquals(1, activity.getCurrentIndex());
        assertEquals("2 / 2", progressNumber(activity));

        // 508: right patient and right dose
        chooseAnswer(activity, 1);
        // Two answers chosen before one submit: question 508 takes both.
        chooseAnswer(activity, 2);
        click(activity, R.id.btn_submit);

        // Submitting the last question starts the review screen for the same category 303 and
        // finishes the quiz activity.
        Intent review = shadowOf(activity).getNextStartedActivity();
        NavigationItemAsset reviewItem = review.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals("internal_quiz_review", reviewItem.getNavigationDestination());
        assertEquals(303, reviewItem.getResourceId());
        assertTrue(activity.isFinishing());

        assertEquals(Boolean.FALSE, AssetHelper.loadFlashcard(APP, 507, 303, true, false, false, false).getFlashcardState().getCorrect());
        assertEquals(Boolean.TRUE, AssetHelper.loadFlashcard(APP, 508, 303, true, false, false, false).getFlashcardState().getCorrect());
        // Both questions answered completes the category, though one answer was wrong.
        assertEquals(CategoryStatus.getInstance(APP).completed,
                AssetHelper.loadCategoryState(APP.getContentResolver(), 303).getCategoryStatusId());
    }

    /**
     * Robolectric shadows only instrumented classes, so the third-party package is listed for
     * ShadowApptimizeVar to apply.
     */
    @Test
    @Config(instrumentedPackages = "com.apptimize", shadows = ShadowApptimizeVar.class)
    public void lastFreeCreditLocksTheNextUnpurchasedQuestion() {
        // Rate limiting on, with one credit per cycle; VALUES is static, so the resetter clears it
        // before the next test.
        ShadowApptimizeVar.VALUES.put("rate_limit", true);
        ShadowApptimizeVar.VALUES.put("rate_limit_cycle_credits", 1);
        // No receipt: the medication safety category (302) is not owned
        ViewPagerActivity activity = open("flashcards", 302);
        // The one credit is still there before any answer.
        assertEquals(1, RateLimitHelper.getInstance(APP).getCurrentCredits());

        // 504, numeric entry: 2 tablets
        ((EditText) row(activity, 1).itemView.findViewById(R.id.user_answer).findViewById(R.id.numeric)).setText("2");
        // Submitting the numeric answer entered in row 1 spends the only credit.
        click(activity, R.id.btn_submit);
        assertFalse(RateLimitHelper.getInstance(APP).hasRemainingCredits());
        // Moving on with no credits left shows the lock dialog, found by its CustomDialogFragment
        // tag.
        click(activity, R.id.btn_green);

        CustomDialogFragment lock = (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment");
        assertNotNull(lock);
        // No catalog page offers this card: the lock keeps its built-in copy
        assertEquals(APP.getString(R.string.rate_limit_modal_title), lock.getTitle().toString());
        // The answer given before the lock is still stored as correct.
        assertEquals(Boolean.TRUE, AssetHelper.loadFlashcard(APP, 504, 302, true, false, false, false).getFlashcardState().getCorrect());
    }

    @Test
    public void questionMenuMarksItImportantAndWritesToAnExpertAboutIt() {
        ViewPagerActivity activity = open("flashcards", 301);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Marking important writes a bookmark for card 501 asynchronously, so the test polls for
        // exactly one non-deleted row; waitFor fails after its 500 rounds.
        menu.performIdentifierAction(R.id.action_mark_importance, 0);
        TestHost.waitFor(() -> {
            try (Cursor cursor = APP.getContentResolver().query(DatabaseContract.Bookmarks.CONTENT_URI, null,
                    "bookmarkable_id=501 AND bookmarks.deleted=0", null, null)) {
                return cursor.getCount() == 1;
            }
        });
        // The menu item's title flips to the unmark text once marked.
        assertEquals(APP.getString(R.string.mark_unimportant), menu.findItem(R.id.action_mark_importance).getTitle());

        menu.performIdentifierAction(R.id.action_talk_to_an_expert, 0);
        // The started intent wraps the email in EXTRA_INTENT; its text must name card 501.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("501"));
    }

    @Test
    public void questionOfTheDayTaggedOffersNotificationsAndIsRememberedForTheStartWidget() {
        ViewPagerActivity activity = open("question_of_the_day", 301);
        chooseAnswer(activity, 1);
        click(activity, R.id.btn_submit);
        click(activity, R.id.btn_green);

        // Notifications are off here: the opt-in modal comes first
        CustomDialogFragment modal = (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment");
        // With notifications off the opt-in modal shows first; answering also stores the answered
        // flag under prefs_answered_qotd_1.
        assertEquals(APP.getString(R.string.same_time_tomorrow), modal.getTitle().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefs_answered_qotd_1", false));
    }

    @Test
    public void theSeventyFifthAnswerAsksWhetherTheAppIsEnjoyedAndANoOffersFeedback() {
        // The prompt comes on moving on from the 75th answered flashcard (the product name from the seed app)
        PreferenceManager.getDefaultSharedPreferences(APP).edit().putInt("completedQuestions", 74).commit();
        // Preferences start at 74 completed questions, so one green answer makes 75 and the prompt
        // shows on moving on.
        ViewPagerActivity activity = open("flashcards", 301);
        chooseAnswer(activity, 1);
        click(activity, R.id.btn_submit);
        click(activity, R.id.btn_green);

        CustomDialogFragment enjoying = (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment");
        assertEquals("Enjoying Qualadex?", enjoying.getTitle().toString());
        // Tapping No replaces the first dialog with the improve-the-app dialog under the same tag;
        // idle lets the swap run before the lookup.
        enjoying.getDialog().findViewById(R.id.button_negative).performClick();
        idle();
        CustomDialogFragment improve = (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment");
        assertEquals(APP.getString(R.string.dialog_improve_app_title), improve.getTitle().toString());
    }

    /** The A/B variables as a running experiment sets them. */
    @Implements(ApptimizeVar.class)
    public static class ShadowApptimizeVar {
        /**
         * Values keyed by variable name, shared by every shadowed variable in the process until
         * reset.
         */
        static final Map<String, Object> VALUES = new HashMap<>();

        /**
         * The ApptimizeVar being shadowed, so value() can read its private fields.
         */
        @RealObject
        private ApptimizeVar<?> realVar;

        @Implementation
        protected Object value() throws Exception {
            // Reads the private name and default by reflection; a renamed field makes value()
            // throw.
            java.lang.reflect.Field name = ApptimizeVar.class.getDeclaredField("mName");
            java.lang.reflect.Field defaultValue = ApptimizeVar.class.getDeclaredField("mDefaultValue");
            name.setAccessible(true);
            defaultValue.setAccessible(true);
            // containsKey rather than a null check, so a null put for a name is returned as null
            // instead of falling back; a name never put, say one other than rate_limit, returns
            // its declared default.
            return VALUES.containsKey(name.get(realVar)) ? VALUES.get(name.get(realVar)) : defaultValue.get(realVar);
        }

        /**
         * Robolectric calls this between tests, so values put by one test do not reach the next.
         */
        @Resetter
        public static void reset() {
            VALUES.clear();
        }
    }
}
