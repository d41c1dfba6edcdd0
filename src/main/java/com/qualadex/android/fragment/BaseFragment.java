/*
 * Base of the app's screens. Each screen keeps the context from onAttach, the navigation item from
 * its arguments and the loader manager from onCreate, in that lifecycle order. The activity
 * helpers for the title and for screen changes do nothing when the fragment has no activity of the
 * right kind. The loader callbacks reject or only log every id, so a screen that uses loaders must
 * override them.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Base of the app's screens: holds the context, the root view and the navigation item the screen
 * was opened for (argument "key_navigation_item_asset"), and the loader manager. Loader callbacks
 * are raw so that subclasses can load any type.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected Context mContext;
    protected View mView;
    protected NavigationItemAsset mNavigationItemAsset;
    protected LoaderManager mLoaderManager;

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mContext stays null until the fragment is attached.
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mNavigationItemAsset = arguments.getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
        }
        // Falls back to an empty item when there are no arguments or they lack the key, so
        // subclasses read mNavigationItemAsset without a null check, as CategoriesFragment does
        // with getName() in onResume.
        if (mNavigationItemAsset == null) {
            mNavigationItemAsset = new NavigationItemAsset();
        }
        // The manager is tied to this fragment, so its loaders follow the fragment's lifecycle.
        mLoaderManager = LoaderManager.getInstance(this);
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        Debug.v();
    }

    /**
     * Refreshes the screen; the flags say what changed. Screens with nothing to refresh keep this.
     */
    public void updateView(int updateFlags) {
        Debug.v("updateFlags: %d", updateFlags);
    }

    void setToolbarTitle(@Nullable String title) {
        // instanceof is also false when getActivity() is null, so a detached fragment sets no
        // title.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setToolbarTitle(title);
        }
    }

    void setFragment(@NonNull NavigationItemAsset navigationItemAsset) {
        // A detached fragment has no activity to switch screens in, so the call is skipped.
        if (getActivity() != null) {
            FragmentFactory.setFragment(getActivity(), navigationItemAsset);
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // LoaderManager.LoaderCallbacks: screens that load override these for their own loader ids.
    // ------------------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        // This base class defines no loaders, so any id that reaches it has no handler and fails
        // at once.
        throw new IllegalArgumentException("No loader with id " + id);
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        // Only logs the loader id; the data is ignored.
        Debug.v("loader: %d", loader.getId());
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        Debug.v();
    }
}
