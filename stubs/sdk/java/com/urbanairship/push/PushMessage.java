/*
 * Stand-in for the Urban Airship SDK's push message (see PushManager.java): the data of a push,
 * keyed as Airship sends it.
 */
package com.urbanairship.push;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_TITLE = "com.urbanairship.title";

    private final Map<String, String> mData;

    public PushMessage(@NonNull Map<String, String> data) {
        mData = new HashMap<>(data);
    }

    /** The notification text; a push without one is silent. */
    public String getAlert() {
        return mData.get(EXTRA_ALERT);
    }

    public String getTitle() {
        return mData.get(EXTRA_TITLE);
    }
}
