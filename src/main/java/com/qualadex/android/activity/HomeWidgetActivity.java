package com.qualadex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.SplashResults;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.TourHelper;
import com.qualadex.android.TrialCountDownTimer;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserHelper.UpgradeStatus;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.ShareFreeTrialDialog;
import com.qualadex.android.fragment.TabbedFragment;
import com.qualadex.android.fragment.TabbedInnerFragment;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.viewmodel.BottomNavigationViewModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Home screen activity which shows the bottom navigation tabs, the trial banner and handles
 * in-app updates.
 */
public class HomeWidgetActivity extends BaseActivity implements NavigationBarView.OnItemSelectedListener,
        InstallStateUpdatedListener {
    /**
     * Extra-bundle key holding an asset's 0-based position in the bottom menu.
     * updateBottomNavigation writes it and selectTabIndex matches on it.
     */
    public static final String KEY_DASHBOARD_INDEX = "key_dashboard_index";
    private static final long MAX_DAYS_NEW_MESSAGES = 7;
    private final ActivityResultLauncher<IntentSenderRequest> mAppUpdateLauncher;
    private AppUpdateManager mAppUpdateManager;
    private BottomNavigationView mBottomNavigationView;
    /**
     * Keyed by menu item id. Insertion order is the tab order used when building the menu.
     */
    private LinkedHashMap<Integer, NavigationItemAsset> mBottomNavigationItemsAssets = new LinkedHashMap<>();
    private ContentObserver mContentObserver;
    private BottomNavigationViewModel mBottomNavigationViewModel;
    private CountDownTimer mTrialCountDownTimer;
    private TextView mTrialDetails;
    private TextView mTrialMemberCta;
    private View mTrialBannerContainer;
    private View mContainer;
    private UpgradeStatus mUpgradeStatus;
    /**
     * 0 means no preferred dashboard. It is set by a dashboard deeplink and reset to 0 once a tab
     * has been selected.
     */
    private int mPreferredDashboardId;
    private boolean bHasNewMessages;

    public HomeWidgetActivity() {
        // In a class constructor, you can register each ActivityResultLauncher as a field in the containing
        // activity or fragment before it's initialized.
        mAppUpdateLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                this::processAppUpdateLauncherResult);
    }

    /**
     * Tab-capable destinations replace the container fragment and return true. Others are opened
     * through FragmentFactory and return false. Analytics are sent for any item found in the map.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        Debug.v("menuItem: %s", menuItem);
        // Using the clicked menu item, find the correct matching navigation asset for the item
        // so we we can utilize it to see the navigation destination and possible group fragments.
        NavigationItemAsset menuItemAsset = mBottomNavigationItemsAssets.get(menuItem.getItemId());
        // Stays false for destinations opened outside the tab container, so the bar keeps its
        // current selection. It is also false when the id is not in the map, and then no analytics
        // are sent.
        boolean itemSelected = false;
        if (menuItemAsset != null) {
            // Create a copy of the nav item asset to not modify the original data source/list.
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset(menuItemAsset);
            String destination = navigationItemAsset.getNavigationDestination();
            Debug.v("destination: %s", destination);
            // Check if the destination is supported inside a tab fragment instance or not.
            boolean supported = NavigationDestination.isNavigationItemSupportedInsideTab(destination);
            Debug.v("supported: %b", supported);
            if (supported) {
                // If the menu destination supports running inside a tab, then check whether it's
                // a dashboard group, which uses an inner tabbed fragment.
                setupBottomNavigationMenuItem(mContext, menuItem, navigationItemAsset, true);
                TabbedFragment fragment;
                // Only dashboard groups receive mPreferredDashboardId, so their inner tabs can
                // preselect the linked dashboard.
                if ("dashboard_group".equals(navigationItemAsset.getNavigationDestination())) {
                    fragment = TabbedInnerFragment.newInstance(navigationItemAsset, mPreferredDashboardId);
                } else {
                    fragment = TabbedFragment.newInstance(navigationItemAsset);
                }
                // Selection is also driven by data updates, not only by taps, so this commit may
                // come late in the lifecycle. A plain commit() throws IllegalStateException once
                // state is saved; this one leaves the change out of the saved state instead.
                mFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                // The content description follows the selected tab's title for accessibility
                // services.
                mContainer.setContentDescription(menuItem.getTitle());
                itemSelected = true;
            } else {
                // Only upgrade destinations opened outside the tab container get
                // R.string.preferred_po_via_buy_now as their purchase order config resource.
                if (NavigationDestination.isUpgradeDestination(destination)) {
                    navigationItemAsset.getExtraBundle().putInt("key_extra_preferred_po_config_res",
                            R.string.preferred_po_via_buy_now);
                }
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
            }
            // Log analytics data for the selected menu item.
            sendAnalytics(navigationItemAsset);
        }
        return itemSelected;
    }

    /**
     * Called only for the flexible flow, since the listener is registered in checkForAppUpdate
     * right before requesting it. CANCELED and FAILED are only logged, and a fresh launch checks
     * again.
     */
    @Override
    public void onStateUpdate(InstallState state) {
        // This method is called when the app update status has changed/updated and we are notified
        // by the AppUpdateManager library.
        Debug.v("Install status: %s; Install error code: %s", state.installStatus(), state.installErrorCode());
        // Check the current state of the install status and verify it's not an error that was returned.
        switch (state.installStatus()) {
            case InstallStatus.DOWNLOADING:
                // Wait for now...
                break;
            case InstallStatus.CANCELED:
                // User cancelled app update. Will be picked up again at next launch.
                Debug.v("User cancelled app update.");
                break;
            case InstallStatus.DOWNLOADED:
                requestInstallUpdate();
                break;
            case InstallStatus.FAILED:
                Debug.v("App update failed. Error code: %s", state.installErrorCode());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Debug.v();
        // If the current fragment which is picked in the back stack is a tabbed fragment, then
        // we first try and allow the Activity to navigate inner fragment instances instead.
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof TabbedFragment) {
            TabbedFragment tabbedFragment = (TabbedFragment) fragment;
            // A tabbed fragment that can still move back inside itself consumes the press. The tab
            // switch below only happens once navigateBack returns false.
            boolean canGoBack = tabbedFragment.navigateBack();
            Debug.v("canGoBack: %b", canGoBack);
            if (canGoBack) {
                return;
            }
        }
        // Whenever the user decides to navigate back from the screen, we
        // go back to the first index and select the front.
        boolean firstItemSelected = selectTabIndex(0, false);
        Debug.v("firstItemSelected: %b", firstItemSelected);
        // selectRegardless is false, so pressing back while tab 0 is already shown selects nothing and
        // the activity goes back normally. From any other tab, back returns to tab 0 first. With
        // no tab at index 0, the activity also goes back normally.
        if (!firstItemSelected)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v("savedInstanceState: %s", savedInstanceState);
        // Initialize our navigation menu and add click listeners.
        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setOnItemSelectedListener(this);
        // Grab quick reference to the trial banner and all it's inner views.
        mTrialBannerContainer = findViewById(R.id.trial_banner);
        mTrialBannerContainer.setOnClickListener(view -> {
            FragmentFactory.showUpgradeScreen(mContext, getString(R.string.property_upgrade_screen_source_home_trial_banner), null);
            sendTrialBannerAnalytics();
        });
        mTrialDetails = findViewById(R.id.details);
        mTrialMemberCta = findViewById(R.id.member_cta);
        // Grab quick reference to the container for fragments.
        mContainer = findViewById(R.id.container);
        // Grab a reference to our view model data.
        mBottomNavigationViewModel = new ViewModelProvider(this).get(BottomNavigationViewModel.class);
        // Load the main bottom navigation data for the activity from the view model below
        // which is now backed by our LiveData objects within the ViewModel class.
        mBottomNavigationViewModel.getData().observe(this, navigationItemsAssets -> {
            Debug.v();
            // The map is replaced, not merged, on every emission, and the menu is rebuilt from it.
            // Menu ids missing from the new map are ignored by the item listener and the icon
            // loops.
            mBottomNavigationItemsAssets = navigationItemsAssets;
            updateBottomNavigation();
        });
        // Create a content observer which we will use to listen for specific changes we might
        // be interested in, such as a purchase receipt change in the DB for example. Then we
        // register it with the content resolver to watch those URIs.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Debug.v("Data updated (selfChange: %b, uri: %s)", selfChange, uri);
                // The Handler was created on the main thread in onCreate, so onChange, and thus
                // updateUserContent, runs there and may update views. Both registered URIs share
                // this observer. Each notification triggers a full status, banner and navigation
                // reload.
                updateUserContent();
            }
        };
        // Register the observer to watch receipt changes, so whenever we have new orders and
        // info loaded we can check the data instantly and see if the user should be upgraded.
        mContext.getContentResolver().registerContentObserver(DatabaseContract.PurchaseReceipts.CONTENT_URI, false, mContentObserver);
        // Register the observer to watch for *any* changes into the User table. We eventually
        // should improve this to be more dynamic and watch for specific columns, such as
        // "subscription status" info on the user that we are interested.
        mContext.getContentResolver().registerContentObserver(DatabaseContract.User.CONTENT_URI, true, mContentObserver);
        // Synchronize the current upgrade status for the trial banner.
        updateUpgradeStatus();
        // Reload the bottom navigation items below which will be our home widget items.
        reloadNavigation();
        // If we are not attempting to restore the member state, the do some extra init work first.
        if (savedInstanceState == null) {
            // Before loading the home widget navigation, check if we need to try and load a destination
            // directly, such as a groups dashboard, a specific purchase order screen, or anything else
            // we may have linked to from push notifications or any other means of linking to different
            // screens in the app (ex. App Deeplinks).
            checkForDeeplinks();
            // Check if any update to the app is available.
            checkForAppUpdate(false);
            // Check if we have a common share app message to show on the home screen.
            checkShareAppMessage();
            // Make sure the bottom navigation can display and is fully initialized.
            updateBottomNavigation();
            // Check the loader results for any extra data we can use here, such as flags telling
            // us to show the upgrade or onboarding upgrade screen.
            checkLoaderResults();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.v();
        // Ensure to unregister any observers which we no longer want to trigger actions.
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        // Remove the listener for our PlayStore API which listens for the flexible upgrade
        // installation progress to the user device.
        if (mAppUpdateManager != null) {
            // mAppUpdateManager stays null when the activity was recreated from saved state,
            // because checkForAppUpdate only runs on a fresh create.
            mAppUpdateManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Debug.v();
        // Attempt to reload any items which may have changed since we last left but were no
        // longer listening for changes.
        updateUpgradeStatus();
        // Reads mUpgradeStatus, so it has to follow updateUpgradeStatus. It also starts a new
        // countdown timer on each resume.
        checkTrialBannerStatus();
        TourHelper.checkForTour(mContext, "topic_bookmarks",
                mContext.getString(R.string.tour_topic_bookmarks_2_title),
                mContext.getString(R.string.tour_topic_bookmarks_2_text),
                null,
                "bookmarks",
                false,
                2);
        // Once we have given sort of time to upgrade user content, then lets sync our analytics
        // data.
        Analytics.getInstance().syncAnalyticsData();
        // Refresh the messages for this user.
        reloadMessages();
        // Prompt the user to turn on notifications if they are eligible.
        checkNotificationsEnabled();
        // Also relies on the fresh mUpgradeStatus loaded at the top of onResume.
        checkShareFreeTrialABTest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Debug.v();
        // Pairs with the timer that checkTrialBannerStatus starts on every onResume. Without the
        // cancel it would keep ticking and writing to mTrialDetails while the screen is paused.
        if (mTrialCountDownTimer != null) {
            mTrialCountDownTimer.cancel();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        Debug.v();
        showHomeAsUp(false);
        Analytics.getInstance().tagScreen(getString(R.string.screen_tag_home_dashboards));
    }

    @Override
    public int getContentView() {
        return R.layout.activity_home_widget;
    }

    @Override
    boolean displayToolbarTitle() {
        return false;
    }

    /**
     * Shows the share free trial dialog to paid users when the A/B test is enabled. The first
     * prompt is shown right away, the second one at least 3 days after the first. The times of
     * both prompts are stored per user in the shared preferences.
     */
    private void checkShareFreeTrialABTest() {
        Debug.v();
        // All conditions must hold: a loaded status, the A/B flag on, and a status of
        // NO_UPGRADE_AVAILABLE.
        if (mUpgradeStatus != null && ApptimizeHelper.enableShareFreeTrial(mContext) &&
                //check that no upgrade is available for the user and the app is upgradeable
                (UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(mUpgradeStatus.status) && !UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(mUpgradeStatus.status))) {
            //check the highest active non trial purchase order
            Debug.v("user is paid check when it was purchased");
            PurchaseOrderAsset highestNonTrialActivePurchaseOrder = mUpgradeStatus.highestNonTrialActivePurchaseOrder;
            // Without an active paid order that has a receipt, nothing is shown or recorded.
            if (highestNonTrialActivePurchaseOrder != null && highestNonTrialActivePurchaseOrder.getPurchaseReceipt() != null) {
                //the purchase order of this app exists
                long timePurchased = mUpgradeStatus.highestNonTrialActivePurchaseOrder.getPurchaseReceipt().getPurchasedAt();
                long timeNow = System.currentTimeMillis();
                Debug.v("timePurchased: %s, timeNow: %s", timePurchased, timeNow);
                String userId = String.valueOf(UserHelper.getActiveUser(mContext));
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The keys embed the active user id, so each user on the device gets their own
                // pair of prompt times. A value of 0 means that prompt was never shown.
                long firstShareValueSet = defaultSharedPreferences.getLong(String.format("share_free_trial_reminder_user_%1$s_1", userId), 0);
                //if first time show the prompt
                if (firstShareValueSet == 0) {
                    //show the dialog
                    ShareFreeTrialDialog.display(mFragmentManager);
                    // The time is saved only after the dialog is shown. apply() writes in the
                    // background while the in-memory value updates at once.
                    defaultSharedPreferences.edit().putLong(String.format("share_free_trial_reminder_user_%1$s_1", userId), timeNow).apply();
                    Analytics.getInstance().trackEvent(R.string.event_viewed_ab_share_popup_1_from_home_screen);
                } else {
                    //if the second prompt was not shown yet, check that 3 days have passed since the first one
                    long secondShareValueSet = defaultSharedPreferences.getLong(String.format("share_free_trial_reminder_user_%1$s_2", userId), 0);
                    if (secondShareValueSet == 0) {
                        // The second prompt needs strictly more than 3 days since the first: a
                        // first prompt at time T allows it only after T + 259,200,000 ms. Once
                        // both keys are set, nothing more is shown.
                        if (firstShareValueSet + TimeUnit.DAYS.toMillis(3) < timeNow) {
                            //3 days have passed, show dialog and record the time
                            ShareFreeTrialDialog.display(mFragmentManager);
                            defaultSharedPreferences.edit().putLong(String.format("share_free_trial_reminder_user_%1$s_2", userId), timeNow).apply();
                            Analytics.getInstance().trackEvent(R.string.event_viewed_ab_share_popup_2_from_home_screen);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the messages for this user, updates the new messages flag and checks for any
     * important messages.
     */
    private void reloadMessages() {
        Debug.v();
        final boolean forcedSync = false;
        MessageHelper.loadMessages(mContext, forcedSync, (messages, hasNewMessages, daysNewMessages) -> {
            Debug.v();
            // Messages count as new only when they are under 7 days old. For example, 6 days sets
            // the flag and 7 clears it.
            bHasNewMessages = hasNewMessages && daysNewMessages < MAX_DAYS_NEW_MESSAGES;
            Debug.v("bHasNewMessages: %b", bHasNewMessages);
            // Check for any important messages we may need to display as a modal and/or handle.
            MessageHelper.checkImportantMessages(mContext, messages);
        });
    }

    /**
     * Reloads the bottom navigation items currently displayed on screen.
     */
    private void reloadNavigation() {
        Debug.v();
        mBottomNavigationViewModel.loadData(mContext);
    }

    /**
     * Called whenever contents of the DB have been updated, such as a new purchase receipt or
     * information for the user has been updated.
     */
    private void updateUserContent() {
        Debug.v();
        // Order matters, because the banner check reads the status loaded first. reloadNavigation
        // only starts the load; the menu is rebuilt when the view model's LiveData emits.
        updateUpgradeStatus();
        checkTrialBannerStatus();
        reloadNavigation();
    }

    private void updateUpgradeStatus() {
        Debug.v();
        // Set here in onCreate before any reader. checkTrialBannerStatus and
        // sendTrialBannerAnalytics dereference mUpgradeStatus without a null check.
        mUpgradeStatus = UserHelper.getUpgradeStatus(mContext);
        Debug.v("upgradeStatus: %s", mUpgradeStatus.status);
    }

    private void updateBottomNavigation() {
        Debug.v();
        Menu navigationMenu = mBottomNavigationView.getMenu();
        // The menu is cleared and rebuilt from scratch on every call, so the state lives in
        // mBottomNavigationItemsAssets and not in the menu.
        navigationMenu.clear();
        int menuSize = mBottomNavigationItemsAssets.size();
        int maxMenuSize = mBottomNavigationView.getMaxItemCount();
        Debug.v("menuSize: %d, maxMenuSize: %d", menuSize, maxMenuSize);
        // Make sure we can only display menu items for the allowed size.
        if (menuSize > 1) {
            mBottomNavigationView.setVisibility(View.VISIBLE);
        } else {
            // Hide the menu if there are less than 2 menu items to display.
            mBottomNavigationView.setVisibility(View.GONE);
        }
        // A single item is still added and selected although the bar is hidden, so its fragment
        // still fills the container. With no items, nothing is selected.
        if (menuSize > 0 && maxMenuSize > 0) {
            // Keep track of any preferred dashboard indexes which we might need to
            // pre-select from the possible list of dashboards/groups.
            int preferredIndex = 0;
            // Create the menu that will include all navigation items for the current user.
            int menuIndex = 0;
            for (Map.Entry<Integer, NavigationItemAsset> entry : mBottomNavigationItemsAssets.entrySet()) {
                // maxMenuSize counts down the free slots from getMaxItemCount, so entries past the
                // bar's limit are skipped rather than added.
                if (maxMenuSize <= 0) {
                    break; // we have reached the maximum and cannot add any further menu items
                }
                maxMenuSize--;
                final int key = entry.getKey();
                final NavigationItemAsset value = entry.getValue();
                // Check if the feed item matches the specified dashboard resource id. If it does,
                // it will be the default tab to select even if it might be further down in
                // the list of dashboards.
                if (Utils.isPreferredDashboard(value, mPreferredDashboardId)) {
                    Debug.v("isPreferredDashboard index: %d", menuIndex);
                    // When several assets match the preferred dashboard, the last one wins. With
                    // no match, index 0 (the first tab) is used.
                    preferredIndex = menuIndex;
                }
                // Back-up the dashboard group index into the asset extra data values, this way
                // we can find the tab for a dashboard index later on.
                value.getExtraBundle().putInt(KEY_DASHBOARD_INDEX, menuIndex);
                // Add the next menu item in the list of visible menu items.
                final MenuItem menuItem = navigationMenu.add(Menu.NONE, key, menuIndex, value.getName());
                // Setup the non-selected menu item's content and styling.
                setupBottomNavigationMenuItem(mContext, menuItem, value, false);
                // menuIndex counts only the items actually added, so it equals both the menu order
                // and the KEY_DASHBOARD_INDEX stored on each asset. With a cap of 5 and 7 assets,
                // the first five get indexes 0 to 4. The last two get neither a menu item nor an
                // index in this pass.
                menuIndex++;
            }
            // Select the correct dashboard group in the menu now that all menu items have been
            // setup. It is the preferred dashboard if there is one, otherwise the first tab.
            selectTabIndex(preferredIndex, true);
            // Now always make sure to tag the navigation items once every item has been created.
            createMenuTags();
        }
    }

    private void showUpgradeScreen() {
        Debug.v();
        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if (user != null) {
            BaseAsset purchaseOrderAsset = SubscriptionHelper.getPreferredPurchaseOrderAsset(mContext, user);
            if (purchaseOrderAsset != null) {
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("purchase_order");
                navigationItemAsset.setResourceId(purchaseOrderAsset.getId());
                navigationItemAsset.getExtraBundle().putString(getString(R.string.property_source_type), getString(R.string.property_upgrade_screen_source_app_launch));
                FragmentFactory.setFragment(this, navigationItemAsset);
            } else {
                FragmentFactory.showUpgradeScreen(mContext);
            }
            // Marked as viewed whichever screen opens, but only when the user could be loaded.
            UserHelper.setViewedUpgradeScreenPopup(mContext);
        }
    }

    private void showOnboardingUpgradeScreen() {
        Debug.v();
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("purchase_order");
        navigationItemAsset.getExtraBundle().putBoolean("key_extra_preferred_po_onboarding", true);
        navigationItemAsset.getExtraBundle().putString(getString(R.string.property_source_type), getString(R.string.property_upgrade_screen_source_app_launch));
        FragmentFactory.setFragment(this, navigationItemAsset);
    }

    /**
     * Checks the results from a loader query to see if theres any data we might need to use
     * specifically here like showing an upgrade care for example.
     */
    private void checkLoaderResults() {
        Debug.v();
        Bundle activityExtras = getIntent().getBundleExtra("key_intent_extra");
        if (activityExtras != null) {
            // The splash results come as a Parcelable inside the "key_intent_extra" bundle. If the
            // bundle or the results are missing, nothing is shown.
            SplashResults splashResults = activityExtras.getParcelable("args_splash_results");
            // Verify we have valid splash results info before using it.
            Debug.v("splashResults: %s", splashResults);
            if (splashResults != null) {
                // The onboarding upgrade takes precedence, so at most one upgrade screen opens.
                if (splashResults.showOnboardingUpgrade) {
                    showOnboardingUpgradeScreen();
                } else if (splashResults.showUpgrade) {
                    showUpgradeScreen();
                }
            }
        }
    }

    private void checkTrialBannerStatus() {
        Debug.v();
        if (mTrialCountDownTimer != null) {
            mTrialCountDownTimer.cancel();
        }
        if (UpgradeStatus.Status.TRIAL_ACTIVE.equals(mUpgradeStatus.status)) {
            Debug.v("Trial Active");
            // The timer length is the milliseconds left until the trial receipt expires. For
            // example, expiring 36 hours from now gives 129,600,000 ms.
            mTrialCountDownTimer = new TrialCountDownTimer(mUpgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt() - System.currentTimeMillis()) {
                @Override
                public void updateTimerView(@NonNull TimeHolder timeHolder) {
                    Debug.v("Trial Time Remaining: %s", timeHolder.toString());
                    if (timeHolder.hours >= 24) {
                        // Whole days are rounded up by adding one: 50 hours gives 2 + 1 = 3 days,
                        // and exactly 24 hours gives 2 days. Below 24 hours, the hours, minutes
                        // and seconds are shown instead.
                        long days = (timeHolder.hours / 24) + 1;
                        mTrialDetails.setText(getString(R.string.x_remain_of_full_free_access, getString(R.string.x_days, days)));
                    } else {
                        mTrialDetails.setText(getString(R.string.x_remain_of_full_free_access, getString(R.string.x_hr_y_min_z_sec, timeHolder.hours, timeHolder.minutes, timeHolder.seconds)));
                    }
                }

                @Override
                public void onFinish() {
                    Debug.v("Trial Time's Up");
                    // When the countdown ends, the status is reloaded, so the banner switches to
                    // the expired or hidden state without waiting for a resume.
                    updateUserContent();
                }
            }.start();
            mTrialMemberCta.setTextColor(ContextCompat.getColor(mContext, R.color.accent_three));
            mTrialBannerContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.nav_item_5));
            mTrialBannerContainer.setVisibility(View.VISIBLE);
        } else if (UpgradeStatus.Status.TRIAL_EXPIRED.equals(mUpgradeStatus.status) ||
                (UpgradeStatus.Status.UPGRADE_AVAILABLE.equals(mUpgradeStatus.status) && mUpgradeStatus.latestTrialExpiredPurchaseOrder != null)) {
            Debug.v("Trial Expired and user can upgrade");
            // The expired banner shows only when this product variable is set. It defaults to
            // false, which keeps the banner hidden.
            boolean showTrialExpiredBanner = AssetHelper.loadProductVar(mContext, getString(R.string.show_expired_trial_banner), false);
            Debug.v("showExpiredTrialBanner: %b", showTrialExpiredBanner);
            if (showTrialExpiredBanner) {
                mTrialDetails.setText(getString(R.string.your_full_access_has_expired));
                mTrialMemberCta.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                mTrialBannerContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accent_two));
                mTrialBannerContainer.setVisibility(View.VISIBLE);
            } else {
                mTrialBannerContainer.setVisibility(View.GONE);
            }
        } else {
            Debug.v("Trial Not Available");
            mTrialBannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Checks for dynamic dashboard deeplinks, such as a linked resource ID and routes the user
     * to the fragment selected instead of going directly to the home screen at first launch.
     */
    private void checkForDeeplinks() {
        Debug.v("Deeplink: %s", mNavigationItemAsset);
        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "dashboard":
                // Remember the linked dashboard so its tab gets preselected.
                Debug.v("Dashboard");
                // The id is stored before the bottom menu is built, so updateBottomNavigation can
                // preselect the matching tab. The case then falls through to default so the
                // deeplink is still started. Keep default directly under this case, since the
                // cases below must not start it.
                mPreferredDashboardId = mNavigationItemAsset.getResourceId();

                // Intentional fall through.
            default:
                FragmentFactory.startDeeplinkNavigationItem(this, mNavigationItemAsset);
                break;
            // These destinations are the home screen itself, so no navigation is started.
            case "login":
            case "home":
            case "home_reference":
            case "internal_landing":
                // Default destination, do nothing for now.
                Debug.v("Already on home screen.");
                break;
        }
    }

    /**
     * Checks if an update is available for the app and requests it depending on its priority.
     *
     * @param requireNewUpdate If true, a critical update is shown to the user as a required update.
     *                         If false, a critical update is handled like any other update.
     */
    private void checkForAppUpdate(boolean requireNewUpdate) {
        Debug.v("Checking for app update.");
        // Used to get the current update status of our app and automatically check if a new update
        // is available. Then we can use this info to notify the user an update must be accepted.
        if (mAppUpdateManager != null) {
            // A check made again replaces the manager, so the listener leaves the one before.
            mAppUpdateManager.unregisterListener(this);
        }
        mAppUpdateManager = AppUpdateManagerFactory.create(mContext);
        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            Debug.v("Update availability: %s; Update version code: %s",
                    appUpdateInfo.updateAvailability(), appUpdateInfo.availableVersionCode());
            switch (appUpdateInfo.updateAvailability()) {
                case UpdateAvailability.UNKNOWN:
                case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                    Debug.v("No app updates");
                    break;
                case UpdateAvailability.UPDATE_AVAILABLE:
                    Debug.v("Update available. Priority: %s", appUpdateInfo.updatePriority());
                    // requireNewUpdate is true only on the check repeated after the user cancelled
                    // the update flow. A critical update therefore first gets the normal immediate
                    // flow, and only after a cancel the blocking dialog.
                    if (requireNewUpdate && isCriticalUpdate(appUpdateInfo)) {
                        // Notify the user that an update is required. The user can either update
                        // now or close the app.
                        notifyUpdateRequired(appUpdateInfo);
                    } else if (isHighPriorityUpdate(appUpdateInfo)) {
                        // Immediate app update flow required. Download and install update now.
                        requestAppUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    } else if (notifyOfStaleUpdate(appUpdateInfo)) {
                        // The install listener is registered only for the flexible flow, and
                        // before starting it, so onStateUpdate receives the DOWNLOADED state.
                        // Immediate updates do not use it.
                        mAppUpdateManager.registerListener(this);
                        // Flexible update flow. Download in the background now.
                        requestAppUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE);
                    }
                    break;
                case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                    Debug.v("Update in progress. Continuing...");
                    // A high-priority update already in progress resumes in the immediate flow.
                    // Otherwise a finished flexible download only needs the restart prompt.
                    if (isHighPriorityUpdate(appUpdateInfo)) {
                        // Resume the immediate app update flow.
                        requestAppUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        requestInstallUpdate();
                    }
                    break;
            }
        });
    }

    /**
     * Returns whether the update is stale enough (unknown or more than 3 days) to request a
     * flexible update.
     */
    private boolean notifyOfStaleUpdate(AppUpdateInfo appUpdateInfo) {
        Integer stalenessDays = appUpdateInfo.clientVersionStalenessDays();
        // A null staleness counts as stale. For example, 4 days or null requests a flexible update
        // and 3 days does not. The flexible type must also be allowed.
        return (stalenessDays == null || stalenessDays > 3)
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
    }

    /**
     * Shows a dialog telling the user that an update is required. The user can update now or
     * close the app.
     */
    private void notifyUpdateRequired(AppUpdateInfo appUpdateInfo) {
        // The dialog cannot be cancelled, so the user must pick a button. "Later" calls
        // finishAffinity, which closes this activity and those below it in the task.
        new CustomDialogFragment.Builder(mContext)
                .setTitle(R.string.update_required)
                .setSubTitle(R.string.critical_update_required)
                .setPositiveButton(R.string.update_now, (dialog, which) -> requestAppUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE))
                .setNegativeButton(R.string.later, (dialog, which) -> finishAffinity())
                .setCancelable(false)
                .create()
                .show();
    }

    private void processAppUpdateLauncherResult(ActivityResult result) {
        Debug.v(result);
        if (mContext != null && result != null) {
            Debug.v("App Update Activity Response: %s", result.getResultCode());
            switch (result.getResultCode()) {
                case RESULT_OK:
                    Debug.v("User accepted app update");
                    break;
                case RESULT_CANCELED:
                    // Cancelling triggers a second check with requireNewUpdate set. For a priority
                    // 5 update this shows the blocking dialog; otherwise the usual rules run
                    // again.
                    Debug.v("User rejected app update");
                    // Check again, this time a critical update is shown as a required update.
                    checkForAppUpdate(true);
                    break;
            }
        }
    }

    /**
     * Send analytics data regarding which main destination and dynamic sub-group instance the
     * user selected from the menu. Useful when the main menu is a dynamic list that can change.
     *
     * @param navigationItemAsset The navigation asset used in the main menu along with possible
     *                            dynamic group info depending on the selected item.
     */
    private void sendAnalytics(@NonNull NavigationItemAsset navigationItemAsset) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(mContext.getString(R.string.property_nav_item_id), String.valueOf(navigationItemAsset.getId()));
        attributes.put(mContext.getString(R.string.property_nav_item_name), navigationItemAsset.getName());
        attributes.put(mContext.getString(R.string.property_nav_group_id), String.valueOf(navigationItemAsset.getNavigationGroupId()));
        // Bundle.getString returns null when the group name was never set, and the HashMap keeps
        // that null value.
        attributes.put(mContext.getString(R.string.property_nav_group_name), navigationItemAsset.getExtraBundle().getString("key_navigation_group_name"));
        Analytics.getInstance().trackEvent(R.string.event_selected_nav_item, attributes);
    }

    /**
     * Sends analytics data regarding which tab and info was current when it got clicked.
     */
    private void sendTrialBannerAnalytics() {
        HashMap<String, String> attributes = new HashMap<>();
        // Grab the destination/tag for the currently selected tab if we have any.
        String trialBannerDestination = null;
        String trialBannerDestinationValue = null;
        int selectedItemId = mBottomNavigationView.getSelectedItemId();
        // An id of 0 means nothing is selected. Unknown ids leave both values null, and the null
        // values are still put in the map.
        if (selectedItemId != 0) {
            NavigationItemAsset navigationItemAsset = mBottomNavigationItemsAssets.get(selectedItemId);
            if (navigationItemAsset != null) {
                trialBannerDestination = navigationItemAsset.getNavigationDestination();
                if (navigationItemAsset.getResourceId() != 0) {
                    trialBannerDestinationValue = String.valueOf(navigationItemAsset.getResourceId());
                }
            }
        }
        // Include the destination tag from the selected menu item info if it exists.
        attributes.put(getString(R.string.property_destination), trialBannerDestination);
        attributes.put(getString(R.string.property_resource_id), trialBannerDestinationValue);
        // Next, include the trial time left to use in order to see how much the user has
        // left when clicking on the trial bnaner. We default to zero without an active trial.
        long trialTimeLeft = 0;
        // Stays 0 with no active trial; otherwise it is the milliseconds until the trial receipt
        // expires.
        if (mUpgradeStatus.highestTrialActivePurchaseOrder != null) {
            trialTimeLeft = mUpgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt()
                    - System.currentTimeMillis();
        }
        attributes.put(getString(R.string.property_time_left_in_trial), String.valueOf(trialTimeLeft));
        // All done with the attributes we can include into it for more properties, so now we
        // can fully track the event and include any of these key-value properties into it too.
        Analytics.getInstance().trackEvent(R.string.event_selected_trial_banner, attributes);
    }

    /**
     * Displays a dialog and asks the user if they want to turn on a notification setting.
     * This is used for the dashboard page.
     */
    private void checkNotificationsEnabled() {
        Debug.v();
        // Only ask the user when the general notification channel is not enabled.
        if (!NotificationHelper.isGeneralChannelEnabled(mContext)) {
            // Verify that the user is still eligible for the dashboard modal and that the
            // "cool-down" period since the last modal has finished.
            if (NotificationHelper.isEligibleForDashboardNotificationModal(mContext) &&
                    NotificationHelper.isNotificationModalCoolDownFinished(mContext)) {
                // Before we can display the modal, we need to create all the necessary property
                // values which will be used for displaying any events from the modal.
                HashMap<String, String> extras = new HashMap<>();
                extras.put(getString(R.string.property_source_type), getString(R.string.value_dashboard));
                // Once we've created all our required extra properties, then display our custom modal
                // dialog with the correct text and content so users know why they should be allowing
                // messages from us.
                CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);
                // Not cancelable, so the modal closes only through its close icon or buttons, each
                // of which is tracked.
                builder.setCancelable(false);
                builder.setProductVarTypeId(R.string.modal_config_push_notification_dashboard);
                builder.setIcon(R.drawable.ic_calendar_clock);
                builder.setIconHeight(R.dimen.modal_icon_size);
                builder.setCloseIcon(true);
                builder.setTitle(R.string.news_you_can_use);
                builder.setSubTitle(R.string.turn_on_notifications);
                builder.setOnDialogCreatedListener(dialogFragment -> {
                    extras.put(getString(R.string.property_title_text), dialogFragment.getTitle());
                    // Track that the pre-message modal was displayed to the user.
                    Analytics.getInstance().trackEvent(R.string.event_viewed_premessage_modal, extras);
                });
                // Saying yes also resets the cool-down, on top of requesting the general channel.
                builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // Request to enable notifications for the general channel.
                    NotificationHelper.startNotificationsRequest(this, "hlt_notification_channel_general");
                    // Whenever the user says "Yes", reset the cool-down for the modal.
                    NotificationHelper.resetNotificationModalCoolDown(mContext);
                    // Track that the user clicked on "Yes" when asked to enable notifications.
                    Analytics.getInstance().trackEvent(R.string.event_selected_yes_on_premessage_modal, extras);
                });
                builder.setNeutralButton(R.string.not_right_now, (dialog, which) -> {
                    // Track that the user dismissed the modal.
                    Analytics.getInstance().trackEvent(R.string.event_dismissed_premessage_modal, extras);
                });
                // Right after showing, the modal is marked ineligible and the cool-down restarts.
                // It will not show on later resumes until eligibility is set back to true.
                builder.create().show();
                // Disable further notifications from triggering the dashboard modal until we manually
                // change the property setting to allow notifying the user again.
                NotificationHelper.setEligibleForDashboardNotificationModal(mContext, false);
                // Update the cool-down state for the next time to show our notification modal.
                NotificationHelper.updateNotificationModalCoolDownState(mContext);
            }
        }
    }

    /**
     * Checks to see if we can notify the user to share the app using our common message.
     */
    private void checkShareAppMessage() {
        ShareHelper.checkHomeShareMessage(this);
    }

    /**
     * Determines whether or not an app update can be requested with a high priority and requires
     * us to immediately download an update.
     *
     * @param appUpdateInfo The current app update info.
     * @return Boolean flag determining if the update priority is higher than 3 and an immediate
     * update is allowed.
     */
    private boolean isHighPriorityUpdate(AppUpdateInfo appUpdateInfo) {
        // Priorities 4 and 5 qualify, as long as immediate updates are allowed.
        return appUpdateInfo.updatePriority() > 3 &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
    }

    /**
     * Determines whether or not an app update has a critical priority, which requires the user
     * to update the app.
     *
     * @param appUpdateInfo The current app update info.
     * @return Boolean flag determining if the update priority is 5 and an immediate update
     * is allowed.
     */
    private boolean isCriticalUpdate(AppUpdateInfo appUpdateInfo) {
        // Only priority 5 counts, and it also satisfies isHighPriorityUpdate.
        return appUpdateInfo.updatePriority() == 5 &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
    }

    /**
     * Requests an available update from the user if needed. Depending on the type of update
     * needed, this method might trigger "silent" downloads to the user's device, or some in-app
     * notifications which must be accepted in order to continue updating.
     *
     * @param appUpdateInfo The current app update info which is used to verify which update types
     *                      are allowed in order to request for an update flow.
     * @param updateType    The type of update to use to force an update from the user's device. Once
     *                      the users accepts the update, the common types of update flow which can
     *                      get executed are: 1) Update is downloaded in the background (Flexible),
     *                      2) the download has finished, then prompt to restart app for install.
     */
    private void requestAppUpdate(@NonNull AppUpdateInfo appUpdateInfo, @AppUpdateType int updateType) {
        Debug.v("Requesting app update type code: %s", updateType);
        // Any exception from starting the flow is only printed, so the caller continues as if no
        // update had been requested.
        try {
            mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, mAppUpdateLauncher,
                    AppUpdateOptions.newBuilder(updateType).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to restart the app so a downloaded update gets installed.
     */
    private void requestInstallUpdate() {
        Debug.v("Request install update");
        // mAppUpdateManager may still be null on a recreated activity. The snackbar uses
        // LENGTH_INDEFINITE so it stays until the user acts, and Yes calls completeUpdate to
        // restart and install the downloaded update.
        if (mContext != null && mAppUpdateManager != null) {
            Snackbar snackbar = Snackbar.make(mCoordinatorLayout, mContext.getString(
                    R.string.an_update_has_just_been_downloaded_restart_now), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(mContext.getString(R.string.yes), view -> mAppUpdateManager.completeUpdate());
            snackbar.show();
        }
    }

    /**
     * Selects the tab fragment using its tab index position from the bottom menu items.
     *
     * @param selectIndex  The index to specifically choose from the list of tabs.
     * @param selectRegardless If true, selects the tab at the indexed value regardless of which tab
     *                     index is currently selected. If false, performs no action if the tab
     *                     index value is currently the tab index selected.
     * @return Boolean flag on whether or not a tab got selected.
     */
    private boolean selectTabIndex(int selectIndex, boolean selectRegardless) {
        Debug.v("selectIndex: %b", selectIndex);
        boolean itemSelected = false;
        int selectedItemId = mBottomNavigationView.getSelectedItemId();
        Debug.v("selectedItemId: %d", selectedItemId);
        if (mBottomNavigationItemsAssets.size() > 0) {
            for (Map.Entry<Integer, NavigationItemAsset> entry : mBottomNavigationItemsAssets.entrySet()) {
                final int key = entry.getKey();
                final NavigationItemAsset navigationItemAsset = entry.getValue();
                // Assets that updateBottomNavigation never indexed read as -1 here, so they can
                // never match a requested tab index.
                final int dashboardIndex = navigationItemAsset.getExtraBundle().getInt(KEY_DASHBOARD_INDEX, -1);
                if (dashboardIndex == selectIndex) {
                    if (selectedItemId != key || selectRegardless) {
                        // This call runs onNavigationItemSelected right away, which hands
                        // mPreferredDashboardId to TabbedInnerFragment. The reset to 0 below must
                        // stay after it, or the preferred dashboard is lost before the inner tabs
                        // are built.
                        mBottomNavigationView.setSelectedItemId(key);
                        // Clear the preferred dashboard resource ID since we have
                        // consumed it once selecting the correct index.
                        mPreferredDashboardId = 0;
                        // Notify that a menu item was selected, so we can grab the index item.
                        itemSelected = true;
                    }
                    // Stops at the first asset with the requested index even when nothing was
                    // selected. itemSelected stays false if that tab was already current and
                    // selectRegardless is false.
                    break;
                }
            }
        }
        Debug.v("itemSelected: %b", itemSelected);
        return itemSelected;
    }

    /**
     * Tags each menu item view with its navigation destination.
     */
    private void createMenuTags() {
        Debug.v();
        // The bar's first child is its menu view, and child i is taken as the view for menu item
        // i, since both follow the order the items were added. Tagging is skipped when that child
        // is not a BottomNavigationMenuView.
        View menuView = mBottomNavigationView.getChildAt(0);
        if (menuView instanceof BottomNavigationMenuView) {
            Menu menu = mBottomNavigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                NavigationItemAsset asset = mBottomNavigationItemsAssets.get(item.getItemId());
                if (asset != null) {
                    View iconView = ((BottomNavigationMenuView) menuView).getChildAt(i);
                    if (iconView != null)
                        iconView.setTag(asset.getNavigationDestination());
                }
            }
        }
    }

    /**
     * Sets the content and state of all properties for a menu item to use.
     *
     * @param context   The context used to call getting resource values.
     * @param menuItem  The menu item to have its content displayed as needed.
     * @param asset     The dynamic navigation asset used to display its content.
     * @param isSelected Whether or not the menu item needs to be selected.
     */
    private void setupBottomNavigationMenuItem(@NonNull Context context, @NonNull MenuItem menuItem, @NonNull NavigationItemAsset asset,
                                               boolean isSelected) {
        Debug.v("menuItem: %s, selected: %b", menuItem, isSelected);
        // If the menu item is selected, then first reset the icons of all menu items to their
        // de-selected state.
        if (isSelected) {
            final Menu items = mBottomNavigationView.getMenu();
            final int size = items.size();
            for (int i = 0; i < size; i++) {
                MenuItem childMenuItem = items.getItem(i);
                NavigationItemAsset childAsset = mBottomNavigationItemsAssets.get(childMenuItem.getItemId());
                if (childAsset != null) {
                    setMenuIcon(context, childMenuItem, childAsset, false);
                }
            }
        }
        // Set the menu item's icon based on its selected or de-selected state.
        setMenuIcon(context, menuItem, asset, isSelected);
    }

    /**
     * Sets the correct menu icon resource on the menu item based on its state.
     *
     * @param context   The context used to call getting resource values.
     * @param menuItem  The menu item to have its icon set correctly.
     * @param asset     The navigation asset used to verify the navigation destination for the menu item.
     * @param isSelected Whether or not the menu item needs to be selected.
     */
    private void setMenuIcon(@NonNull Context context, @NonNull MenuItem menuItem,
                             @NonNull NavigationItemAsset asset, boolean isSelected) {
        // Get the icon resource based on the current state of the menu item.
        int menuIconResourceId = getMenuIconResourceId(context, asset, isSelected);
        // A missing active icon falls back to the inactive one.
        if (menuIconResourceId == 0) {
            menuIconResourceId = getMenuIconResourceId(context, asset, false);
        }
        menuItem.setIcon(menuIconResourceId);
    }

    /**
     * @param context    The context used to call getting resource values.
     * @param asset      The navigation asset used to verify the navigation destination for the menu item.
     * @param isSelected Whether or not the menu item needs to be selected.
     * @return Returns a drawable resource ID which can be used to set the menu item's icon image and/or
     * color tinting to display for its state.
     */
    private int getMenuIconResourceId(@NonNull Context context, @NonNull NavigationItemAsset asset, boolean isSelected) {
        // This allows the ability to set a specific tab icon based on whether or not it's selected.
        int menuIconResourceId = isSelected ? asset.getActiveNavigationIconId() : asset.getNavigationIconId();
        if (menuIconResourceId != 0) {
            // Asset icon ids name drawables by suffix, so id 12 looks up "nav_icon_12". An
            // unselected icon with no such drawable falls back to icon_btn_default. A selected one
            // returns 0, so setMenuIcon retries with the unselected icon. An asset icon id of 0 is
            // returned unchanged.
            menuIconResourceId = Utils.getResourceDrawableFromString(context, "nav_icon_" + menuIconResourceId);
            if (menuIconResourceId == 0 && !isSelected) {
                // Fall back to the default icon for de-selected items.
                menuIconResourceId = R.drawable.icon_btn_default;
            }
        }
        return menuIconResourceId;
    }
}
