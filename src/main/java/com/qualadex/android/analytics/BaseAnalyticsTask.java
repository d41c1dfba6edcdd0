package com.qualadex.android.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.qualadex.android.BaseTask;
import com.qualadex.android.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * A task that hands one analytics call, given by initAnalyticsTask, to the SDKs that Analytics set
 * up. Before initAnalyticsTask it does nothing.
 */
abstract class BaseAnalyticsTask extends BaseTask {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected AnalyticsInfo mAnalyticsInfo;

    BaseAnalyticsTask(@NonNull Context context) {
        super(context);
    }

    void initAnalyticsTask(@NonNull AnalyticsInfo analyticsInfo) {
        mAnalyticsInfo = analyticsInfo;
    }

    @Override
    protected final void processTask() {
        if (mAnalyticsInfo == null) {
            Debug.w("No analytics info");
            return;
        }
        processAnalyticsTask(Analytics.getInstance(), mAnalyticsInfo);
    }

    protected abstract void processAnalyticsTask(@NonNull Analytics analytics, @NonNull AnalyticsInfo analyticsInfo);

    /**
     * The properties as event parameters, names and values cut and lowercased as Firebase takes them.
     */
    @NonNull
    static Bundle toFirebaseParameters(@NonNull HashMap<String, String> properties) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            bundle.putString(Analytics.getFirebaseEventValidValue(property.getKey(), true),
                    Analytics.getFirebaseEventValidValue(property.getValue(), false));
        }
        return bundle;
    }

    /**
     * The properties as they are, for the Facebook event logger.
     */
    @NonNull
    static Bundle toBundle(@NonNull HashMap<String, String> properties) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            bundle.putString(property.getKey(), property.getValue());
        }
        return bundle;
    }
}
