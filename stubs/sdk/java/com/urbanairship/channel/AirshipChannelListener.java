/*
 * Stand-in for the Urban Airship SDK's channel listener (see AirshipChannel.java).
 */
package com.urbanairship.channel;

import androidx.annotation.NonNull;

public interface AirshipChannelListener {

    void onChannelCreated(@NonNull String channelId);
}
