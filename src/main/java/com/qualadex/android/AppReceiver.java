/*
 * Receives broadcasts and acts on each by its action string. A completed share goes to
 * ShareHelper, the study-goal alarm shows its notification, boot completion schedules the
 * study-goal reminder again, and the app-update action reports a dismissed update notification.
 * Intents with a null or unknown action are ignored.
 */
package com.qualadex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppReceiver extends BroadcastReceiver {

    /* BroadcastReceiver */

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.v("intent: %s", intent);
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.qualadex.fnp.action_share":
                    Debug.v("Share action completed");
                    ShareHelper.onShareCompleted(context, intent);
                    break;
                case "com.qualadex.fnp.study_goal_alarm":
                    Debug.v("Study goal push notification");
                    StudyGoalHelper.showPushNotification(context);
                    break;
                case "android.intent.action.BOOT_COMPLETED":
                    Debug.v("Boot completed");
                    StudyGoalHelper.schedulePushNotification(context);
                    break;
                // This matches the delete intent that AppUpdateService attaches to its
                // notification, so it fires when the user dismisses that notification.
                case AppUpdateService.PUSH_NOTIFICATION_APP_UPDATE_ACTION:
                    Debug.v("App update notification was canceled");
                    AppUpdateService.notificationCanceled(context, intent);
                    break;
            }
        }
    }

}
