package com.qualadex.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * The app's notification channels, whether the user lets them through, and the state of the
 * modal that asks the user to turn notifications on: whether the dashboard may still show it, and
 * its cool-down (once shown, it waits NOTIFICATION_MODAL_COOL_DOWN before showing again).
 */
public final class NotificationHelper {

    public static final String CHANNEL_GENERAL = "hlt_notification_channel_general";
    public static final String CHANNEL_APP_UPDATES = "hlt_notification_channel_app_updates";

    static final long NOTIFICATION_MODAL_COOL_DOWN = TimeUnit.DAYS.toMillis(7);
    static final int REQUEST_CODE_POST_NOTIFICATIONS = 7600;

    private static final String PREFS_ELIGIBLE_FOR_DASHBOARD_NOTIFICATION_MODAL = "prefs_eligible_for_dashboard_notification_modal";
    private static final String PREFS_NOTIFICATION_MODAL_SHOWN_AT = "prefs_notification_modal_shown_at";
    private static final String PREFS_NOTIFICATION_PERMISSION_REQUESTED = "prefs_notification_permission_requested";

    private NotificationHelper() {
    }

    // ------------------------------------------------------------------------------------------------------
    // Channels
    // ------------------------------------------------------------------------------------------------------

    /**
     * Creates the general and the app-update channels; creating an existing channel only renames it.
     */
    public static void setupNotificationChannels(@NonNull Context context) {
        Debug.v();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_GENERAL,
                    context.getString(R.string.notification_channel_general), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_APP_UPDATES,
                    context.getString(R.string.notification_channel_app_updates), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Whether the app's notifications are on (on API 33 and later: the permission is granted) and
     * the general channel is not blocked.
     */
    public static boolean isGeneralChannelEnabled(@NonNull Context context) {
        return isChannelEnabled(context, CHANNEL_GENERAL);
    }

    private static boolean isChannelEnabled(@NonNull Context context, @NonNull String channelId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (!notificationManager.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Asks the user to let the channel's notifications through: the system's permission prompt on
     * API 33 and later while it may still be shown; otherwise the system settings screen of the
     * app's notifications, or of the channel when only the channel is blocked.
     */
    public static void startNotificationsRequest(@NonNull Activity activity, @NonNull String channelId) {
        Debug.v("channelId: %s", channelId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // After the user has declined twice the system no longer shows the prompt: the
            // rationale flag is then false again although it was asked before.
            boolean requested = preferences.getBoolean(PREFS_NOTIFICATION_PERMISSION_REQUESTED, false);
            if (!requested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                preferences.edit().putBoolean(PREFS_NOTIFICATION_PERMISSION_REQUESTED, true).apply();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
                return;
            }
        }

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------------------
    // Notification modal
    // ------------------------------------------------------------------------------------------------------

    /**
     * True until the dashboard has shown the modal and turned this off.
     */
    public static boolean isEligibleForDashboardNotificationModal(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_ELIGIBLE_FOR_DASHBOARD_NOTIFICATION_MODAL, true);
    }

    public static void setEligibleForDashboardNotificationModal(@NonNull Context context, boolean eligible) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFS_ELIGIBLE_FOR_DASHBOARD_NOTIFICATION_MODAL, eligible).apply();
    }

    /**
     * Whether the cool-down since the modal was last shown is over; true when it was never shown
     * or the cool-down was reset.
     */
    public static boolean isNotificationModalCoolDownFinished(@NonNull Context context) {
        long shownAt = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREFS_NOTIFICATION_MODAL_SHOWN_AT, 0);
        return shownAt == 0 || System.currentTimeMillis() >= shownAt + NOTIFICATION_MODAL_COOL_DOWN;
    }

    /**
     * Starts the cool-down: the modal has just been shown.
     */
    public static void updateNotificationModalCoolDownState(@NonNull Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREFS_NOTIFICATION_MODAL_SHOWN_AT, System.currentTimeMillis()).apply();
    }

    /**
     * Ends the cool-down, so the modal may show again at once.
     */
    public static void resetNotificationModalCoolDown(@NonNull Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREFS_NOTIFICATION_MODAL_SHOWN_AT).apply();
    }
}
