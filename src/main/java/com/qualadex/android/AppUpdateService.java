/*
 * Periodic job that asks Google Play whether a newer app version exists and, if one does, shows an
 * update notification a limited number of times per version. schedule registers the job once.
 * onStartJob checks availability, then reads from shared preferences how many times and when the
 * notification was last shown for that version code. shouldDisplayNotification decides, and when
 * it allows, the notification is posted and the increased count and the time are stored. The
 * notification's delete intent comes back through AppReceiver; notificationCanceled and
 * notificationClicked report analytics with the stored count as the prompt number.
 */
package com.qualadex.android;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.qualadex.android.analytics.Analytics;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AppUpdateService extends JobService {
    /**
     * Used as the action of both the launch intent and the delete intent, so receivers can tell
     * taps and dismissals of this notification apart from other intents.
     */
    public static final String PUSH_NOTIFICATION_APP_UPDATE_ACTION = "com.qualadex.fnp.app_update_push_notification";
    public static final String ARGS_APP_UPDATE_AVAILABLE_VERSION_CODE = "args_app_update_available_version_code";
    /**
     * Per-version key prefixes: the available version code is appended, so version 42 gives keys
     * ending in 42 and each new version starts again at count 0.
     */
    private static final String PREFS_NOTIFICATION_DISPLAYED_COUNT_X = "prefs_app_update_notification_displayed_count_";
    private static final String PREFS_NOTIFICATION_DISPLAYED_TIME_X = "prefs_app_update_notification_displayed_time_";
    private static final int APP_UPDATE_NOTIFICATION_ID = 7500;
    private static final int JOB_ID = 7500;

    /**
     * Tapping the notification opens the app's launch activity with the update action and version
     * code; dismissing it broadcasts the same action and extras to AppReceiver.
     */
    private void displayNotification(@NonNull Context context, int availableVersionCode) {
        Debug.v("Triggering push notification");

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.qualadex.fnp");
        launchIntent.setAction(PUSH_NOTIFICATION_APP_UPDATE_ACTION);
        launchIntent.putExtra(ARGS_APP_UPDATE_AVAILABLE_VERSION_CODE, availableVersionCode);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task, removing
        // any activities already in it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int requestCode = 0;
        // FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent, so the extras carry the
        // latest version code; FLAG_IMMUTABLE stops the sender from filling in or changing them.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, flags);

        Intent deleteIntent = new Intent(context, AppReceiver.class);
        deleteIntent.setAction(PUSH_NOTIFICATION_APP_UPDATE_ACTION);
        deleteIntent.putExtra(ARGS_APP_UPDATE_AVAILABLE_VERSION_CODE, availableVersionCode);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, requestCode, deleteIntent, flags);

        // Title and text come from product variables when set, and otherwise from the string
        // resources.
        String contentTitle = AssetHelper.loadProductVar(context, context.getString(R.string.product_var_app_update_notification_title), context.getString(R.string.app_update_notification_title));
        String contentText = AssetHelper.loadProductVar(context, context.getString(R.string.product_var_app_update_notification_text),  context.getString(R.string.app_update_notification_text));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "hlt_notification_channel_app_updates")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deletePendingIntent);

        // The fixed ID means a new post replaces any update notification still showing.
        NotificationManagerCompat.from(context).notify(APP_UPDATE_NOTIFICATION_ID, builder.build());
    }

    @NonNull
    private static HashMap<String, String> getAnalyticsProperties(@NonNull Context context, @NonNull Intent intent) {
        Debug.v();
        HashMap<String, String> properties = new HashMap<>();
        // Determine prompt number from availableVersionCode
        int availableVersionCode = intent.getIntExtra(ARGS_APP_UPDATE_AVAILABLE_VERSION_CODE, 0);
        int displayCount = getNotificationDisplayCount(context, availableVersionCode);
        String promptNumber = String.valueOf(displayCount);
        // Update analytics properties
        properties.put(context.getString(R.string.property_prompt_number), promptNumber);
        return properties;
    }

    /**
     * Returns 0 for a version code never shown.
     */
    private static int getNotificationDisplayCount(@NonNull Context context, int availableVersionCode) {
        Debug.v();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = PREFS_NOTIFICATION_DISPLAYED_COUNT_X + availableVersionCode;
        int count = prefs.getInt(key, 0);
        Debug.v("count: %d", count);
        return count;
    }

    /**
     * Returns 0 for a version code never shown; with count 0 the time is not consulted.
     */
    private static long getNotificationLastDisplayedTime(@NonNull Context context, int availableVersionCode) {
        Debug.v();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = PREFS_NOTIFICATION_DISPLAYED_TIME_X + availableVersionCode;
        long time = prefs.getLong(key, 0);
        Debug.v("time: %d", time);
        return time;
    }

    public static void notificationCanceled(@NonNull Context context, @NonNull Intent intent) {
        Debug.v();
        Analytics.getInstance().trackEvent(R.string.event_app_update_notification_dismissed, getAnalyticsProperties(context, intent));
    }

    public static void notificationClicked(@NonNull Context context, @NonNull Intent intent) {
        Debug.v();
        Analytics.getInstance().trackEvent(R.string.event_app_update_notification_clicked, getAnalyticsProperties(context, intent));
    }

    /**
     * Schedules only when no job with JOB_ID is pending, so calling this at every app start keeps
     * the existing schedule instead of resetting it.
     */
    public static void schedule(@NonNull Context context) {
        Debug.v();
        // Schedule the job to check for app updates.
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            JobInfo pendingJob = jobScheduler.getPendingJob(JOB_ID);
            Debug.v("pendingJob: %s", pendingJob);

            if (pendingJob == null) {
                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context.getApplicationContext(), AppUpdateService.class))
                        .setPersisted(true) // Persist after reboot
                        .setPeriodic(TimeUnit.HOURS.toMillis(16),
                                TimeUnit.HOURS.toMillis(12)); // 16 hour interval with a 12 hour flex window.

                JobInfo jobInfo = builder.build();
                Debug.v("scheduling job");
                jobScheduler.schedule(jobInfo);
            }
        }
    }

    /**
     * Decides from how often the notification was already shown for this version. Count 0 shows at
     * once, count 1 waits 3 days after the last display, count 2 waits 5 days, and 3 or more never
     * shows. For example, with count 1 and last display at t, time t plus 2 days gives false and t
     * plus 3 days gives true, since the test is strictly less-than. availableVersionCode is only
     * logged.
     */
    public static boolean shouldDisplayNotification(int availableVersionCode, int notificationDisplayCount, long notificationLastDisplayTime, long time) {
        Debug.v("availableVersionCode: %d, notificationDisplayCount: %d, notificationLastDisplayTime: %s, time: %s",
                availableVersionCode, notificationDisplayCount, notificationLastDisplayTime, time);
        boolean displayNotification = true;

        switch (notificationDisplayCount) {
            case 0:
                // Always show the first notification immediately.
                Debug.v("First notification.");
                break;
            case 1:
                // Show the second notification after 3 days.
                Debug.v("Second notification.");
                if (time < notificationLastDisplayTime + TimeUnit.DAYS.toMillis(3)) {
                    displayNotification = false;
                }
                break;
            case 2:
                // Show the third notification after 5 days.
                Debug.v("Third notification.");
                if (time < notificationLastDisplayTime + TimeUnit.DAYS.toMillis(5)) {
                    displayNotification = false;
                }
                break;
            default:
                displayNotification = false;
                break;
        }

        Debug.v("displayNotification: %b", displayNotification);
        return displayNotification;
    }

    @SuppressLint("ApplySharedPref")
    private static void updateNotificationDisplayCount(@NonNull Context context, int availableVersionCode, int count, long time) {
        Debug.v();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countKey = PREFS_NOTIFICATION_DISPLAYED_COUNT_X + availableVersionCode;
        String timeKey = PREFS_NOTIFICATION_DISPLAYED_TIME_X + availableVersionCode;
        prefs.edit()
                .putInt(countKey, count)
                .putLong(timeKey, time)
                .commit();
    }

    /* JobService */

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.v();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Debug.v("App update service started");

        final Context context = getApplicationContext();

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            Debug.v("updateAvailability: %d", appUpdateInfo.updateAvailability());
            // Other availability states skip the notification but still reach jobFinished below.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                Debug.v("App update is available");
                int availableVersionCode = appUpdateInfo.availableVersionCode();
                int notificationDisplayCount = getNotificationDisplayCount(context, availableVersionCode);
                long notificationLastDisplayTime = getNotificationLastDisplayedTime(context, availableVersionCode);
                long time = System.currentTimeMillis();
                boolean displayNotification = shouldDisplayNotification(availableVersionCode, notificationDisplayCount, notificationLastDisplayTime, time);
                Debug.v("displayNotification: %b", displayNotification);
                if (displayNotification) {
                    displayNotification(context, availableVersionCode);
                    // The count rises only after the notification is posted, and the current time
                    // becomes the base for the next delay.
                    ++notificationDisplayCount;
                    updateNotificationDisplayCount(context, availableVersionCode, notificationDisplayCount, time);
                }
            }

            // Finish the job.
            jobFinished(jobParameters, false);
        });

        appUpdateInfoTask.addOnFailureListener(e -> {
            Debug.v("failure: %s", e);
            // Finish the job.
            jobFinished(jobParameters, false);
        });

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Debug.v("params: %s", params);
        // False asks for no retry when the system stops the job early.
        return false;
    }

}
