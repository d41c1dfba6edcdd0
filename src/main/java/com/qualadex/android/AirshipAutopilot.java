/*
 * Supplies the Airship SDK with its configuration and connects the app to it once the SDK is
 * ready. createAirshipConfigOptions reads the key and secret from product variables, checks them,
 * and builds the options. onAirshipReady tells analytics on the main thread, logs channel id
 * changes, and turns on user notifications when the general channel is enabled. It then installs
 * two listeners that send message-center opens and deep links to the app's own screens. Both
 * listeners use the application context captured at ready time, and the deep-link listener casts
 * it to App to find the resumed activity.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;

public class AirshipAutopilot extends Autopilot {

    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context) {
        Debug.v();

        // loadProductVar gets a null fallback, so appKey and appSecret are null when no product
        // variable is set; the isValidKey checks below decide what reaches the builder.
        String appKey = AssetHelper.loadProductVar(context, context.getString(R.string.airship_app_key), null);
        String appSecret = AssetHelper.loadProductVar(context, context.getString(R.string.airship_app_secret), null);

        // Fall back to stub keys when the configured ones are missing or invalid
        if (!MessageHelper.isValidKey(appKey)) {
            appKey = "0000000000000000000000";
        }
        if (!MessageHelper.isValidKey(appSecret)) {
            appSecret = "0000000000000000000000";
        }
        // Only the key is logged, not the secret.
        Debug.v("appKey: %s", appKey);

        AirshipConfigOptions.Builder builder = AirshipConfigOptions.newBuilder();

        builder
                .setSite("US")
                .setAppKey(appKey)
                .setAppSecret(appSecret)
                .setNotificationChannel("hlt_notification_channel_general")
                .setNotificationAccentColor(ContextCompat.getColor(context, R.color.primary))
                .setNotificationIcon(R.drawable.ic_notification)
                .setUrlAllowListScopeOpenUrl(new String[]{"*"});

        return builder.build();
    }

    @Override
    public void onAirshipReady(@NonNull UAirship airship) {
        Debug.v();

        // Context references for airship
        final Context applicationContext = UAirship.getApplicationContext();

        // Notify analytics on the main thread that airship is ready.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper hands Analytics the airship instance on the main thread,
        // whatever thread onAirshipReady runs on.
        handler.post(() -> {
            Analytics.getInstance().setAirshipInitialized(airship);
        });

        // Track any changes to channelId and log them
        UAirship.shared().getChannel().addChannelListener(channelId -> {
            Debug.v("Airship channelId: %s", channelId);
        });

        // User notifications are only switched on here, never off; when the general channel is
        // disabled, the push manager's current setting is left as it is.
        if (NotificationHelper.isGeneralChannelEnabled(applicationContext)) {
            UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        }

        // Show message center messages inside the app
        MessageCenter.shared().setOnShowMessageCenterListener(messageId -> {
            Debug.v("messageId: %s", messageId);
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

            // An id the inbox doesn't hold gives null, and navigation then falls back to the full
            // messages list instead of a single message.
            Message message = MessageCenter.shared().getInbox().getMessage(messageId);
            if (message != null) {
                navigationItemAsset.setNavigationDestination("internal_message");
                navigationItemAsset.getExtraBundle().putString("key_message_id", message.getMessageId());
                // The viewed-message event is tracked only when a concrete message was found.
                MessageHelper.trackOpenMessageEvent(applicationContext, message, R.string.event_viewed_message);
            } else {
                navigationItemAsset.setNavigationDestination("messages");
            }

            Intent intent = new Intent(applicationContext, ViewActivity.class);
            intent.putExtra("key_intent_extra", FragmentFactory.buildIntentBundle(navigationItemAsset, null));
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);

            return true;
        });

        UAirship.shared().setDeepLinkListener(deeplink -> {
            Debug.v("deeplink: %s", deeplink);
            // The cast requires the application context to be an App; getResumedActivity gives the
            // most recently resumed activity, or null when none is resumed.
            Activity resumedActivity = ((App)applicationContext).getResumedActivity();
            if (resumedActivity != null) {
                NavigationItemAsset navigationItemAsset = Utils.getNavigationItemAssetFromUri(applicationContext, Uri.parse(deeplink));
                Debug.v("navigationItemAsset: %s", navigationItemAsset);
                if (navigationItemAsset != null) {
                    FragmentFactory.startDeeplinkNavigationItem(resumedActivity, navigationItemAsset);
                    return true;
                }
            }

            // False is returned when no activity is resumed or the URI maps to no navigation item,
            // which leaves the link to Airship's default handling.
            return false;
        });
    }

}
