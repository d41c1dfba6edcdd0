/*
 * Stand-in for the Localytics analytics SDK, which no registry here serves. Nothing is uploaded:
 * options, custom dimensions and profile attributes are kept and readable, tagged screens and
 * events are logged in readable lists. autoIntegrate follows the app's activities: a session opens
 * when an activity resumes with none open, and the listener hears whether it is the install's first
 * session, the first of this app version (both kept in preferences, as the SDK keeps them on the
 * device), or a resume within 15 s of the last pause. Custom dimensions are kept in the same
 * preferences once integrated; what an earlier application was given is dropped by autoIntegrate.
 */
package com.localytics.androidx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.PackageInfoCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    private static final long SESSION_TIMEOUT_MS = 15000;
    private static final String PREFS_NAME = "localytics";
    private static final String PREF_DIMENSION = "custom_dimension_";
    private static final String PREF_SESSION_OPENED = "session_opened";
    private static final String PREF_APP_VERSION = "app_version";

    private static final Map<String, Object> sOptions = new HashMap<>();
    private static final Map<Integer, String> sCustomDimensions = new HashMap<>();
    private static final Map<String, Object> sProfileAttributes = new HashMap<>();
    private static final List<String> sTaggedScreens = new ArrayList<>();
    private static final List<Event> sTaggedEvents = new ArrayList<>();
    private static SharedPreferences sPreferences;
    private static AnalyticsListener sAnalyticsListener;
    private static boolean sSessionOpen;
    private static long sLastPauseAt = -1;

    private Localytics() {
    }

    public static synchronized void setOption(@NonNull String key, Object value) {
        sOptions.put(key, value);
    }

    /** Starts following the application's activities; loads the custom dimensions kept for it. */
    public static synchronized void autoIntegrate(@NonNull Application application) {
        sPreferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sCustomDimensions.clear();
        for (Map.Entry<String, ?> entry : sPreferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(PREF_DIMENSION)) {
                sCustomDimensions.put(Integer.parseInt(entry.getKey().substring(PREF_DIMENSION.length())), (String) entry.getValue());
            }
        }
        sProfileAttributes.clear();
        sTaggedScreens.clear();
        sTaggedEvents.clear();
        sAnalyticsListener = null;
        sSessionOpen = false;
        sLastPauseAt = -1;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                openSession(application);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                synchronized (Localytics.class) {
                    sSessionOpen = false;
                    sLastPauseAt = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    private static void openSession(Application application) {
        AnalyticsListener listener;
        boolean isFirst;
        boolean isUpgrade;
        boolean isResume;
        synchronized (Localytics.class) {
            if (sSessionOpen) {
                return;
            }
            sSessionOpen = true;
            long version;
            try {
                version = PackageInfoCompat.getLongVersionCode(
                        application.getPackageManager().getPackageInfo(application.getPackageName(), 0));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            isFirst = !sPreferences.getBoolean(PREF_SESSION_OPENED, false);
            isUpgrade = sPreferences.getLong(PREF_APP_VERSION, -1) != version;
            isResume = sLastPauseAt >= 0 && SystemClock.elapsedRealtime() - sLastPauseAt < SESSION_TIMEOUT_MS;
            sPreferences.edit().putBoolean(PREF_SESSION_OPENED, true).putLong(PREF_APP_VERSION, version).apply();
            listener = sAnalyticsListener;
        }
        if (listener != null) {
            listener.localyticsSessionWillOpen(isFirst, isUpgrade, isResume);
        }
    }

    public static synchronized void setAnalyticsListener(@Nullable AnalyticsListener listener) {
        sAnalyticsListener = listener;
    }

    /** Sets the dimension's value; null clears it. */
    public static synchronized void setCustomDimension(int dimension, @Nullable String value) {
        if (value == null) {
            sCustomDimensions.remove(dimension);
        } else {
            sCustomDimensions.put(dimension, value);
        }
        if (sPreferences != null) {
            sPreferences.edit().putString(PREF_DIMENSION + dimension, value).apply();
        }
    }

    @Nullable
    public static synchronized String getCustomDimension(int dimension) {
        return sCustomDimensions.get(dimension);
    }

    public static synchronized void setProfileAttribute(@NonNull String attribute, @Nullable String value) {
        sProfileAttributes.put(attribute, value);
    }

    /** Adds to the attribute's number; an attribute without one starts from 0. */
    public static synchronized void incrementProfileAttribute(@NonNull String attribute, long value) {
        Object current = sProfileAttributes.get(attribute);
        sProfileAttributes.put(attribute, (current instanceof Long ? (Long) current : 0L) + value);
    }

    public static synchronized void tagScreen(@NonNull String screen) {
        sTaggedScreens.add(screen);
    }

    public static synchronized void tagEvent(@NonNull String eventName, @Nullable Map<String, String> attributes) {
        tagEvent(eventName, attributes, 0);
    }

    /** An event that raises the customer's value (in cents, as the SDK counts it). */
    public static synchronized void tagEvent(@NonNull String eventName, @Nullable Map<String, String> attributes, long customerValueIncrease) {
        sTaggedEvents.add(new Event(eventName, attributes, customerValueIncrease));
    }

    @Nullable
    public static synchronized Object getOption(@NonNull String key) {
        return sOptions.get(key);
    }

    /** A String from setProfileAttribute, a Long from incrementProfileAttribute, or null. */
    @Nullable
    public static synchronized Object getProfileAttribute(@NonNull String attribute) {
        return sProfileAttributes.get(attribute);
    }

    @NonNull
    public static synchronized List<String> getTaggedScreens() {
        return new ArrayList<>(sTaggedScreens);
    }

    @NonNull
    public static synchronized List<Event> getTaggedEvents() {
        return new ArrayList<>(sTaggedEvents);
    }

    /** A tagged event: its name, a copy of its attributes and the customer value it adds. */
    public static final class Event {

        public final String name;
        public final Map<String, String> attributes;
        public final long customerValueIncrease;

        Event(String name, Map<String, String> attributes, long customerValueIncrease) {
            this.name = name;
            this.attributes = attributes == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(attributes));
            this.customerValueIncrease = customerValueIncrease;
        }
    }
}
