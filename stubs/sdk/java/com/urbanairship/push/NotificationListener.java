/*
 * Stand-in for the Urban Airship SDK's notification listener (see PushManager.java). The boolean
 * answers say whether the listener consumed the open or the tap.
 */
package com.urbanairship.push;

import androidx.annotation.NonNull;

public interface NotificationListener {

    void onNotificationPosted(@NonNull NotificationInfo notificationInfo);

    boolean onNotificationOpened(@NonNull NotificationInfo notificationInfo);

    boolean onNotificationForegroundAction(@NonNull NotificationInfo notificationInfo, @NonNull NotificationActionButtonInfo actionButtonInfo);

    void onNotificationBackgroundAction(@NonNull NotificationInfo notificationInfo, @NonNull NotificationActionButtonInfo actionButtonInfo);

    void onNotificationDismissed(@NonNull NotificationInfo notificationInfo);
}
