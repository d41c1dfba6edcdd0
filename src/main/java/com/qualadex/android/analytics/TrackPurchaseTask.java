/*
 * Converts priceCents once into a dollar BigDecimal. Localytics gets the price as cents, while
 * Firebase, Facebook and AppsFlyer get it as dollars, each with the event properties. The SDKs
 * that take a currency also get CURRENCY. Firebase and AppsFlyer use their own purchase event
 * names; Localytics uses the app's purchase string. AppsFlyer is always called.
 */
package com.qualadex.android.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.androidx.Localytics;
import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

/**
 * Tags a purchase of the given price, in US cents, with its properties in each analytics SDK that
 * is set up.
 */
class TrackPurchaseTask extends BaseAnalyticsTask {

    /**
     * The one currency code given to Firebase, Facebook and AppsFlyer, matching the cents the
     * price is counted in.
     */
    private static final String CURRENCY = "USD";

    TrackPurchaseTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void processAnalyticsTask(@NonNull Analytics analytics, @NonNull AnalyticsInfo analyticsInfo) {
        Debug.v("priceCents: %d, properties: %s", analyticsInfo.priceCents, analyticsInfo.eventProperties);
        // A scale of 2 divides the cents by 100 exactly, with no rounding: 499 gives 4.99, and 0
        // gives 0.00.
        BigDecimal price = BigDecimal.valueOf(analyticsInfo.priceCents, 2);

        if (analytics.isLocalyticsInitialized()) {
            // Localytics counts the customer value in cents.
            Localytics.tagEvent(mContext.getString(R.string.event_purchase), analyticsInfo.eventProperties, analyticsInfo.priceCents);
        }

        if (analytics.mFirebaseAnalytics != null) {
            Bundle parameters = toFirebaseParameters(analyticsInfo.eventProperties);
            // The value and currency go into the converted bundle beside the properties. A
            // property with the same key as either is overwritten.
            parameters.putDouble(FirebaseAnalytics.Param.VALUE, price.doubleValue());
            parameters.putString(FirebaseAnalytics.Param.CURRENCY, CURRENCY);
            analytics.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, parameters);
        }

        if (analytics.mFacebookLogger != null) {
            analytics.mFacebookLogger.logPurchase(price, Currency.getInstance(CURRENCY), toBundle(analyticsInfo.eventProperties));
        }

        // The copy lets revenue and currency be added without writing into
        // analyticsInfo.eventProperties. A property named like either AppsFlyer key is replaced.
        HashMap<String, Object> values = new HashMap<>(analyticsInfo.eventProperties);
        // doubleValue gives the nearest double, so 4.99 may not be exact in binary.
        values.put(AFInAppEventParameterName.REVENUE, price.doubleValue());
        values.put(AFInAppEventParameterName.CURRENCY, CURRENCY);
        AppsFlyerLib.getInstance().logEvent(mContext, AFInAppEventType.PURCHASE, values);
    }
}
