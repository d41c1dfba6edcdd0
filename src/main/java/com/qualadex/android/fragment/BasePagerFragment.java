package com.qualadex.android.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.activity.BasePagerActivity;
import com.qualadex.android.model.BaseAsset;

import java.util.HashMap;

/**
 * Base of a page of a card set: the asset it shows (argument "key_id"), its place in the set
 * ("key_index", "key_size"), the pager it reports to, and the analytics properties its events
 * carry.
 */
public abstract class BasePagerFragment extends BaseFragment {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected BaseAsset mAsset;
    protected int mIndex;
    protected int mSize;
    protected FragmentManager mChildFragmentManager;
    protected PagerNavigationCallbacks mPagerNavigationCallbacks;
    protected HashMap<String, String> mAnalyticsProperties = new HashMap<>();

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PagerNavigationCallbacks) {
            mPagerNavigationCallbacks = (PagerNavigationCallbacks) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mAsset = arguments.getParcelable("key_id");
            mIndex = arguments.getInt("key_index");
            mSize = arguments.getInt("key_size");
        }
        mChildFragmentManager = getChildFragmentManager();
        setHasOptionsMenu(true);
        Debug.v("index: %d of %d, asset: %s", mIndex, mSize, mAsset);
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * Adds a property to the page's analytics properties; a null value removes it.
     */
    public void addAnalyticsProperty(@StringRes int property, @Nullable String value) {
        if (value == null) {
            mAnalyticsProperties.remove(getString(property));
        } else {
            mAnalyticsProperties.put(getString(property), value);
        }
    }

    /**
     * Whether this page is the one the pager shows.
     */
    boolean isCurrentIndex() {
        return getActivity() instanceof BasePagerActivity && ((BasePagerActivity) getActivity()).getCurrentIndex() == mIndex;
    }
}
