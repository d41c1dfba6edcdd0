/*
 * Stand-in for the Urban Airship SDK's push listener (see PushManager.java).
 */
package com.urbanairship.push;

import androidx.annotation.NonNull;

public interface PushListener {

    void onPushReceived(@NonNull PushMessage message, boolean notificationPosted);
}
