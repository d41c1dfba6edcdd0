/*
 * Exercises NotificationHelper's dashboard-modal flags and its route to turning on the general
 * channel, both on the shared Robolectric application. The first test walks the eligibility flag
 * and the cool-down through set, start and reset. The second shows that the channel counts as
 * enabled only with the POST_NOTIFICATIONS grant and an importance other than none. It also shows
 * that the request goes to the permission prompt or to the channel's settings screen accordingly.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final Application mApp = ApplicationProvider.getApplicationContext();

    @Test
    public void theModalCoolsDownOnceShownUntilReset() {
        // On a fresh application the user starts eligible, and no cool-down is running.
        assertTrue(NotificationHelper.isEligibleForDashboardNotificationModal(mApp));
        assertTrue(NotificationHelper.isNotificationModalCoolDownFinished(mApp));

        NotificationHelper.setEligibleForDashboardNotificationModal(mApp, false);
        assertFalse(NotificationHelper.isEligibleForDashboardNotificationModal(mApp));

        // Recording that the modal was shown starts the cool-down, and the reset call ends it at
        // once.
        NotificationHelper.updateNotificationModalCoolDownState(mApp);
        assertFalse(NotificationHelper.isNotificationModalCoolDownFinished(mApp));
        NotificationHelper.resetNotificationModalCoolDown(mApp);
        assertTrue(NotificationHelper.isNotificationModalCoolDownFinished(mApp));
    }

    @Test
    public void theGeneralChannelNeedsThePermissionAndAnOpenChannel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The channel exists from App's start, since it is fetched below, but without the
        // permission it counts as off.
        assertFalse(NotificationHelper.isGeneralChannelEnabled(mApp));
        // Without the permission the request is the system's prompt.
        NotificationHelper.startNotificationsRequest(activity, NotificationHelper.CHANNEL_GENERAL);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(NotificationHelper.isGeneralChannelEnabled(mApp));

        // A channel the user blocked is turned back on in its settings screen.
        NotificationManager notificationManager = mApp.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel(NotificationHelper.CHANNEL_GENERAL);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        // Passing the fetched channel back with IMPORTANCE_NONE is how the test blocks it under
        // the same id.
        notificationManager.createNotificationChannel(channel);
        assertFalse(NotificationHelper.isGeneralChannelEnabled(mApp));
        NotificationHelper.startNotificationsRequest(activity, NotificationHelper.CHANNEL_GENERAL);
        // With the permission granted but the channel blocked, the request opens that channel's
        // settings instead of prompting.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(NotificationHelper.CHANNEL_GENERAL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
