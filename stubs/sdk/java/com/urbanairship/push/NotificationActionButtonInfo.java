/*
 * Stand-in for the Urban Airship SDK's notification button info (see NotificationListener.java):
 * the id of the tapped button.
 */
package com.urbanairship.push;

import androidx.annotation.NonNull;

public class NotificationActionButtonInfo {

    private final String mButtonId;

    public NotificationActionButtonInfo(@NonNull String buttonId) {
        mButtonId = buttonId;
    }

    @NonNull
    public String getButtonId() {
        return mButtonId;
    }
}
