package com.qualadex.android.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.fragment.QuestionContainerFragment;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The pages of a card set: a question page for each flashcard, and for other assets (an exhibit's
 * topics) the screen FragmentFactory gives them. With a right paging limit, the pages after it
 * are not there yet.
 */
public class AssetPagerAdapter extends BasePagerAdapter {

	private final FragmentActivity mFragmentActivity;
	private final NavigationItemAsset mNavigationItemAsset;
	private Integer mPagingRightLimitIndex;

	public AssetPagerAdapter(@NonNull FragmentActivity fragmentActivity, @NonNull NavigationItemAsset navigationItemAsset) {
		super(fragmentActivity);
		mFragmentActivity = fragmentActivity;
		mNavigationItemAsset = navigationItemAsset;
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		Asset asset = mAssets.get(position);
		Debug.v("position: %d, asset: %s", position, asset);
		if (asset instanceof FlashcardAsset flashcardAsset) {
			return QuestionContainerFragment.newInstance(mNavigationItemAsset, flashcardAsset, position, mAssets.size());
		}
		NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mNavigationItemAsset);
		navigationItemAsset.setNavigationDestination("topic");
		if (asset instanceof BaseAsset baseAsset) {
			navigationItemAsset.setResourceId(baseAsset.getId());
		}
		navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", asset);
		Fragment fragment = FragmentFactory.getFragment(mFragmentActivity, navigationItemAsset);
		return fragment != null ? fragment : new Fragment();
	}

	@Override
	public int getItemCount() {
		return mPagingRightLimitIndex != null ? Math.min(mAssets.size(), mPagingRightLimitIndex + 1) : mAssets.size();
	}

	/**
	 * Lets the pager show the pages up to this index.
	 */
	public void setPagingRightLimitIndex(int pagingRightLimitIndex) {
		// Pages are added or taken away at the end only, so the pages shown keep their fragments.
		int oldCount = getItemCount();
		mPagingRightLimitIndex = pagingRightLimitIndex;
		int newCount = getItemCount();
		if (newCount > oldCount) {
			notifyItemRangeInserted(oldCount, newCount - oldCount);
		} else if (newCount < oldCount) {
			notifyItemRangeRemoved(newCount, oldCount - newCount);
		}
	}

	@Nullable
	public Integer getPagingRightLimitIndex() {
		return mPagingRightLimitIndex;
	}
}
