/*
 * Shows one content source, whose id is the navigation item's resource id. ContentSourceViewModel
 * is given that id, observed and loaded once per view creation. When it posts, showContentSource
 * fills the name, description, link and, when there is a preview URL, the image.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.ContentSourceViewModel;
import com.squareup.picasso.Picasso;

/**
 * A content source ("internal_content_source", the item's resource id): its image, name,
 * description and link.
 */
public class ContentSourceFragment extends BaseFragment {

    /**
     * Scoped to this fragment, so it is reused when the view is created again.
     */
    private ContentSourceViewModel mContentSourceViewModel;

    public static ContentSourceFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        ContentSourceFragment fragment = new ContentSourceFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept in mView, where showContentSource looks up its views.
        return mView = inflater.inflate(R.layout.fragment_content_source, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentSourceViewModel = new ViewModelProvider(this).get(ContentSourceViewModel.class);
        // The id must be set before loadData below, which loads the source for it.
        mContentSourceViewModel.setContentSourceId(mNavigationItemAsset.getResourceId());
        mContentSourceViewModel.getData().observe(getViewLifecycleOwner(), this::showContentSource);
        mContentSourceViewModel.loadData(mContext);
    }

    private void showContentSource(@Nullable ContentSourceAsset contentSourceAsset) {
        Debug.v("contentSource: %s", contentSourceAsset);
        // A null source leaves the layout as inflated.
        if (contentSourceAsset == null) {
            return;
        }
        UiHelper.addTitleAndDescription(contentSourceAsset.getName(), contentSourceAsset.getDescription(),
                mView.findViewById(R.id.name), mView.findViewById(R.id.description));
        ((TextView) mView.findViewById(R.id.url)).setText(contentSourceAsset.getUrl());
        // An empty or null preview URL leaves the image view as inflated; otherwise Picasso loads
        // the image asynchronously into it.
        if (!TextUtils.isEmpty(contentSourceAsset.getPreviewUrl())) {
            Picasso.get().load(contentSourceAsset.getPreviewUrl()).into((ImageView) mView.findViewById(R.id.image));
        }
    }
}
