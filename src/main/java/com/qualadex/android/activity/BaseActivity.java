/*
 * Gives subclasses a fixed startup order: the navigation item from the intent, then the subclass's
 * layout from getContentView, then the toolbar. After calling super.onCreate, subclasses can rely
 * on mContext, mFragmentManager and a non-null mNavigationItemAsset. The upgrade-screen receiver
 * exists only between onResume and onPause, so only the foreground activity reacts to the local
 * broadcast. The toolbar's up button is sent to the back-press dispatcher, so subclasses that
 * handle back see it too.
 */
package com.qualadex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualadex.android.App;
import com.qualadex.android.AppUpdateService;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of the app's activities: sets the content view, the toolbar, and reads the navigation item
 * the activity was started for from the "key_intent_extra" bundle. While resumed it opens the
 * upgrade screen when App's timed upgrade popup asks for it, and an activity opened by the app
 * update reminder reports the click.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The intent extra holding a bundle in which the navigation item is stored under
     * KEY_NAVIGATION_ITEM_ASSET.
     */
    public static final String KEY_INTENT_EXTRA = "key_intent_extra";
    public static final String KEY_NAVIGATION_ITEM_ASSET = "key_navigation_item_asset";

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected Context mContext;
    protected FragmentManager mFragmentManager;
    /**
     * Never null after onCreate: a missing bundle or item becomes an empty NavigationItemAsset.
     */
    protected NavigationItemAsset mNavigationItemAsset;
    /**
     * Null when the layout has no view with the coordinator layout id.
     */
    protected View mCoordinatorLayout;
    protected Toolbar mToolbar;

    private final BroadcastReceiver mUpgradeScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.v("intent: %s", intent);
            // Opened from whichever activity is resumed when the broadcast arrives, marked with
            // the timed-popup source.
            FragmentFactory.showUpgradeScreen(BaseActivity.this, getString(R.string.property_upgrade_screen_source_timed_popup), null);
        }
    };

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mContext = this;
        mFragmentManager = getSupportFragmentManager();

        Bundle extras = getIntent().getBundleExtra(KEY_INTENT_EXTRA);
        if (extras != null) {
            mNavigationItemAsset = extras.getParcelable(KEY_NAVIGATION_ITEM_ASSET);
        }
        if (mNavigationItemAsset == null) {
            mNavigationItemAsset = new NavigationItemAsset();
        }
        // The app update reminder opens the app's launch activity with its own action.
        if (savedInstanceState == null && AppUpdateService.PUSH_NOTIFICATION_APP_UPDATE_ACTION.equals(getIntent().getAction())) {
            AppUpdateService.notificationClicked(this, getIntent());
        }

        // Set after the extras are read and before setupToolbar, which looks up the toolbar in
        // this layout.
        setContentView(getContentView());
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);

        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpgradeScreenReceiver, new IntentFilter(App.BROADCAST_UPGRADE_SCREEN));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once paused, the activity no longer opens the upgrade screen, and the receiver is not
        // left registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpgradeScreenReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is treated as back, so any OnBackPressedCallback a subclass adds runs for both.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------------------------------------------
    // Toolbar
    // ------------------------------------------------------------------------------------------------------

    public abstract int getContentView();

    protected void setupToolbar() {
        // Layouts without a toolbar keep whatever action bar the theme provides and get no title
        // or up button from here.
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Set before the title; with title display off, setToolbarTitle still sets the
                // title but it is not shown.
                actionBar.setDisplayShowTitleEnabled(displayToolbarTitle());
            }
            showHomeAsUp(true);
            // Starts with the navigation item's name; subclasses may replace it later through
            // setToolbarTitle.
            setToolbarTitle(mNavigationItemAsset.getName());
        }
    }

    /**
     * Whether the toolbar shows the title; subclasses with their own header turn it off.
     */
    boolean displayToolbarTitle() {
        return true;
    }

    /**
     * Does nothing when there is no support action bar.
     */
    void showHomeAsUp(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    /**
     * Does nothing without a support action bar, so subclasses can call it whatever their layout.
     */
    public void setToolbarTitle(@Nullable String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
