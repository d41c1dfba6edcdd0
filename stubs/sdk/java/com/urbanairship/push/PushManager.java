/*
 * Stand-in for the Urban Airship SDK's push manager (see ../UAirship.java). It keeps the user
 * notification setting and the listeners. No push service is here, so no token arrives and token
 * listeners are only kept; a push is delivered through receivePush, and a posted notification is
 * opened through openNotification, each calling the listeners as the SDK does.
 */
package com.urbanairship.push;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushManager {

    private final List<PushTokenListener> mPushTokenListeners = new CopyOnWriteArrayList<>();
    private final List<PushListener> mPushListeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger mNextNotificationId = new AtomicInteger(1000);
    private volatile NotificationListener mNotificationListener;
    private volatile boolean mUserNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return mUserNotificationsEnabled;
    }

    public void addPushTokenListener(@NonNull PushTokenListener listener) {
        mPushTokenListeners.add(listener);
    }

    public void addPushListener(@NonNull PushListener listener) {
        mPushListeners.add(listener);
    }

    public void setNotificationListener(@Nullable NotificationListener listener) {
        mNotificationListener = listener;
    }

    /**
     * A push arrives. It is posted as a notification when it has an alert and user notifications
     * are on; the push listeners hear of it either way, the notification listener when posted.
     *
     * @return the posted notification, or null for a push that was not posted
     */
    @Nullable
    public NotificationInfo receivePush(@NonNull PushMessage message) {
        NotificationInfo info = null;
        if (mUserNotificationsEnabled && !TextUtils.isEmpty(message.getAlert())) {
            info = new NotificationInfo(message, mNextNotificationId.getAndIncrement());
        }
        for (PushListener listener : mPushListeners) {
            listener.onPushReceived(message, info != null);
        }
        NotificationListener notificationListener = mNotificationListener;
        if (info != null && notificationListener != null) {
            notificationListener.onNotificationPosted(info);
        }
        return info;
    }

    /** The user opens a posted notification; true when the notification listener consumed it. */
    public boolean openNotification(@NonNull NotificationInfo info) {
        NotificationListener notificationListener = mNotificationListener;
        return notificationListener != null && notificationListener.onNotificationOpened(info);
    }
}
