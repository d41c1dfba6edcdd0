/*
 * Stand-in for the Urban Airship SDK (core), which no registry here serves. There is no Airship
 * server here: no channel is registered and no push token arrives, so their listeners are only
 * kept. Autopilot.automaticTakeOff makes the shared instance, which keeps the config options, the
 * push manager, the channel, the analytics identifiers and the deep link listener. deepLink(String)
 * follows a deep link as a tapped push or message would: through the listener.
 */
package com.urbanairship;

import android.content.Context;

import androidx.annotation.NonNull;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sShared;

    private final Context mApplicationContext;
    private final AirshipConfigOptions mConfigOptions;
    private final PushManager mPushManager = new PushManager();
    private final AirshipChannel mChannel = new AirshipChannel();
    private final Analytics mAnalytics = new Analytics();
    private volatile DeepLinkListener mDeepLinkListener;

    private UAirship(Context applicationContext, AirshipConfigOptions configOptions) {
        mApplicationContext = applicationContext;
        mConfigOptions = configOptions;
    }

    static synchronized boolean isFlying(Context applicationContext) {
        return sShared != null && sShared.mApplicationContext == applicationContext;
    }

    static synchronized UAirship takeOff(Context applicationContext, AirshipConfigOptions configOptions) {
        sShared = new UAirship(applicationContext, configOptions);
        return sShared;
    }

    /** The instance made by take-off; throws before it. */
    @NonNull
    public static synchronized UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("TakeOff must be called first");
        }
        return sShared;
    }

    @NonNull
    public static Context getApplicationContext() {
        return shared().mApplicationContext;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return mConfigOptions;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public AirshipChannel getChannel() {
        return mChannel;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public void setDeepLinkListener(DeepLinkListener listener) {
        mDeepLinkListener = listener;
    }

    /** Hands the link to the deep link listener; false when there is none or it did not handle it. */
    public boolean deepLink(@NonNull String deepLink) {
        DeepLinkListener listener = mDeepLinkListener;
        return listener != null && listener.onDeepLink(deepLink);
    }
}
