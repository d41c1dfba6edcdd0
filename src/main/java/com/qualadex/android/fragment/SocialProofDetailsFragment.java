/*
 * Shows the social-proof details from two parcelables in the navigation extras. When a config with
 * a background image URL is present, Picasso loads that image into the background view. When the
 * counts are present, four rows are added in a fixed order, each with the number formatted for the
 * default locale over its label. Either value can be absent, and the matching part is then
 * skipped.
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

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.SocialProofAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;

/**
 * The social proof widget's details: the four counts of extra "key_social_proof_data" written out
 * in full, each with its label, over the background image of extra "key_social_proof_config".
 */
public class SocialProofDetailsFragment extends BaseFragment {

    public static SocialProofDetailsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        SocialProofDetailsFragment fragment = new SocialProofDetailsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is also kept in mView.
        return mView = inflater.inflate(R.layout.fragment_social_proof_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = mNavigationItemAsset.getExtraBundle();
        SocialProofAsset socialProofData = extras.getParcelable("key_social_proof_data");
        WidgetSocialProofConfig config = extras.getParcelable("key_social_proof_config");
        Debug.v("socialProofData: %s", socialProofData);

        // An image is requested only when there is a config and its URL is not empty; otherwise
        // the background view keeps whatever the layout gives it.
        if (config != null && !TextUtils.isEmpty(config.bgImageUrl)) {
            Picasso.get().load(config.bgImageUrl).into((ImageView) view.findViewById(R.id.bg_image));
        }
        // With no count data, no rows are added.
        if (socialProofData != null) {
            ViewGroup counts = view.findViewById(R.id.counts);
            // Order of rows: studying in the last hour, members, questions answered, and questions
            // answered in the last 24 hours.
            addCount(counts, socialProofData.total_active_users_1h, R.string.social_proof_studying_now);
            addCount(counts, socialProofData.total_active_users, R.string.social_proof_members);
            addCount(counts, socialProofData.total_questions_answered, R.string.social_proof_questions_answered);
            addCount(counts, socialProofData.total_questions_answered_24h, R.string.social_proof_answered_today);
        }
    }

    /**
     * Adds one platform two-line row under counts, with the number in full and the label from a
     * string resource.
     */
    private void addCount(@NonNull ViewGroup counts, long count, int label) {
        // Inflated without attaching, so the addView call below adds the row only once.
        View item = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, counts, false);
        ((TextView) item.findViewById(android.R.id.text1)).setText(NumberFormat.getNumberInstance().format(count));
        ((TextView) item.findViewById(android.R.id.text2)).setText(label);
        counts.addView(item);
    }
}
