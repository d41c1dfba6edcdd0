/*
 * Stand-in for the Urban Airship SDK's channel (see ../UAirship.java). A channel is made by
 * registering with the Airship server, which is not here, so the listeners are kept and no
 * channel is created.
 */
package com.urbanairship.channel;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AirshipChannel {

    private final List<AirshipChannelListener> mListeners = new CopyOnWriteArrayList<>();

    public void addChannelListener(@NonNull AirshipChannelListener listener) {
        mListeners.add(listener);
    }
}
