package com.qualadex.android.analytics;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.apptimize.Apptimize;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.BaseTaskExecutor;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.localytics.androidx.AnalyticsListenerAdapter;
import com.localytics.androidx.Localytics;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.AssociatedIdentifiers;
import com.urbanairship.push.NotificationActionButtonInfo;
import com.urbanairship.push.NotificationInfo;
import com.urbanairship.push.NotificationListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Analytics extends BaseTaskExecutor {

    /***********
     * GOOGLE AD INFO
     ***********/
    private static final String PREFS_ADINFO_ID = "prefs_adinfo_id";
    private static final String PREFS_ADINFO_LAT = "prefs_adinfo_lat";
    /***********
     * MEMBER VARIABLES
     ***********/
    private boolean mIsLocalyticsInitialized = false;
    private boolean mIsCrashlyticsInitialized = false;
    private boolean mIsAirshipInitialized = false;
    /**
     * Facebook app event logger.
     */
    public AppEventsLogger mFacebookLogger;
    public FirebaseAnalytics mFirebaseAnalytics;

    /***********
     * SINGLETON VARIABLES
     ***********/
    private static Analytics sInstance;

    public AdInfo mAdInfo;

    /**
     * Private constructor [initializing this class restricted to avoid initialization outside singleton initialize(Application) method].
     *
     * @param application the current application instance to persist
     */
    private Analytics(@NonNull Application application) {
        super(application);

        // Register an observer to update trial mode whenever purchase receipts change
        Debug.v("Registering an observer for purchase receipts");
        // The observer's Handler is bound to the main thread, whose looper runs whatever thread
        // initialize is called on. notifyForDescendants is false, so only changes reported on this
        // exact URI trigger it.
        mContext.getContentResolver().registerContentObserver(
                DatabaseContract.PurchaseReceipts.CONTENT_URI, false, new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, @Nullable Uri uri) {
                        Debug.v("Update trial and owned products properties");

                        // The changed uri is ignored. Any receipt change recomputes both the trial
                        // flag and the package info.
                        Analytics.getInstance().updateTrialStatus();
                        Analytics.getInstance().updatePurchasedPackageInfo();
                    }
                });

        // SDK setup runs after the receipt observer is registered.
        setupThirdPartySDKs(application);
    }

    /**
     * Parameter names are cut to 40 characters and values to 100. Then the text is lowercased (in
     * the root locale, whatever the device's language) and
     * spaces become underscores, which keeps the length unchanged. For example, "Practice Exam
     * Started" becomes "practice_exam_started". Null gives an empty string.
     */
    @NonNull
    static String getFirebaseEventValidValue(@Nullable String value, boolean isParameterName) {
        if (value != null) {
            final int maxLength = isParameterName ? 40 : 100;
            if (value.length() > maxLength) {
                value = value.substring(0, maxLength);
            }
            value = value.toLowerCase(Locale.ROOT).replaceAll(" ", "_");
        } else {
            value = "";
        }

        return value;
    }

    /***********
     * SINGLETON METHODS
     ***********/

    /**
     * Returns singleton class instance.
     *
     * @return singleton instance
     */
    public static Analytics getInstance() {
        // initialize must have run first. Until then every caller gets a RuntimeException.
        if (sInstance == null) {
            throw new RuntimeException("Analytics not initialized!");
        }
        return sInstance;
    }

    /**
     * Initialize instance.
     *
     * @param application
     */
    public static synchronized void initialize(@NonNull Application application) {
        // Only the first call creates the instance. Later calls are ignored, even with a different
        // Application.
        if (sInstance == null) {
            // If this is called from a thread that doesn't have a Looper (rare) setup the looper for initialization of localytics
            if (Looper.myLooper() == null) {
                // The SDKs set up here may bind handlers to the current thread, which then needs a
                // Looper; the receipt observer's handler is on the main thread.
                Looper.prepare();
            }
            sInstance = new Analytics(application);
        }

    }

    /**
     * SOURCE retention means these constants only serve static checks. Each value is a Localytics
     * custom dimension index from 0 to 16, so changing a number moves the data to another slot.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocalyticsCustomDimensions {

        // For user this mirrors the custom dimensions as setup in Localytics
        int EMAIL = 0;
        int HIGHEST_OWNED_PRODUCT_TIER = 1;
        int TRIAL = 2;
        int WIFI = 3;
        int BETA = 4;
        int WEB_APP = 5;
        int APP_NAME = 6;
        int PAYMENT_METHOD = 7;
        int SUBSCRIPTION_PURCHASE_ORDER = 8;
        int SESSION_COUNT = 9;
        int ANSWERED_PRACTICE_QUESTIONS = 10;
        int WUX = 11;
        int USER_ACCOUNT_TYPE = 12;
        int USER_CLASSIFICATION = 13;
        int USER_INSTITUTION = 14;
        int MARKETING_SEGMENT = 15;
        int RATE_LIMIT_TIMES_HIT = 16;
    }

    private void trackPushNotification(@NonNull Context context, @NonNull NotificationInfo info, @StringRes int eventId) {
        Debug.v(info);
        // The title may be null. HashMap accepts a null value, so the event is still tracked.
        Debug.v("message(id: %s, title: %s)", info.getNotificationId(), info.getMessage().getTitle());
        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_message_id), String.valueOf(info.getNotificationId()));
        properties.put(context.getString(R.string.property_message_title), info.getMessage().getTitle());
        trackEvent(eventId, properties);
    }

    /***********
     * ANALYTICS METHODS
     ***********/

    @SuppressLint("ApplySharedPref")
    private void updateAdInfo(@NonNull Context context, @Nullable AdvertisingIdClient.Info adInfo) {
        Debug.v("info: %s", adInfo);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (adInfo != null) {
            // If valid ad id info is retrieved write to SharedPreferences
            preferences.edit().putString(PREFS_ADINFO_ID, adInfo.getId()).putBoolean(PREFS_ADINFO_LAT, adInfo.isLimitAdTrackingEnabled()).commit();
            mAdInfo = new AdInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } else if (preferences.contains(PREFS_ADINFO_ID) && preferences.contains(PREFS_ADINFO_LAT)) {
            // If no valid ad id is retrieved then read from SharedPreferences instead, keeping the current value if not present
            mAdInfo = new AdInfo(preferences.getString(PREFS_ADINFO_ID, null), preferences.getBoolean(PREFS_ADINFO_LAT, false));
        }
    }

    /**
     * Adds the elapsed usage time to the profile and flushes the Facebook event logger.
     */
    public void flush(long playTimeStart) {
        // Elapsed milliseconds are converted to whole seconds, with any fraction dropped. A start
        // 12,500 ms ago adds 12. playTimeStart must be an epoch-millisecond value comparable to
        // System.currentTimeMillis.
        long playSeconds = (System.currentTimeMillis() - playTimeStart) / 1000;
        incrementProfileProperty(R.string.property_usage_time, playSeconds);
        // Calls the private no-argument flush, not this method.
        flush();
    }

    /**
     * Returns cached dimension based on key.
     *
     * @param dimension the property key
     * @return the cached property value
     */
    public String getLocalyticsDimension(int dimension) {
        String value = null;
        if (isLocalyticsInitialized()) {
            value = Localytics.getCustomDimension(dimension);
        }
        return value;
    }

    /**
     * Returns cached dimension based on key.
     *
     * @param dimension the property key
     * @return the cached property value as an int
     */
    public int getLocalyticsDimensionAsInt(int dimension) {
        int intValue = 0;
        try {
            // parseInt throws on null or on non-numeric text, so an uninitialized Localytics or an
            // unset dimension returns 0.
            intValue = Integer.parseInt(getLocalyticsDimension(dimension));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intValue;
    }

    @NonNull
    @VisibleForTesting
    public String getPurchaseOrderAnalyticsCode(@Nullable PurchaseOrderAsset purchaseOrder) {
        String analyticsCode = "";
        if (purchaseOrder != null) {
            // The code is the first two characters of the name plus the id. A name of "Premium
            // Annual" with id 42 gives "Pr (42)". Names shorter than two characters are kept
            // whole, and a null name yields "null (42)".
            analyticsCode = StringUtils.left(purchaseOrder.getName(), 2) + " (" + purchaseOrder.getId() + ")";
        }

        return analyticsCode;
    }

    /**
     * Identifies the user with the corresponding HashMap of key-value pairs.
     *
     * @param properties the dimension/attribute key-value pairs
     */
    public void identify(@NonNull HashMap<String, String> properties) {
        Debug.v();

        AnalyticsInfo analyticsInfo = new AnalyticsInfo();
        // The map is copied so that later changes by the caller do not affect the queued task.
        analyticsInfo.eventProperties = new HashMap<>(properties);

        // Set task up to process confirmed data
        BaseAnalyticsTask task = new IdentifyTask(mContext);
        task.initAnalyticsTask(analyticsInfo);
        // Runs asynchronously on the executor and returns immediately.
        mExecutorService.execute(task);
    }

    /**
     * Increment the value of the given custom dimension.
     *
     * @param customDimension the custom dimension to increment
     */
    public void incrementCustomDimension(int customDimension) {
        Debug.v();

        AnalyticsInfo analyticsInfo = new AnalyticsInfo();
        analyticsInfo.customDimension = customDimension;

        // Set task up to process confirmed data
        BaseAnalyticsTask task = new IncrementCustomDimensionTask(mContext);
        task.initAnalyticsTask(analyticsInfo);
        mExecutorService.execute(task);
    }

    public void incrementProfileProperty(int propertyId, long value) {
        Debug.v();
        // Unlike the task-based methods, this is dropped silently when Localytics is not
        // initialized.
        if (isLocalyticsInitialized()) {
            Localytics.incrementProfileAttribute(mContext.getString(propertyId), value);
        }
    }

    /**
     * Set the profile custom attribute to the corresponding string value.
     *
     * @param key   the attribute key
     * @param value the attribute value
     */
    public void setAirshipAttribute(@NonNull String key, @NonNull String value) {
        Debug.v("attributeKey: %s, attributeValue: %s", key, value);
        if (isAirshipInitialized()) {
            // Does nothing until setAirshipInitialized has been called.
            UAirship
                    .shared()
                    .getAnalytics()
                    .editAssociatedIdentifiers()
                    .addIdentifier(key, value)
                    .apply();
        }
    }

    /**
     * Set the profile custom attribute to the corresponding integer value.
     *
     * @param key   the attribute key
     * @param value the attribute value
     */
    public void setAirshipAttribute(@NonNull String key, int value) {
        setAirshipAttribute(key, String.valueOf(value));
    }

    /**
     * @return whether Airship has been initialized
     */
    public boolean isAirshipInitialized() {
        return mIsAirshipInitialized;
    }

    /**
     * @return whether Crashlytics has been initialized
     */
    public boolean isCrashlyticsInitialized() {
        return mIsCrashlyticsInitialized;
    }

    /**
     * Sets UA initialization success flag.
     */
    public void setAirshipInitialized(@NonNull UAirship airship) {
        Debug.v();
        // The flag is set before the listeners are attached, so attribute writes are accepted from
        // this point on.
        mIsAirshipInitialized = true;

        // Setup listeners for push tokens, received pushes and notification interactions
        airship.getPushManager().addPushTokenListener(token -> {
            Debug.v("Airship - Token: %s", token);
        });
        airship.getPushManager().addPushListener((message, notificationPosted) -> {
            Debug.v("Airship - Notification received");

        });
        airship.getPushManager().setNotificationListener(new NotificationListener() {
            @Override
            public void onNotificationBackgroundAction(@NonNull NotificationInfo notificationInfo, @NonNull NotificationActionButtonInfo actionButtonInfo) {
                Debug.v("Airship - Notification Background Action Tapped");
            }

            @Override
            public void onNotificationDismissed(@NonNull NotificationInfo notificationInfo) {
                Debug.v("Airship - Notification Dismissed");
            }

            @Override
            public boolean onNotificationForegroundAction(@NonNull NotificationInfo notificationInfo, @NonNull NotificationActionButtonInfo actionButtonInfo) {
                Debug.v("Airship - Notification Tapped");
                // Returning false leaves the tap unconsumed here, so Airship's default handling
                // still applies.
                return false;
            }

            @Override
            public boolean onNotificationOpened(@NonNull NotificationInfo notificationInfo) {
                Debug.v("Airship - Notification Opened");
                trackPushNotification(mContext, notificationInfo, R.string.event_opened_push_notification_message);
                // Returning false leaves the open unconsumed, so Airship's default handling still
                // applies.
                return false;
            }

            @Override
            public void onNotificationPosted(@NonNull NotificationInfo notificationInfo) {
                Debug.v("Airship - Notification Posted");
                trackPushNotification(mContext, notificationInfo, R.string.event_received_push_notification_message);
            }
        });
    }

    /**
     * @return whether Localytics has been initialized
     */
    public boolean isLocalyticsInitialized() {
        return mIsLocalyticsInitialized;
    }

    /**
     * Setup third party analytics SDKs.
     *
     * @param application
     */
    @SuppressLint("StaticFieldLeak")
    @VisibleForTesting
    public void setupThirdPartySDKs(@NonNull Application application) {
        // Initialize ad info from SharedPreferences
        updateAdInfo(application.getApplicationContext(), null);

        // Fetch ad info and update values on main looper
        mExecutorService.execute(() -> {
            try {
                // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs
                // on the executor. On any failure the error is logged and the cached value is
                // kept.
                final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application.getApplicationContext());
                // The result is posted back to the main looper, so mAdInfo is only replaced on the
                // main thread.
                new Handler(Looper.getMainLooper()).post(() -> updateAdInfo(application.getApplicationContext(), adInfo));
            } catch (Exception e) {
                Debug.e(e);
            }

        });

        // Initialize facebook if present
        if (FacebookSdk.isInitialized()) {
            String facebookAppId = FacebookSdk.getApplicationId();
            Debug.v("Facebook App Id: %s", facebookAppId);

            // Register for auto-logging of app install, app launch, and in-app purchases
            mFacebookLogger = AppEventsLogger.newLogger(mContext, facebookAppId);
            AppEventsLogger.activateApp(application);
        }

        // Initialize Firebase app

        FirebaseApp firebaseApp = FirebaseApp.initializeApp(mContext);
        Debug.v("firebaseApp: %s", firebaseApp);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        // Initialize Localytics based on key if present
        String localyticsKey = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.localytics_key), null);
        Debug.v("Localytics key: %s", localyticsKey);
        // Localytics is configured only when a key is present. The initialized flag is set last,
        // after the session listener is registered.
        if (localyticsKey != null) {
            // Set the Localytics app key
            Localytics.setOption("ll_app_key", localyticsKey);

            // Automatically capture lifecycle events and periodically flush data
            Localytics.autoIntegrate(application);

            // Register listener to update custom dimensions when a session opens
            Localytics.setAnalyticsListener(new AnalyticsListenerAdapter() {
                @Override
                public void localyticsSessionWillOpen(boolean isFirstEverSessionForInstall,
                                                      boolean isFirstSessionOfCurrentAppVersion,
                                                      boolean isResume) {
                    // Wireless connection info (should always be set regardless of whether profile has been loaded or not)
                    Localytics.setCustomDimension(LocalyticsCustomDimensions.WIFI, String.valueOf(com.qualadex.android.Utils.isWifiConnected(mContext)));

                    Localytics.setCustomDimension(LocalyticsCustomDimensions.APP_NAME, App.getInstance(mContext).getProductName());

                    // Increment session count if this isn't a resumed app session (which we don't want to count as a new "session" as far as analytics are concerned)
                    if (!isResume) {
                        incrementCustomDimension(LocalyticsCustomDimensions.SESSION_COUNT);
                    }

                    // Default custom dimensions for new users
                    if (isFirstEverSessionForInstall) {
                        // Setup defaults for new user
                        Localytics.setCustomDimension(LocalyticsCustomDimensions.HIGHEST_OWNED_PRODUCT_TIER, mContext.getString(R.string.value_na));
                        Localytics.setCustomDimension(LocalyticsCustomDimensions.SUBSCRIPTION_PURCHASE_ORDER, mContext.getString(R.string.value_na));
                        Localytics.setCustomDimension(LocalyticsCustomDimensions.TRIAL, mContext.getString(R.string.value_na));

                        Localytics.setCustomDimension(LocalyticsCustomDimensions.BETA, String.valueOf(false));
                        Localytics.setCustomDimension(LocalyticsCustomDimensions.WEB_APP, String.valueOf(false));
                    }
                }
            });

            mIsLocalyticsInitialized = true;
        }

        // Initialize Crashlytics
        try {
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.setCustomKey(mContext.getString(R.string.property_build_flavor), "production");
            instance.setCustomKey(mContext.getString(R.string.property_build_type), "release");
            instance.setCustomKey(mContext.getString(R.string.property_locale), Locale.getDefault().toString());
            instance.setCustomKey(mContext.getString(R.string.property_layout_direction), mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR ? "LTR" : "RTL");
            // Only the cached id can be set here, because the asynchronous fetch has normally not
            // completed yet.
            if (mAdInfo != null) {
                instance.setCustomKey(mContext.getString(R.string.property_advertising_id), mAdInfo.id);
            }
            // The flag is set only if every key was set without an exception.
            mIsCrashlyticsInitialized = true;
        } catch (Exception e) {
            // Just a fallback to ensure if this fails for any reason it doesn't crash app startup
            Debug.w("Crashlytics setup failed");
        }

        // Initialize AppsFlyer
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();


        // Disable logs
        appsFlyerLib.setDebugLog(false);

        // Start the AppsFlyer SDK
        appsFlyerLib.start(application, "YOUR_APPSFLYER_DEV_KEY");

        // Init Apptimize if key is set
        String apptimizeKey = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.apptimize_key), null);
        if (apptimizeKey != null) {
            Debug.v("Apptimize key: %s", apptimizeKey);
            Apptimize.setup(mContext, apptimizeKey);
        }
    }

    /**
     * Manually sync data.
     */
    public void syncAnalyticsData() {
        Debug.v();
        mExecutorService.execute(new SyncDataTask(mContext));
    }

    /**
     * Tag current screen.
     *
     * @param tagName the tag for the current fragment/screen
     */
    public void tagScreen(@NonNull String tagName) {
        Debug.v("screenTag: %s", tagName);
        // This is the same object as this once initialization has finished.
        if (getInstance().isLocalyticsInitialized()) {
            Localytics.tagScreen(tagName);
        }

        // This is null only if setupThirdPartySDKs has not run.
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, tagName);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    /**
     * Tracks an event name for analytics reports.
     *
     * @param eventResId the event name resource id
     */
    public void trackEvent(@StringRes int eventResId) {
        Debug.v();

        trackEvent(eventResId, new HashMap<>());
    }

    /**
     * Tracks an event name with an extra attribute for analytics reports.
     *
     * @param eventResId   the event name resource id
     * @param properties a hash map of extra attributes to log with the event
     */
    public void trackEvent(@StringRes int eventResId, @NonNull HashMap<String, String> properties) {
        Debug.v();

        AnalyticsInfo analyticsInfo = new AnalyticsInfo();
        // The event name is resolved on the calling thread, before the task is queued.
        analyticsInfo.event = mContext.getString(eventResId);
        // The map is copied so that the queued task is isolated from later changes by the caller.
        analyticsInfo.eventProperties = new HashMap<>(properties);

        // Set task up to process confirmed data
        BaseAnalyticsTask task = new TrackEventTask(mContext);
        task.initAnalyticsTask(analyticsInfo);
        mExecutorService.execute(task);
    }

    /**
     * Tracks a purchase for analytics reports.
     *
     * @param priceCents the price in cents
     * @param properties the purchase properties (productSKU, etc.)
     */
    public void trackPurchase(long priceCents, @NonNull HashMap<String, String> properties) {
        Debug.v();

        AnalyticsInfo analyticsInfo = new AnalyticsInfo();
        analyticsInfo.priceCents = priceCents;
        // The map is copied so that the queued task is isolated from later changes by the caller.
        analyticsInfo.eventProperties = new HashMap<>(properties);

        // Set task up to process confirmed data
        BaseAnalyticsTask task = new TrackPurchaseTask(mContext);
        task.initAnalyticsTask(analyticsInfo);
        mExecutorService.execute(task);
    }

    public void updateLastResetAt() {
        Debug.v();

        String dateReset = com.qualadex.android.Utils.formatCalendarAsISO8601(Calendar.getInstance(), true, false);

        if (isLocalyticsInitialized()) {
            Localytics.setProfileAttribute(mContext.getString(R.string.property_last_progress_reset), dateReset);
        }
        // setAirshipAttribute performs its own Airship initialization check.
        setAirshipAttribute(mContext.getString(R.string.property_last_progress_reset), dateReset);
    }

    /**
     * Update purchased packages information in analytics SDKs.
     */
    public void updatePurchasedPackageInfo() {
        Debug.v();

        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if (user != null) {
            // Packages
            String ownedProducts = UserHelper.getOwnedPackagesString(mContext, user);
            Debug.v("ownedProducts: %s", ownedProducts);

            int subsKeyResourceId = R.string.property_subscription_purchase_order;
            // Uses the highest owned subscription, falling back to the free purchase order. If
            // both are null the code is empty, and the attribute writes below are skipped.
            PurchaseOrderAsset activeSubscription = AssetHelper.loadPurchaseOrderHighestOwned(mContext.getContentResolver(), user, "Subscription");
            if (activeSubscription == null) {
                activeSubscription = AssetHelper.loadPurchaseOrderFree(mContext.getContentResolver());
            }
            String subsPOValueString = getPurchaseOrderAnalyticsCode(activeSubscription);
            Debug.v("subsKeyResourceId: %s, subsPOValueString: %s", subsKeyResourceId, subsPOValueString);

            if (isLocalyticsInitialized()) {
                Localytics.setProfileAttribute(mContext.getString(R.string.property_upgraded_packages), ownedProducts);
                if (!TextUtils.isEmpty(subsPOValueString)) {
                    Localytics.setProfileAttribute(mContext.getString(subsKeyResourceId), subsPOValueString);
                }

                // The dimension is written even when the code is empty, which replaces any earlier
                // value.
                Localytics.setCustomDimension(LocalyticsCustomDimensions.SUBSCRIPTION_PURCHASE_ORDER, subsPOValueString);
            }

            if (isAirshipInitialized()) {
                AssociatedIdentifiers.Editor editor = UAirship
                        .shared()
                        .getAnalytics()
                        .editAssociatedIdentifiers();

                editor.addIdentifier(mContext.getString(R.string.property_upgraded_packages), ownedProducts);

                if (!TextUtils.isEmpty(subsPOValueString)) {
                    editor.addIdentifier(mContext.getString(subsKeyResourceId), subsPOValueString);
                }

                // Both identifiers are applied together in one edit.
                editor.apply();
            }
            // Apptimize receives the full purchase order name, not the short analytics code. This
            // may be the free order.
            if (activeSubscription != null) {
                Apptimize.setUserAttribute(mContext.getString(subsKeyResourceId), activeSubscription.getName());
            }
        }
    }

    /**
     * Update owned product(s) trial status.
     */
    public void updateTrialStatus() {
        Debug.v();

        // Stays false when there is no active user or no owned purchase orders.
        boolean hasTrials = false;

        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if (user != null) {
            List<PurchaseOrderAsset> purchaseOrders = AssetHelper.loadPurchaseOrdersOwned(mContext.getContentResolver(),
                    user, null, false, true, false, false, false);
            for (PurchaseOrderAsset purchaseOrder : purchaseOrders) {
                // One receipt in trial mode is enough to make the flag true.
                if (purchaseOrder.getPurchaseReceipt().isTrialMode()) {
                    hasTrials = true;
                    break;
                }
            }
        }

        if (isLocalyticsInitialized()) {
            Localytics.setProfileAttribute(mContext.getString(R.string.property_trial), String.valueOf(hasTrials));
            Localytics.setCustomDimension(LocalyticsCustomDimensions.TRIAL, String.valueOf(hasTrials));
        }

        // Airship and Apptimize are updated even when Localytics is not initialized.
        setAirshipAttribute(mContext.getString(R.string.property_trial), String.valueOf(hasTrials));
        Apptimize.setUserAttribute(mContext.getString(R.string.property_trial), String.valueOf(hasTrials));
    }

    /**
     * Holds the advertising id and its lat flag. The id may be null when it was read from
     * preferences.
     */
    public class AdInfo {

        public String id;
        public boolean lat;

        AdInfo(String id, boolean lat) {
            this.id = id;
            this.lat = lat;
        }
    }

    /**
     * Does nothing unless the Facebook logger was created during setup.
     */
    private void flush() {
        Debug.v();

        if (mFacebookLogger != null) {
            mFacebookLogger.flush();
        }
    }
}
