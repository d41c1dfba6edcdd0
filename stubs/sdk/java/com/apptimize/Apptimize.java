/*
 * Stand-in for the Apptimize A/B testing SDK, which no registry here serves. It keeps the app key
 * and the user attributes it is given; with no server to fetch experiments from, no experiment is
 * running, so every ApptimizeVar answers its default, as the SDK does before its first sync.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Apptimize {

    private static String sAppKey;
    private static final Map<String, String> sUserAttributes = new HashMap<>();

    private Apptimize() {
    }

    public static synchronized void setup(Context context, String appKey) {
        sAppKey = appKey;
    }

    public static synchronized void setUserAttribute(String name, String value) {
        sUserAttributes.put(name, value);
    }

    /** The key given to {@link #setup}, or null before it. */
    public static synchronized String getAppKey() {
        return sAppKey;
    }

    /** The value last set for the attribute, or null. */
    public static synchronized String getUserAttribute(String name) {
        return sUserAttributes.get(name);
    }
}
