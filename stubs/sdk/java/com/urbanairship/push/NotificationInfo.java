/*
 * Stand-in for the Urban Airship SDK's notification info (see PushManager.java): a posted push and
 * the id of its notification.
 */
package com.urbanairship.push;

import androidx.annotation.NonNull;

public class NotificationInfo {

    private final PushMessage mMessage;
    private final int mNotificationId;

    public NotificationInfo(@NonNull PushMessage message, int notificationId) {
        mMessage = message;
        mNotificationId = notificationId;
    }

    @NonNull
    public PushMessage getMessage() {
        return mMessage;
    }

    public int getNotificationId() {
        return mNotificationId;
    }
}
