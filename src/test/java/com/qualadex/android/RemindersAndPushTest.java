/*
 * Drives each path from outside the screens through its own entry point. These are the update job
 * and the reminder's pending intents, the study alarm and the boot broadcast, the share chooser's
 * result sender, and Airship's push manager, inbox and deep links. A local broadcast to a resumed
 * screen is driven the same way. Analytics is restarted before each test, and results are read
 * from tracked Localytics events, the notification manager and the activities started. Two helpers
 * unpack the navigation item an intent carries and call AppUpdateService's methods by name through
 * reflection. One test swaps in an application that holds the notification permission before its
 * onCreate runs.
 */
package com.qualadex.android;

import static com.qualadex.android.TestHost.texts;
import static com.qualadex.android.TestHost.trackedEvent;
import static com.qualadex.android.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.localytics.androidx.Localytics;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductVarAsset;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.push.NotificationInfo;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What reaches the user outside the screens: the update reminder job, the study goal alarm, the
 * share chooser's callback, Airship's pushes, messages and deep links, and the timed upgrade
 * popup, each from its own entry point.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersAndPushTest {

    private final App mApp = ApplicationProvider.getApplicationContext();
    /**
     * Taken from the application once, and the tests look notifications up in it by id.
     */
    private final NotificationManager mNotificationManager = mApp.getSystemService(NotificationManager.class);

    @Before
    public void startAnalytics() throws Exception {
        // Before the main looper runs what Airship's take-off posted for analytics.
        TestHost.restartAnalytics();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NavigationItemAsset item(Intent intent) {
        // The navigation item travels as a parcelable inside the bundle stored under
        // KEY_INTENT_EXTRA, and an intent without that bundle makes this throw a
        // NullPointerException.
        return intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Only the name is matched, against AppUpdateService's declared methods whatever the
        // target. With overloads, the one called is whichever getDeclaredMethods lists first, and
        // a null target works only for a static method.
        for (Method method : AppUpdateService.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // setAccessible lets the call reach methods that are not public.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void theUpdateReminderIsSpacedCountedAndReportsItsDismissalAndTap() throws Exception {
        // The job asks Play for an update; the Play Store is not here, so it finishes without one.
        AppUpdateService service = Robolectric.buildService(AppUpdateService.class).create().get();
        // onStartJob returning true means the job goes on in the background, so the test then
        // waits until it calls jobFinished.
        assertTrue(service.onStartJob(null));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        // No reminder was posted under its notification id.
        assertNull(shadowOf(mNotificationManager).getNotification(7500));

        // Three reminders a version: at once, then after 3 more days, then after 5 more.
        long t = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1);
        assertTrue(AppUpdateService.shouldDisplayNotification(42, 0, 0, t));
        // Each gap is counted from the last display time t: one millisecond short of it is
        // refused, and the exact day count is allowed.
        assertFalse(AppUpdateService.shouldDisplayNotification(42, 1, t, t + 3 * day - 1));
        assertTrue(AppUpdateService.shouldDisplayNotification(42, 1, t, t + 3 * day));
        assertFalse(AppUpdateService.shouldDisplayNotification(42, 2, t, t + 5 * day - 1));
        assertTrue(AppUpdateService.shouldDisplayNotification(42, 2, t, t + 5 * day));
        // After three displays the same version is never offered again, however long ago the last
        // one was.
        assertFalse(AppUpdateService.shouldDisplayNotification(42, 3, t, t + 100 * day));

        // What the job does when Play offers version 42: post the first reminder and count it. Its
        // tap opens the launch activity.
        invoke(service, "displayNotification", mApp, 42);
        // The count update is static, so it is called with a null target and records display 1 at
        // time t.
        invoke(null, "updateNotificationDisplayCount", mApp, 42, 1, t);
        Notification reminder = shadowOf(mNotificationManager).getNotification(7500);
        assertEquals(NotificationHelper.CHANNEL_APP_UPDATES, reminder.getChannelId());
        assertEquals("Update available", shadowOf(reminder).getContentTitle());

        reminder.deleteIntent.send();
        // The main looper is run so the delete intent has been handled before the event is read,
        // and Prompt Number is the count stored above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", trackedEvent("App Update Notification Dismissed").attributes.get("Prompt Number"));

        reminder.contentIntent.send();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // The click is tracked when SplashActivity is created from the reminder's intent, not when
        // the intent is sent.
        Robolectric.buildActivity(SplashActivity.class, opened).create();
        assertEquals("1", trackedEvent("App Update Notification Clicked").attributes.get("Prompt Number"));
    }

    @Test
    public void theStudyGoalAlarmRemindsASignedInUserAndIsSetAgainAfterABoot() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Set at process start for 19:00 every day.
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        // The first trigger is the next 19:00 still ahead, today or tomorrow, and it repeats
        // daily.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // No one signed in: nothing to remind of.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // With no active user the receiver posts nothing under 7700.
        assertNull(shadowOf(mNotificationManager).getNotification(7700));

        // The seed account, with the product's default goal of 20 a day.
        SeedStore.signIn();
        SeedStore.download(ProductVarAsset.class);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf(mNotificationManager).getNotification(7700);
        assertEquals(NotificationHelper.CHANNEL_GENERAL, reminder.getChannelId());
        assertEquals("Time to study", shadowOf(reminder).getContentTitle());
        // The text takes the goal from the downloaded product variables.
        assertEquals("Goal: 20 questions", shadowOf(reminder).getContentText());

        // A reboot drops alarms; boot completion sets it again.
        mApp.getSystemService(AlarmManager.class).cancel(alarm.operation);
        // Cancelling with the same PendingIntent removes the alarm, as a reboot would.
        assertNull(alarms.peekNextScheduledAlarm());
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm set again at boot fires at the same moment as the first, so boot computes the
        // same next 19:00.
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void theHomeSharePromptShowsOnceAndTheAppChosenToShareWithIsTracked() throws Exception {
        // The home data is synced and the product variable stored before home launches, so the
        // prompt can read it.
        TestHost.start();
        SeedStore.syncHome();
        // The variable's value is itself JSON, so its single quotes carry a backslash escaped once
        // for the Java string, which escapes the quote inside the outer JSON string.
        TestStore.put(ProductVarAsset.class, "[{'id':1790,'name':'home_share_message','value':'{\\'title\\':\\'Studying with a friend?\\'}'}]");
        HomeWidgetActivity home = TestHost.launchHome().get();

        CustomDialogFragment prompt = null;
        // The prompt is found among the home screen's fragments by its title; if it was not shown,
        // prompt stays null and the click below throws.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialogFragment && "Studying with a friend?".equals(((CustomDialogFragment) fragment).getTitle())) {
                prompt = (CustomDialogFragment) fragment;
            }
        }
        prompt.getDialog().findViewById(R.id.button_positive).performClick();
        // The positive button starts a chooser on the home activity.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The user picks an app: the chooser calls back with it, and AppReceiver tracks the share.
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        callback.sendIntent(mApp, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Localytics.Event shared = trackedEvent("Shared");
        // Only the chosen component's package is tracked, as Shared to, and the source type
        // Dashboard comes from the home screen.
        assertEquals("com.example.mail", shared.attributes.get("Shared to"));
        assertEquals("Dashboard", shared.attributes.get("Source Type"));

        // Asked once only.
        int fragments = home.getSupportFragmentManager().getFragments().size();
        // Calling the check again, as a later visit would, adds no fragment because the prompt was
        // already shown.
        ShareHelper.checkHomeShareMessage(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fragments, home.getSupportFragmentManager().getFragments().size());
    }

    /** The app of a user who allowed notifications before this start. */
    public static class NotificationsAllowedApp extends App {
        @Override
        public void onCreate() {
            // The grant comes before super.onCreate so everything App starts, Airship included,
            // already sees notifications allowed.
            shadowOf(this).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            super.onCreate();
        }
    }

    @Test
    @Config(application = NotificationsAllowedApp.class)
    public void pushesAreTrackedAndMessagesAndDeepLinksOpenTheirScreens() throws Exception {
        // Airship took off at process start with the manifest's autopilot; no key was synced.
        UAirship airship = UAirship.shared();
        assertEquals("0000000000000000000000", airship.getAirshipConfigOptions().appKey);
        // Airship posts into the app's general channel.
        assertEquals(NotificationHelper.CHANNEL_GENERAL, airship.getAirshipConfigOptions().notificationChannel);
        assertTrue(airship.getPushManager().getUserNotificationsEnabled());

        NotificationInfo posted = airship.getPushManager().receivePush(new PushMessage(Map.of(
                PushMessage.EXTRA_ALERT, "New questions are in", PushMessage.EXTRA_TITLE, "This week")));
        // Receiving the push tracks it at once, with its title extra as the Message Title.
        assertEquals("This week", trackedEvent("Received Push Notification Message").attributes.get("Message Title"));
        airship.getPushManager().openNotification(posted);
        // The open event's Message ID is the posted notification's id as a string.
        assertEquals(String.valueOf(posted.getNotificationId()),
                trackedEvent("Opened Push Notification Message").attributes.get("Message ID"));

        // An important message opens by itself when the home screen loads the inbox.
        TestHost.start();
        SeedStore.syncHome();
        MessageCenter.shared().getInbox().addMessage(new Message("m1", "Exam week tips",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2), Map.of("important", "true")));
        TestHost.launchHome();
        // Loading home starts the message's ViewActivity by itself and tracks the message as
        // viewed.
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals("m1", item(opened).getExtraBundle().getString("key_message_id"));
        assertEquals("m1", trackedEvent("Viewed Message").attributes.get("Message ID"));
        ViewActivity message = Robolectric.buildActivity(ViewActivity.class, opened).setup().get();
        // The message screen's first text is the message title.
        assertEquals("Exam week tips", texts(message.findViewById(R.id.container)).get(0));

        // A deep link opens its destination over the resumed screen; one naming none is not handled.
        assertTrue(airship.deepLink("qualadex://flashcards/301"));
        // The link's host names the destination and its path the resource id, and the activity is
        // started from the resumed message screen.
        NavigationItemAsset linked = item(shadowOf(message).getNextStartedActivity());
        assertEquals("flashcards", linked.getNavigationDestination());
        assertEquals(301, linked.getResourceId());
        // With an empty host there is no destination, so deepLink reports the link as unhandled.
        assertFalse(airship.deepLink("qualadex:///301"));
    }

    @Test
    public void theTimedUpgradePopupOpensTheUpgradeScreenOverTheResumedScreenOnly() throws Exception {
        NavigationItemAsset messages = new NavigationItemAsset();
        messages.setNavigationDestination("messages");
        // A ViewActivity showing messages is set up to be the resumed screen.
        Bundle bundle = FragmentFactory.buildIntentBundle(messages, null);
        ActivityController<ViewActivity> screen = Robolectric.buildActivity(ViewActivity.class,
                new Intent(mApp, ViewActivity.class).putExtra(BaseActivity.KEY_INTENT_EXTRA, bundle)).setup();

        // Sent from App's timer thread once the Remote Config delay has passed.
        Thread timer = new Thread(() -> LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(App.BROADCAST_UPGRADE_SCREEN)));
        timer.start();
        // join makes sure the broadcast was sent before the main looper runs, and
        // LocalBroadcastManager delivers it there.
        timer.join();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationItemAsset upgrade = item(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals("purchase_order", upgrade.getNavigationDestination());
        // The upgrade screen is opened with Timed Popup as its source type.
        assertEquals("Timed Popup", upgrade.getExtraBundle().getString(mApp.getString(R.string.property_source_type)));

        screen.pause();
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(App.BROADCAST_UPGRADE_SCREEN));
        shadowOf(Looper.getMainLooper()).idle();
        // After pause the screen is no longer resumed, so the same broadcast starts nothing.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
