/*
 * Stand-in for the Urban Airship SDK's push token listener (see PushManager.java).
 */
package com.urbanairship.push;

import androidx.annotation.NonNull;

public interface PushTokenListener {

    void onPushTokenUpdated(@NonNull String token);
}
