/*
 * Stand-in for the Urban Airship SDK's Autopilot (see UAirship.java). As the SDK does, it takes off
 * from the manifest: automaticTakeOff reads the application meta-data com.urbanairship.autopilot,
 * creates that Autopilot subclass, asks it for the config options, takes off with them and hands
 * the shared UAirship to onAirshipReady. The SDK calls it from a provider its AAR merges into the
 * manifest; this stand-in brings no manifest, so the app's own start-up has to call it.
 */
package com.urbanairship;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public class Autopilot {

    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    /** The options to take off with; null takes off with none. */
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context) {
        return null;
    }

    public void onAirshipReady(@NonNull UAirship airship) {
    }

    /**
     * Takes off once per application with the autopilot the manifest names; does nothing when it
     * names none.
     */
    public static synchronized void automaticTakeOff(@NonNull Context context) {
        Context application = context.getApplicationContext();
        if (UAirship.isFlying(application)) {
            return;
        }

        String className;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            className = info.metaData == null ? null : info.metaData.getString(AUTOPILOT_MANIFEST_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (className == null) {
            return;
        }

        Autopilot autopilot;
        try {
            autopilot = (Autopilot) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Unable to create autopilot " + className, e);
        }

        UAirship airship = UAirship.takeOff(application, autopilot.createAirshipConfigOptions(application));
        autopilot.onAirshipReady(airship);
    }
}
