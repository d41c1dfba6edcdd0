/*
 * Robolectric tests of the home activity on the synced seed account, which holds a trial of
 * Premium. They cover the bottom bar and inner tabs built from the navigation data, the trial
 * banner's countdown, the notification prompt, the share prompt and an in-app update. Each test
 * starts the host and syncs the home data, may then store extra records with TestStore.put so the
 * launch reads them, and launches through launch(). launch() keeps the controller for tests that
 * pause and resume the activity. ShadowAppUpdateManagerFactory hands the activity the fake update
 * manager a test sets up.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.TestStore.put;
import static com.qualadex.android.TestHost.texts;
import static com.qualadex.android.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.TestHost;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.ShareFreeTrialDialog;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAssociationAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen on the data the stand-in's seed account syncs: a trial of Premium.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class HomeWidgetActivityTest {

    /**
     * Set by launch(), so a test can pause and resume the activity it launched; it is null before
     * launch.
     */
    private ActivityController<HomeWidgetActivity> mController;

    @Before
    public void syncSeedAccount() throws Exception {
        TestHost.start();
        SeedStore.syncHome();
    }

    private HomeWidgetActivity launch() {
        mController = TestHost.launchHome();
        return mController.get();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Returns the first CustomDialogFragment in the activity's fragment manager, or null when none
     * is added.
     */
    private static CustomDialogFragment dialog(HomeWidgetActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialogFragment) {
                return (CustomDialogFragment) fragment;
            }
        }
        return null;
    }

    private static NavigationItemAsset startedItem(HomeWidgetActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
    }

    @Test
    public void tabsComeFromTheSyncedNavigationAndBackStepsBackThroughThem() {
        HomeWidgetActivity home = launch();
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        View container = home.findViewById(R.id.container);

        assertEquals(List.of("Home", "Study", "Questions", "Quizzes", "Upgrade"), titles(bar.getMenu()));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 100 is the Home item, selected at launch.
        assertEquals(100, bar.getSelectedItemId());
        waitFor(() -> texts(container).contains("Start here"));

        // A dashboard group: an inner tab for each of its dashboards and its catalog.
        bar.setSelectedItemId(101);
        // The inner tabs appear only after the group loads, so the wait checks both that they
        // exist and that they are visible.
        waitFor(() -> home.findViewById(R.id.tabs) != null && home.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(List.of("Practice", "Catalog", "Pro tools"), List.of(tabs.getTabAt(0).getText().toString(),
                tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        tabs.getTabAt(1).select();
        waitFor(() -> texts(container).contains("One more month"));
        List<String> catalog = texts(container);
        // Only the texts from the Add-ons heading to the end are compared, so whatever comes
        // before it in the catalog does not matter.
        assertEquals(List.of("Add-ons", "Medication safety pack", "Dosage and safety", "Add to plan", "More time", "One more month",
                "Extend access", "Extend"), catalog.subList(catalog.indexOf("Add-ons"), catalog.size()));

        // Back: first to the group's first inner tab, then to the first tab.
        home.onBackPressed();
        // The first back press only returns the group to its first inner tab.
        assertEquals(0, tabs.getSelectedTabPosition());
        home.onBackPressed();
        // The second press switches the bar back to Home; idling lets that switch run, and the
        // activity must not finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, bar.getSelectedItemId());
        assertFalse(home.isFinishing());

        // A destination that is not a tab opens its own screen; the bar keeps its tab.
        bar.setSelectedItemId(102);
        // 102 is a destination that is not a tab, so a screen is started for it and the bar stays
        // on 100.
        assertEquals("flashcard_categories", startedItem(home).getNavigationDestination());
        assertEquals(100, bar.getSelectedItemId());
    }

    @Test
    public void trialBannerCountsDownTheTrialThenShowsItExpiredAndOpensTheUpgradeScreen() throws Exception {
        HomeWidgetActivity home = launch();
        TextView details = home.findViewById(R.id.details);
        assertEquals("5 days remain of full free access", details.getText().toString());

        // The trial's receipt as the backend sends it later: ending in 2 seconds. The countdown
        // runs on the looper's clock, the trial's end on the wall clock.
        long now = System.currentTimeMillis();
        // A trial receipt bought 2 × 86,400,000 ms (two days) ago, expiring 2000 ms after now.
        put(PurchaseReceiptAsset.class, "[{'id':1450,'purchase_order_id':1411,'user_id':1,'purchased_at':" + (now - 2 * 86_400_000L)
                + ",'expires_at':" + (now + 2000) + ",'trial':true}]");
        // Idling lets the activity pick up the new receipt and restart its countdown.
        shadowOf(Looper.getMainLooper()).idle();
        // 1 or 2 seconds may remain, depending on the time that has passed since now was read, so
        // the pattern accepts either; the actual text is the failure message.
        assertTrue(details.getText().toString(), details.getText().toString().matches("0 hr 0 min [12] sec remain of full free access"));

        // Sleeping moves the wall clock past the expiry, and idling 3 seconds moves the looper's
        // clock, so the countdown's ticks run and find the trial over.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Your full access has expired", details.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.trial_banner).getVisibility());

        home.findViewById(R.id.trial_banner).performClick();
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        ViewActivity upgradeScreen = Robolectric.buildActivity(ViewActivity.class, upgrade).setup().get();
        waitFor(() -> texts(upgradeScreen.findViewById(R.id.container)).contains("Premium"));
        assertEquals(List.of("Premium", "Every question, quiz and lesson"), texts(upgradeScreen.findViewById(R.id.container)));
    }

    @Test
    public void notificationOptInShowsOnceAndNotAgainWithinItsCoolDown() {
        HomeWidgetActivity home = launch();
        // The opt-in prompt shows on the first launch.
        CustomDialogFragment optIn = dialog(home);
        assertEquals("News you can use", optIn.getTitle());
        optIn.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Eligible again (as after the question of the day), but within the cool-down.
        NotificationHelper.setEligibleForDashboardNotificationModal(home, true);
        mController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(home));
    }

    @Test
    public void aSingleItemHidesTheBarAndStillShowsItsDashboard() throws Exception {
        // The navigation group of the user's classification, with one item the free plan owns.
        put(NavigationGroupAsset.class, "[{'id':13,'name':'dashboard_nav_RN'}]");
        // A group with a single Home item, tied by the association below to purchase order 1410 so
        // that the free plan owns it.
        put(NavigationItemAsset.class, "[{'id':130,'navigation_group_id':13,'name':'Home','navigation_destination':'dashboard','resource_id':20,'order':1}]");
        put(PurchaseOrderAssociationAsset.class, "[{'id':1490,'purchase_order_id':1410,'asset_type':'NavigationItem','asset_id':130}]");

        HomeWidgetActivity home = launch();
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        assertEquals(List.of("Home"), titles(bar.getMenu()));
        // With only one item the bar is hidden, yet that item's dashboard still loads into the
        // container.
        assertEquals(View.GONE, bar.getVisibility());
        waitFor(() -> texts(home.findViewById(R.id.container)).contains("Start here"));
    }

    @Test
    public void aPaidUserHasNoUpgradeTabAndNoTrialBanner() throws Exception {
        long now = System.currentTimeMillis();
        // A paid receipt rather than a trial, valid for 30 days from now.
        put(PurchaseReceiptAsset.class, "[{'id':1451,'purchase_order_id':1411,'user_id':1,'purchased_at':" + now
                + ",'expires_at':" + (now + 30 * 86_400_000L) + ",'trial':false}]");

        HomeWidgetActivity home = launch();
        assertEquals(List.of("Home", "Study", "Questions", "Quizzes"), titles(((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getMenu()));
        assertEquals(View.GONE, home.findViewById(R.id.trial_banner).getVisibility());
    }

    @Test
    public void shareFreeTrialPromptSharesAnInvitation() {
        // The A/B variable that turns the prompt on for paid users answers its default (off) with
        // no experiment running, so the prompt is opened here as the home screen would.
        HomeWidgetActivity home = launch();
        ShareFreeTrialDialog.display(home.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, whose EXTRA_TEXT holds the invitation.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Qualadex free: https://play.google.com/store/apps/details?id=com.qualadex.fnp", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.play.core.appupdate", shadows = ShadowAppUpdateManagerFactory.class)
    public void aStaleUpdateDownloadsInTheBackgroundThenOffersTheRestart() {
        // Play's own fake stands in for the Play Store that the update manager talks to
        FakeAppUpdateManager play = new FakeAppUpdateManager(ApplicationProvider.getApplicationContext());
        // Offers a flexible update with available version code 43.
        play.setUpdateAvailable(43, AppUpdateType.FLEXIBLE);
        // Stored before launch, so the activity receives the fake when it asks the factory for a
        // manager.
        ShadowAppUpdateManagerFactory.sManager = play;
        HomeWidgetActivity home = launch();
        // The activity starting the flexible flow is what makes the fake's confirmation dialog
        // visible.
        waitFor(play::isConfirmationDialogVisible);

        // Drives the fake through acceptance, download start and download completion, in that
        // order.
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        // The restart offer is a snackbar, so the test waits for its text in the coordinator
        // layout.
        waitFor(() -> texts(home.findViewById(R.id.coordinator_layout)).contains(home.getString(R.string.an_update_has_just_been_downloaded_restart_now)));
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The fake reports its install splash as visible once the update is completed, which the
        // snackbar's action triggers.
        assertTrue(play.isInstallSplashScreenVisible());
    }

    /** Hands the activity the update manager the test set up. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Whatever the test stores here is what create returns, and it is null if nothing was
         * stored.
         */
        static AppUpdateManager sManager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return sManager;
        }
    }
}
