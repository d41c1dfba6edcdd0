/*
 * Shows a full-screen onboarding start prompt with a title, a description and one button that
 * begins the question flow. onCreate reads the dashboard widget, the start config and the
 * flashcard list from the navigation item's extras, under the same keys
 * WidgetStartFragment.showWidgetStartExpanded writes them. onViewCreated binds the text and
 * records a modal-viewed analytics event. The button starts the questions and then finishes the
 * host activity.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WidgetStartExpandedFragment() - Displays the onboarding start screen to answer questions.
 */
public class WidgetStartExpandedFragment extends BaseWidgetStartFragment {

    /**
     * The flashcards handed over through the navigation extras; passed unchanged to
     * startQuestions.
     */
    private ArrayList<FlashcardAsset> mFlashcardAssets;

    /**
     * Static method to instantiate the fragment.
     */
    public static WidgetStartExpandedFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        // Only the navigation item is stored; everything else this screen needs travels inside its
        // extra bundle.
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);

        WidgetStartExpandedFragment fragment = new WidgetStartExpandedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These keys must match the ones WidgetStartFragment writes when it opens this screen; a
        // missing key leaves the field null.
        mDashboardWidgetAsset   = mNavigationItemAsset.getExtraBundle().getParcelable("args_dashboard_widget");
        mWidgetStartConfig      = mNavigationItemAsset.getExtraBundle().getParcelable("args_widget_start_config");
        mFlashcardAssets        = mNavigationItemAsset.getExtraBundle().getParcelableArrayList("args_flashcard_assets");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_start_expanded, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.v();

        // Find data.
        String title = mWidgetStartConfig != null ? mWidgetStartConfig.title : "";
        String description = mWidgetStartConfig != null ? mWidgetStartConfig.description : "";

        // Find views.
        TextView titleView = view.findViewById(R.id.title);
        TextView descriptionView = view.findViewById(R.id.description);
        Button button = view.findViewById(R.id.button);

        // Bind question data.
        titleView.setText(title);
        descriptionView.setText(description);

        // Bind button clicks.
        button.setOnClickListener(v -> {
            Debug.v();

            // Start the questions.
            boolean completedStartFlashcards = false;
            // The flag is always false here, so the flow is started as if the start flashcards
            // were not yet completed.
            startQuestions(mFlashcardAssets, completedStartFlashcards);

            // Close the expanded view.
            ((Activity)mContext).finish();
        });

        // Analytics
        HashMap<String,String> properties = new HashMap<>();
        // Logged each time the view is created, with the same title and text the user sees.
        properties.put(mContext.getString(R.string.property_modal_title), title);
        properties.put(mContext.getString(R.string.property_modal_text), description);
        properties.put(mContext.getString(R.string.property_modal_type), mContext.getString(R.string.value_onboarding));
        Analytics.getInstance().trackEvent(R.string.event_viewed_modal, properties);
    }
}
