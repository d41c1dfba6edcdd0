package com.qualadex.android.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.qualadex.android.model.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the pager adapters: one page per asset of the set.
 */
public abstract class BasePagerAdapter extends FragmentStateAdapter {

	List<Asset> mAssets = new ArrayList<>();

	BasePagerAdapter(@NonNull FragmentActivity fragmentActivity) {
		super(fragmentActivity);
	}

	public void setAssets(@NonNull List<Asset> assets) {
		mAssets = assets;
		notifyDataSetChanged();
	}

	/**
	 * Whether the set has a page after this one.
	 */
	public boolean hasNext(int index) {
		return index + 1 < mAssets.size();
	}

	@Override
	public int getItemCount() {
		return mAssets.size();
	}
}
