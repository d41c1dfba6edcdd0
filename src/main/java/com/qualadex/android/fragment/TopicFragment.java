/*
 * Gets a topic either directly from the navigation item's extra bundle or, when that is absent, by
 * having AssetDescriptionListViewModel load a TopicAsset that carries only the item's resource id.
 * Both paths end in showTopic, which needs both the topic and the view. Because a load may finish
 * before or after the view exists, showTopic is called from onViewCreated and from the observer,
 * and it draws only once both are present. The load path reloads on every resume.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewmodel.AssetDescriptionListViewModel;

import java.util.ArrayList;

/**
 * A topic: its title and HTML content. The topic comes with the navigation item (extra
 * "key_extra_bundle_asset"), else it is loaded by the item's resource id. Embedded in a question
 * (extra "key_embedded") it shows the content alone.
 */
public class TopicFragment extends BaseFragment {

    private TopicAsset mTopicAsset;
    /**
     * Set only on the load path, so onResume also uses it to tell the two paths apart.
     */
    private AssetDescriptionListViewModel mAssetDescriptionListViewModel;

    public static TopicFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        TopicFragment fragment = new TopicFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTopicAsset = mNavigationItemAsset.getExtraBundle().getParcelable("key_extra_bundle_asset");
        Debug.v("topic: %s, resourceId: %d", mTopicAsset, mNavigationItemAsset.getResourceId());
        if (mTopicAsset == null) {
            // A TopicAsset with only its id set, handed to the view model as the description of
            // what to load.
            TopicAsset topicAsset = new TopicAsset();
            topicAsset.setId(mNavigationItemAsset.getResourceId());
            ArrayList<AssetDescription> assetDescriptions = new ArrayList<>();
            assetDescriptions.add(topicAsset);
            mAssetDescriptionListViewModel = new ViewModelProvider(this).get(AssetDescriptionListViewModel.class);
            mAssetDescriptionListViewModel.setAssetDescriptions(assetDescriptions);
            mAssetDescriptionListViewModel.getData().observe(this, loaded -> {
                // The first loaded item is taken as the topic, matching the single description
                // passed in.
                mTopicAsset = (TopicAsset) loaded.get(0);
                showTopic();
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's title view is hidden again in onViewCreated when the topic is embedded.
        return mView = inflater.inflate(R.layout.dialog_flashcard_topic, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getBoolean gives false when the extra is absent, so the title is shown by default.
        if (mNavigationItemAsset.getExtraBundle().getBoolean("key_embedded")) {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }
        showTopic();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAssetDescriptionListViewModel != null) {
            // Runs on every resume, so changes to the topic appear when the user returns.
            mAssetDescriptionListViewModel.loadData(mContext);
        }
    }

    private void showTopic() {
        // Either one may still be missing: the view when a load finishes early, or the topic when
        // the view is created before the load finishes.
        if (mTopicAsset != null && mView != null) {
            ((TextView) mView.findViewById(R.id.title)).setText(mTopicAsset.getTitle());
            ((ContentSmartView) mView.findViewById(R.id.content)).setContent(mTopicAsset, mTopicAsset.getContent());
        }
    }
}
