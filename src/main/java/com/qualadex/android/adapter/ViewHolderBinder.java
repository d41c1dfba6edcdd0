package com.qualadex.android.adapter;

/**
 * A view holder that binds its own row from the adapter's data.
 */
public interface ViewHolderBinder {

	void bind();
}
