package com.qualadex.android.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;

/**
 * Hosts the single screen of one destination, as FragmentFactory gives it for the navigation item
 * the activity was started with. A destination with no screen closes the activity.
 */
public class ViewActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_view;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v("navigationItemAsset: %s", mNavigationItemAsset);

        if (savedInstanceState == null) {
            Fragment fragment = FragmentFactory.getFragment(mContext, mNavigationItemAsset);
            if (fragment == null) {
                finish();
                return;
            }
            mFragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
