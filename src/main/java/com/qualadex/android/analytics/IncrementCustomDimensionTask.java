package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.localytics.androidx.Localytics;
import com.qualadex.android.Debug;

/**
 * Adds one to a Localytics custom dimension; an unset or non-numeric dimension counts as 0. Tasks
 * run one at a time, so two increments never read the same value.
 */
class IncrementCustomDimensionTask extends BaseAnalyticsTask {

    IncrementCustomDimensionTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void processAnalyticsTask(@NonNull Analytics analytics, @NonNull AnalyticsInfo analyticsInfo) {
        if (analytics.isLocalyticsInitialized()) {
            int value = analytics.getLocalyticsDimensionAsInt(analyticsInfo.customDimension) + 1;
            Debug.v("dimension: %d, value: %d", analyticsInfo.customDimension, value);
            Localytics.setCustomDimension(analyticsInfo.customDimension, String.valueOf(value));
        }
    }
}
