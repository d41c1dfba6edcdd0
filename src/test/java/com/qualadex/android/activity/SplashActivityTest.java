/*
 * Starts the launcher activity with the intent the package manager resolves for the app, then
 * follows the activities it starts. With no user signed in, it goes through the sign-in screen,
 * and the test hands that screen's result back to the launcher by hand. With a user already signed
 * in, the launcher syncs the navigation data itself before moving on. Both paths end in
 * assertOpensHome, which checks the home intent's navigation item and splash results.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.SeedStore;
import com.qualadex.android.SplashResults;
import com.qualadex.android.R;
import com.qualadex.android.TestHost;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher, as the system starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void startStandIn() throws Exception {
        TestHost.start();
        SeedStore.server();
    }

    /**
     * Resolves the same intent a device's launcher sends, so the activity the manifest marks as
     * launcher is the one started.
     */
    private static Intent launcherIntent() {
        android.content.Context context = ApplicationProvider.getApplicationContext();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static Intent nextStarted(Activity activity) {
        // The one-slot array lets the lambda keep the intent it polled, because a lambda can
        // capture only effectively final locals. Each poll removes one intent from the queue, so
        // the intent has to be stored rather than fetched again.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertOpensHome(Intent intent, int userAccountResultCode) {
        assertEquals(HomeWidgetActivity.class.getName(), intent.getComponent().getClassName());
        NavigationItemAsset item = intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
        // Both extras sit in the same bundle, stored under KEY_INTENT_EXTRA.
        SplashResults results = intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(SplashResults.ARGS_SPLASH_RESULTS);
        assertEquals("home", item.getNavigationDestination());
        assertEquals(userAccountResultCode, results.userAccountResultCode);
        // A trial with time left: no upgrade screen on top.
        assertFalse(results.showUpgrade || results.showOnboardingUpgrade);
    }

    @Test
    public void withNoUserItOpensTheSignInAndAfterItTheHomeScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent signIn = nextStarted(splash);
        assertEquals(UserAccountActivity.class.getName(), signIn.getComponent().getClassName());

        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, signIn).setup().get();
        // Started for a result, as the launcher's request does on a device.
        shadowOf(account).setCallingActivity(splash.getComponentName());
        ((EditText) account.findViewById(R.id.email)).setText(SeedStore.EMAIL);
        ((EditText) account.findViewById(R.id.password)).setText(SeedStore.PASSWORD);
        account.findViewById(R.id.log_in).performClick();
        // The sign-in request runs off the main thread, so the test polls until the activity
        // finishes.
        waitFor(account::isFinishing);
        // Started for a result, the sign-in leaves opening the home screen to the launcher.
        assertNull(shadowOf(account).getNextStartedActivity());
        // Robolectric does not deliver one activity's result to another on its own, so the
        // sign-in's result code and intent are passed to the launcher as the answer to the signIn
        // request.
        shadowOf(splash).receiveResult(signIn, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());

        assertOpensHome(nextStarted(splash), UserAccountActivity.USER_ACCOUNT_RESULT_SIGNED_IN);
    }

    @Test
    public void withAUserItSyncsAndThenOpensTheHomeScreen() throws Exception {
        SeedStore.signIn();
        // The dashboard group is absent before the launcher runs, so finding it afterwards shows
        // that the launcher's own sync stored it.
        assertNull(AssetHelper.loadNavigationGroupByName(ApplicationProvider.getApplicationContext(), "dashboard_nav"));

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        // The account result code is 0 because no sign-in screen ran on this path.
        assertOpensHome(nextStarted(splash), 0);
        assertNotNull(AssetHelper.loadNavigationGroupByName(splash, "dashboard_nav"));
    }
}
