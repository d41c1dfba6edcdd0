/*
 * Works from the Analytics singleton and the stored active user, not from an AnalyticsInfo. When
 * the user loads, its id goes to Firebase, Crashlytics and AppsFlyer as a string, and its email
 * and classification go to Localytics. The trial status and purchased package updates run last,
 * whether or not a user loaded.
 */
package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.localytics.androidx.Localytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.BaseTask;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;

/**
 * Brings the SDKs up to date with the active user from the store: the user's id, the email and
 * classification dimensions, then the trial status and the purchased packages.
 */
class SyncDataTask extends BaseTask {

    SyncDataTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void processTask() {
        Analytics analytics = Analytics.getInstance();
        // A null user skips every per-user step below, but not the two updates at the end.
        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        Debug.v("user: %s", user);
        if (user != null) {
            // One string form of the id is shared by all three SDKs; for example, id 42 becomes
            // "42".
            String userId = String.valueOf(user.getId());
            if (analytics.isLocalyticsInitialized()) {
                Localytics.setCustomDimension(Analytics.LocalyticsCustomDimensions.EMAIL, user.getEmail());
                Localytics.setCustomDimension(Analytics.LocalyticsCustomDimensions.USER_CLASSIFICATION, user.getClassification());
            }
            if (analytics.mFirebaseAnalytics != null) {
                analytics.mFirebaseAnalytics.setUserId(userId);
            }
            if (analytics.isCrashlyticsInitialized()) {
                FirebaseCrashlytics.getInstance().setUserId(userId);
            }
            // AppsFlyer has no readiness check, so it is always given the id when a user loaded.
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        }

        // These run even when no user loaded.
        analytics.updateTrialStatus();
        analytics.updatePurchasedPackageInfo();
    }
}
