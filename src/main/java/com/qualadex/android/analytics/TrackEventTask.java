/*
 * Sends one AnalyticsInfo event to Localytics, Firebase, the Facebook logger, Crashlytics and
 * AppsFlyer. Every SDK except AppsFlyer is skipped when Analytics reports it as not set up. The
 * property map is converted for each SDK: toFirebaseParameters for Firebase, toBundle for
 * Facebook, and a HashMap copy for AppsFlyer. Crashlytics gets only the event name.
 */
package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.localytics.androidx.Localytics;
import com.qualadex.android.Debug;

import java.util.HashMap;

/**
 * Tags the event, with its properties, in each analytics SDK that is set up.
 */
class TrackEventTask extends BaseAnalyticsTask {

    TrackEventTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void processAnalyticsTask(@NonNull Analytics analytics, @NonNull AnalyticsInfo analyticsInfo) {
        Debug.v("event: %s, properties: %s", analyticsInfo.event, analyticsInfo.eventProperties);

        if (analytics.isLocalyticsInitialized()) {
            Localytics.tagEvent(analyticsInfo.event, analyticsInfo.eventProperties);
        }

        if (analytics.mFirebaseAnalytics != null) {
            // Only Firebase gets the event name cleaned as a key, with true; the other SDKs get
            // the raw name.
            analytics.mFirebaseAnalytics.logEvent(Analytics.getFirebaseEventValidValue(analyticsInfo.event, true),
                    toFirebaseParameters(analyticsInfo.eventProperties));
        }

        if (analytics.mFacebookLogger != null) {
            analytics.mFacebookLogger.logEvent(analyticsInfo.event, toBundle(analyticsInfo.eventProperties));
        }

        if (analytics.isCrashlyticsInitialized()) {
            // A breadcrumb for the next crash report.
            FirebaseCrashlytics.getInstance().log(analyticsInfo.event);
        }

        // The properties are copied into a new HashMap for AppsFlyer's map argument. AppsFlyer is
        // called without a readiness check.
        AppsFlyerLib.getInstance().logEvent(mContext, analyticsInfo.event, new HashMap<>(analyticsInfo.eventProperties));
    }
}
