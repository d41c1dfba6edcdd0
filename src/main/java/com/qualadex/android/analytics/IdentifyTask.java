/*
 * For each key and value in the event properties, sets the pair as a user attribute in Localytics,
 * Firebase, Crashlytics, Airship and Apptimize. Localytics, Firebase and Crashlytics are skipped
 * when the Analytics instance reports them as not set up.
 */
package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.apptimize.Apptimize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.localytics.androidx.Localytics;
import com.qualadex.android.Debug;

import java.util.Map;

/**
 * Sets each attribute on the user's profile in each analytics SDK that is set up.
 */
class IdentifyTask extends BaseAnalyticsTask {

    IdentifyTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void processAnalyticsTask(@NonNull Analytics analytics, @NonNull AnalyticsInfo analyticsInfo) {
        Debug.v("properties: %s", analyticsInfo.eventProperties);
        for (Map.Entry<String, String> attribute : analyticsInfo.eventProperties.entrySet()) {
            String key = attribute.getKey();
            String value = attribute.getValue();

            if (analytics.isLocalyticsInitialized()) {
                Localytics.setProfileAttribute(key, value);
            }

            if (analytics.mFirebaseAnalytics != null) {
                // Firebase gets the key and the value passed through getFirebaseEventValidValue,
                // with true for the key and false for the value. The other SDKs get the raw
                // strings.
                analytics.mFirebaseAnalytics.setUserProperty(Analytics.getFirebaseEventValidValue(key, true),
                        Analytics.getFirebaseEventValidValue(value, false));
            }

            if (analytics.isCrashlyticsInitialized()) {
                // String.valueOf turns a null value into the text "null" instead of passing null
                // on.
                FirebaseCrashlytics.getInstance().setCustomKey(key, String.valueOf(value));
            }

            // A null value is skipped only for Airship; Localytics, Firebase and Apptimize still
            // receive it.
            if (value != null) {
                analytics.setAirshipAttribute(key, value);
            }
            // Apptimize gets every pair, with no readiness check.
            Apptimize.setUserAttribute(key, value);
        }
    }
}
