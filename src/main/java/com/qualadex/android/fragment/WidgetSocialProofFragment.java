/*
 * Shows a dashboard widget with community activity counts over a background image, and opens a
 * details screen when tapped. onCreate subscribes to SocialProofViewModel, onResume asks it to
 * reload, and each delivery fills four counters or hides the widget. onViewCreated finds the
 * views, hides the root and calls setupView. setupView parses the widget config, loads the
 * background, and installs the click handler. The click handler forwards the last delivered data
 * and the config to the details destination.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;
import com.qualadex.android.viewmodel.SocialProofViewModel;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * WidgetSocialProofFragment() - Displays the social proof data snapshot widget
 */
public class WidgetSocialProofFragment extends WidgetBaseFragment {

    // Member variables.
    private SocialProofViewModel mSocialProofViewModel;
    /**
     * Parsed from the dashboard widget's config in setupView; stays null if parsing fails, which
     * leaves the widget without background or click handling.
     */
    private WidgetSocialProofConfig mWidgetSocialProofConfig;
    /**
     * The latest view model delivery; the click handler passes it on to the details screen.
     */
    private SocialProofAsset mSocialProofData;

    // UI
    private ImageView mBgImageView;
    /**
     * The four counters below are written only from the view model observer.
     */
    private TextView mMembersStudyingNow;
    private TextView mMembers;
    private TextView mAnswers;
    private TextView mToday;

    /**
     * Static method to instantiate the fragment.
     */
    public static WidgetSocialProofFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                        @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetSocialProofFragment fragment = new WidgetSocialProofFragment();
        // Packing the arguments is delegated to the base class helper rather than built here.
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSocialProofViewModel = new ViewModelProvider(this).get(SocialProofViewModel.class);

        // Observing with the fragment as owner means deliveries arrive only while it is started,
        // which is after onViewCreated has found these TextViews.
        mSocialProofViewModel.getData().observe(this, socialProofData -> {
            mSocialProofData = socialProofData;
            if (mSocialProofData != null) {
                // Shown in full with locale grouping, e.g. 12345 becomes "12,345" in an English
                // locale; the other three counters go through the suffix formatter instead.
                mMembersStudyingNow.setText(NumberFormat.getNumberInstance().format(mSocialProofData.total_active_users_1h));
                mMembers.setText(Utils.formatLongWithSuffix(mSocialProofData.total_active_users));
                mAnswers.setText(Utils.formatLongWithSuffix(mSocialProofData.total_questions_answered));
                mToday.setText(Utils.formatLongWithSuffix(mSocialProofData.total_questions_answered_24h));

                // The root starts GONE in onViewCreated, so the widget appears only once non-null
                // data arrives.
                mView.setVisibility(View.VISIBLE);
            } else {
                // A null delivery hides the whole widget rather than showing stale or empty
                // counters.
                mView.setVisibility(View.GONE);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_social_proof, container, false);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the counters refresh each time the screen returns to the
        // foreground.
        mSocialProofViewModel.loadData(mContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Find views.
        mBgImageView        = view.findViewById(R.id.bg_image);
        mMembersStudyingNow = view.findViewById(R.id.members_studying);
        mMembers            = view.findViewById(R.id.members);
        mAnswers            = view.findViewById(R.id.answers);
        mToday              = view.findViewById(R.id.today);

        // Runs after the lookups above, since setupView writes into mBgImageView and mView.
        setupView();

        // Default to hidden.
        view.setVisibility(View.GONE);
    }

    @Override
    void setupView() {
        super.setupView();

        try {
            // Any exception is only logged; the field then keeps its earlier value, null on first
            // use, and the block below is skipped.
            mWidgetSocialProofConfig = AssetFactory.createAssetFromResponse(WidgetSocialProofConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception ex) {
            Debug.w("Error deserializing Social Proof widget config");
        }

        if (mWidgetSocialProofConfig != null) {
            // Binds the background image.
            AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, mWidgetSocialProofConfig.social_proof_attachment_id);
            if (attachmentAsset != null) {
                // The URL is stored on the config object, so it travels with the config parcelable
                // passed to the details screen below.
                mWidgetSocialProofConfig.bgImageUrl = Utils.getImagePreviewUrl(mContext, attachmentAsset, 1);
                Picasso.get().load(mWidgetSocialProofConfig.bgImageUrl).into(mBgImageView);
            }

            // The root is visible only after non-null data arrives, so a tap normally carries
            // loaded data.
            mView.setOnClickListener(v -> {
                // Send to internal navigation destination to show the social proof details screen
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("internal_social_proof_details");

                Bundle extraArgs = navigationItemAsset.getExtraBundle();
                // Data and config are read when the tap happens, so the newest delivery is the one
                // sent.
                extraArgs.putParcelable("key_social_proof_data", mSocialProofData);
                extraArgs.putParcelable("key_social_proof_config", mWidgetSocialProofConfig);

                // This allows the handling of this custom navigation URL
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);

                // Analytics
                HashMap<String, String> params = new HashMap<>();
                // The event is tagged with this widget's type so taps can be told apart per widget
                // kind.
                params.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
                Analytics.getInstance().trackEvent(R.string.event_viewed_widget, params);
            });
        }
    }
}
