package com.qualadex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of the app's activities: sets the content view, the toolbar, and reads the navigation item
 * the activity was started for from the "key_intent_extra" bundle.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final String KEY_INTENT_EXTRA = "key_intent_extra";
    public static final String KEY_NAVIGATION_ITEM_ASSET = "key_navigation_item_asset";

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected Context mContext;
    protected FragmentManager mFragmentManager;
    protected NavigationItemAsset mNavigationItemAsset;
    protected View mCoordinatorLayout;
    protected Toolbar mToolbar;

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

        setContentView(getContentView());
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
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
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(displayToolbarTitle());
            }
            showHomeAsUp(true);
            setToolbarTitle(mNavigationItemAsset.getName());
        }
    }

    /**
     * Whether the toolbar shows the title; subclasses with their own header turn it off.
     */
    boolean displayToolbarTitle() {
        return true;
    }

    void showHomeAsUp(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    public void setToolbarTitle(@Nullable String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
