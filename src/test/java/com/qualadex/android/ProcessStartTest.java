/*
 * Checks what the application's start leaves behind and what follows from it. The first test reads
 * the channels and the periodic job left by Robolectric's own start of the app. It then runs
 * onCreate a second time, after forgetting analytics, to check what Analytics binds to. The second
 * test feeds SDK keys through the store, tracks events and identity, and reads them back from the
 * SDKs and from the log. The third starts and stops two activities to show that the user sync is
 * scheduled only when the last one stops.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.util.Log;

import androidx.test.core.app.ApplicationProvider;

import com.apptimize.Apptimize;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.localytics.androidx.Localytics;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.ProductVarAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The process start: App.onCreate, the analytics it starts, and the user sync it schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {

    /**
     * Robolectric creates the manifest's application, App, and runs its onCreate before each test.
     */
    private final App mApp = ApplicationProvider.getApplicationContext();

    @Test
    public void onCreateSetsUpTheChannelsAnalyticsAndTheUpdateJob() throws Exception {
        NotificationManager notificationManager = mApp.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("hlt_notification_channel_general"));
        assertNotNull(notificationManager.getNotificationChannel("hlt_notification_channel_app_updates"));

        // 7500 is the update job's id; the job repeats every 16 hours and is kept across reboots.
        JobInfo updateJob = mApp.getSystemService(JobScheduler.class).getPendingJob(7500);
        assertEquals(TimeUnit.HOURS.toMillis(16), updateJob.getIntervalMillis());
        assertTrue(updateJob.isPersisted());

        TestHost.forgetAnalytics();
        // onCreate runs again here, after the analytics reset, so the assertions below check the
        // instance this call sets up.
        mApp.onCreate();
        assertSame(mApp, Analytics.getInstance().mContext);
        assertEquals(mApp.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
        assertNotNull(Analytics.getInstance().mFirebaseAnalytics);
        assertTrue(Analytics.getInstance().isCrashlyticsInitialized());
    }

    @Test
    public void trackedEventsAndIdentityReachTheSdks() throws Exception {
        // The SDK keys come from the backend as product variables; Facebook starts from its
        // provider and the manifest's app id. Its background work, which waits on a network that
        // is not here, gets threads of its own rather than the AsyncTask pool later tests' loaders use.
        TestStore.put(ProductVarAsset.class, "[{'id':1,'name':'localytics_key','value':'ll-key'},{'id':2,'name':'apptimize_key','value':'ap-key'}]");
        FacebookSdk.setExecutor(Executors.newCachedThreadPool());
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Debug logging of app events puts each event's JSON into ShadowLog under
        // FacebookSDK.AppEvents, where the last assertion looks for it.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        TestHost.forgetAnalytics();
        Analytics.initialize(mApp);
        Analytics analytics = Analytics.getInstance();
        assertEquals("ll-key", Localytics.getOption("ll_app_key"));
        assertEquals("ap-key", Apptimize.getAppKey());
        assertEquals(mApp.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());

        HashMap<String, String> properties = new HashMap<>();
        properties.put(mApp.getString(R.string.property_source), "Home");
        analytics.trackEvent(R.string.event_shared, properties);
        // Changing the map after the call must not change the tracked event, which still reads
        // Home below.
        properties.put(mApp.getString(R.string.property_source), "changed after the call");
        analytics.incrementCustomDimension(Analytics.LocalyticsCustomDimensions.SESSION_COUNT);
        // Two increments give the dimension the value "2" that is checked below.
        analytics.incrementCustomDimension(Analytics.LocalyticsCustomDimensions.SESSION_COUNT);
        analytics.identify(new HashMap<>(Collections.singletonMap("Plan", "Trial")));
        // The amount, 1999, comes back as the purchase event's customer value increase.
        analytics.trackPurchase(1999, new HashMap<>());
        // Work queued by the calls above is run to its end before anything is read back.
        TestHost.drain(analytics);

        // Tagged events keep their order, with the share first and the purchase second, so
        // identify and the dimension add no tagged events.
        Localytics.Event event = Localytics.getTaggedEvents().get(0);
        // The resource strings give the event name Shared and the attribute key Source.
        assertEquals("Shared", event.name);
        assertEquals("Home", event.attributes.get("Source"));
        Localytics.Event purchase = Localytics.getTaggedEvents().get(1);
        assertEquals(mApp.getString(R.string.event_purchase), purchase.name);
        assertEquals(1999, purchase.customerValueIncrease);
        assertEquals("2", Localytics.getCustomDimension(Analytics.LocalyticsCustomDimensions.SESSION_COUNT));
        // identify sends the same attribute to both Localytics and Apptimize.
        assertEquals("Trial", Localytics.getProfileAttribute("Plan"));
        assertEquals("Trial", Apptimize.getUserAttribute("Plan"));
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.contains("\"_eventName\":\"Shared\"") && log.msg.contains("\"Source\":\"Home\"")));
    }

    @Test
    public void theUserSyncIsScheduledWhenTheLastStartedActivityStops() {
        JobScheduler jobScheduler = mApp.getSystemService(JobScheduler.class);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Both activities are resumed in turn, and the second, set up last, is the app's resumed
        // one.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(mApp.isAppRunning());
        assertSame(second.get(), mApp.getResumedActivity());

        first.pause().stop();
        // Stopping one activity while another is still started schedules nothing under id 7501.
        assertNull(jobScheduler.getPendingJob(7501));
        second.pause().stop();
        // Once no activity is started the sync job appears, and it may run on any network.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobScheduler.getPendingJob(7501).getNetworkType());
        assertNull(mApp.getResumedActivity());
    }
}
