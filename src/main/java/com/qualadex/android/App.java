/*
 * Application class that starts the app's services when the process starts and tracks which
 * activities are started and resumed. onCreate sets up notification channels, analytics, purchase
 * orders, and update and reminder scheduling. It then takes off Airship and registers itself both
 * as a process lifecycle observer and for activity callbacks. The activity callbacks keep a
 * started-activity count, which schedules a user sync when it falls to zero, and a list of resumed
 * activities that getResumedActivity reads. Each time the process comes to the foreground, a
 * remote config value is fetched and may arm a timer that broadcasts a request for the upgrade
 * screen.
 */
package com.qualadex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.sync.SyncUserService;
import com.urbanairship.Autopilot;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class App extends MultiDexApplication implements LifecycleEventObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Local broadcast action sent when the timed upgrade popup fires; listeners register for this
     * string through LocalBroadcastManager.
     */
    public static final String BROADCAST_UPGRADE_SCREEN = "broadcast_upgrade_screen";

    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means no activity
     * is visible.
     */
    private int activityCount = 0;
    /**
     * Resumed activities with the newest at index 0; each is added on resume and removed on pause.
     */
    private ArrayList<Activity> resumedActivities = new ArrayList<>();

    /**
     * Both policies only log violations through penaltyLog instead of crashing.
     */
    private void setStrictMode() {

        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectAll()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());
    }

    /**
     * Reads "timedUpgradePopup" as a number of minutes after fetching Remote Config. A failed
     * fetch, or a value of 0 or less, schedules nothing.
     */
    public void checkTimedUpgradePopupTest() {
        Debug.v();

        // Refer to FireBase RemoteConfig to sync with timer popup duration
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // With a 3600-second minimum interval, any fetchAndActivate within an hour of the last
        // fetch uses cached values instead of contacting the server.
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build());

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        Debug.v("FRC updated: %b", updated);

                        long duration = remoteConfig.getValue("timedUpgradePopup").asLong();
                        Debug.v("FRC value: %s", duration);

                        // A value of 5, for example, schedules the task after
                        // TimeUnit.MINUTES.toMillis(5) = 300000 ms.
                        if (duration > 0) {
                            Timer timer = new Timer();
                            // The TimerTask runs on the Timer's own background thread, so the
                            // status check and the broadcast happen there.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Debug.v("FRC times up!");

                                    UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(App.this);
                                    Debug.v("upgradeStatus: %s", upgradeStatus.status);
                                    // Any status other than NO_UPGRADE_AVAILABLE or
                                    // NOT_UPGRADEABLE_APP counts as a user who can upgrade, so the
                                    // upgrade screen is requested.
                                    if (!(UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status) ||
                                            UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status))) {
                                        Debug.v("User is free, request upgrade screen");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPGRADE_SCREEN));
                                    }
                                }
                            }, TimeUnit.MINUTES.toMillis(duration));
                        }
                    }
                });
    }

    @Nullable
    public Activity getResumedActivity() {
        // Index 0 holds the most recently resumed activity that has not paused since; the result
        // is null once every activity has paused.
        return resumedActivities.size() > 0 ? resumedActivities.get(0) : null;
    }

    /* Application.ActivityLifecycleCallbacks */

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        Debug.v();
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Debug.v();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Debug.v();
        // Removes the first matching entry; an activity that isn't in the list leaves the list
        // unchanged.
        resumedActivities.remove(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Debug.v();
        // Inserting at index 0 keeps the newest resumed activity first for getResumedActivity.
        resumedActivities.add(0, activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Debug.v();
        activityCount++;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Debug.v();
        // The pre-decrement tests the count after this stop, so the sync is scheduled exactly when
        // the last started activity stops, for example when the count goes from 1 to 0.
        if (--activityCount == 0) {
            // Schedule a user sync once no activity is started.
            Debug.v("Starting user sync.");
            SyncUserService.schedule(getApplicationContext());
        }
    }

    /* Application */

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();

        // Setup any notification channels on init.
        NotificationHelper.setupNotificationChannels(App.this);

        // Initialize analytics.
        Analytics.initialize(App.this);

        // Initialize purchase order helper.
        PurchaseOrderHelper.getInstance(App.this);

        // Schedule app update checks
        AppUpdateService.schedule(App.this);

        // Schedule the daily study goal reminder; AppReceiver schedules it again after a reboot.
        StudyGoalHelper.schedulePushNotification(App.this);

        // Take off Airship with the autopilot the manifest names, as the SDK's own start-up does
        // before the app's code runs; here it follows the channels and analytics it uses.
        Autopilot.automaticTakeOff(App.this);

        // Register lifecycle event observer to app process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(App.this);

        // Register activity lifecycle callbacks to app process.
        registerActivityLifecycleCallbacks(App.this);
    }

    /* LifecycleEventObserver */

    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {

        // Only the foreground and background transitions are handled; all other events are ignored.
        switch (event) {
            // These events come from ProcessLifecycleOwner, so they mark the whole process
            // entering and leaving the foreground, not single activities.
            case ON_START:
                Debug.v("App is in Foreground");
                // Each visit to the foreground may time an upgrade popup for the resumed activity.
                checkTimedUpgradePopupTest();
                break;
            case ON_STOP:
                Debug.v("App is in Background");
                break;
        }
    }

    /* Custom methods */

    public boolean isAppRunning() {
        // True while at least one activity is started, going by the counter that onActivityStarted
        // and onActivityStopped keep.
        return activityCount != 0;
    }

}
