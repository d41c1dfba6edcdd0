/*
 * Runs the account activity against an in-process backend server and drives its sign-in, sign-up
 * and forgot-password fragments by typing into fields and clicking. setUp starts the server,
 * points the API base URL property at it and builds the activity. tearDown stops the server,
 * clears the property and destroys the network client, so each test gets its own server. Requests
 * run off the main thread, so the tests use the local waitFor, which sleeps and idles the main
 * looper in turns until a condition holds.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.SplashResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.ForgotPasswordFragment;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.fragment.SignUpFragment;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * The account screens against the backend stand-in: log in, the errors they show, sign up and
 * forgot password.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest {

    private BackendServer mServer;
    private UserAccountActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.startInProcess();
        // The property is set before the activity is built, so the activity's requests are aimed
        // at this test's server.
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, mServer.getBaseUrl());
        mActivity = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        // Runs pending main-thread work so that the first fragment is in the container before a
        // test reads it.
        idle();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(ApiConfig.BASE_URL_PROPERTY);
        // Destroys the NetworkClient fetched for the activity's context once its server has
        // stopped.
        NetworkClient.getInstance(mActivity).destroy();
    }

    @Test
    public void logInStoresTheUserSyncsAndOpensHome() {
        assertTrue(screen() instanceof SignInFragment);
        // The email is typed with mixed case and a trailing space; the stored email checked below
        // is lower-cased and trimmed.
        type(R.id.email, "Student@Example.com ");
        type(R.id.password, "studying123");
        click(R.id.log_in);
        waitFor(mActivity::isFinishing);

        UserAsset user = AssetHelper.loadUser(mActivity, UserHelper.getActiveUser(mActivity));
        assertEquals("student@example.com", user.getEmail());
        assertNotNull(user.getAuthenticationToken());
        // A non-empty navigation group shows that data was synced after the sign-in.
        assertFalse(AssetHelper.loadNavigationItemsByGroupIdWithOwnership(mActivity, 10, null).isEmpty());
        ShadowActivity shadow = shadowOf(mActivity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(UserAccountActivity.USER_ACCOUNT_RESULT_SIGNED_IN,
                shadow.getResultIntent().getIntExtra(UserAccountActivity.EXTRA_USER_ACCOUNT_RESULT_CODE, 0));
        // Besides setting its result, the activity starts the home screen, and the splash results
        // there carry the same result code.
        Intent home = shadow.getNextStartedActivity();
        assertEquals(HomeWidgetActivity.class.getName(), home.getComponent().getClassName());
        SplashResults splashResults = home.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(SplashResults.ARGS_SPLASH_RESULTS);
        assertEquals(UserAccountActivity.USER_ACCOUNT_RESULT_SIGNED_IN, splashResults.userAccountResultCode);
    }

    @Test
    public void anEmptyPasswordIsRequiredAndAWrongOneIsRefused() {
        type(R.id.email, "student@example.com");
        // Focusing the password field and then the email field moves focus off the empty password;
        // that focus change is what shows its required error.
        mActivity.findViewById(R.id.password).requestFocus();
        mActivity.findViewById(R.id.email).requestFocus();
        // The error sits on the TextInputLayout two parents above the EditText.
        assertEquals(mActivity.getString(R.string.ua_required), ((TextInputLayout) mActivity.findViewById(R.id.password).getParent().getParent()).getError());
        assertFalse(mActivity.findViewById(R.id.log_in).isEnabled());

        type(R.id.password, "not-my-password");
        click(R.id.log_in);
        // A refused login shows its message in a dialog, found by using the dialog class's simple
        // name as its tag.
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getSimpleName()) != null);

        CustomDialogFragment dialog = (CustomDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getSimpleName());
        TextView message = dialog.getDialog().findViewById(R.id.subtitle);
        assertEquals(mActivity.getString(R.string.ua_invalid_email_or_password), message.getText().toString());
        // An active user of 0 means nobody is signed in, and log in is enabled again for another
        // try.
        assertEquals(0, UserHelper.getActiveUser(mActivity));
        assertTrue(mActivity.findViewById(R.id.log_in).isEnabled());
    }

    @Test
    public void signUpFromTheLogInScreenCreatesTheAccount() {
        click(R.id.sign_up);
        assertTrue(screen() instanceof SignUpFragment);
        type(R.id.first_name, "Robin");
        type(R.id.email, "robin@example.com");
        type(R.id.password, "password9");
        click(R.id.create_account);
        waitFor(mActivity::isFinishing);

        assertEquals("Robin", AssetHelper.loadUser(mActivity, UserHelper.getActiveUser(mActivity)).getFirstName());
        assertEquals(UserAccountActivity.USER_ACCOUNT_RESULT_ACCOUNT_CREATED,
                shadowOf(mActivity).getResultIntent().getIntExtra(UserAccountActivity.EXTRA_USER_ACCOUNT_RESULT_CODE, 0));
    }

    @Test
    public void forgotPasswordSendsTheLinkThenReturnsToLogInWithTheEmail() {
        click(R.id.forgot_password);
        assertTrue(screen() instanceof ForgotPasswordFragment);
        type(R.id.email, "student@example.com");
        click(R.id.reset_password);
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getSimpleName()) != null);

        CustomDialogFragment dialog = (CustomDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.class.getSimpleName());
        // Confirming the dialog goes back to sign-in with the typed email already filled in.
        assertEquals(mActivity.getString(R.string.ua_check_your_email), dialog.getTitle());
        dialog.getDialog().findViewById(R.id.button_positive).performClick();
        idle();

        assertTrue(screen() instanceof SignInFragment);
        assertEquals("student@example.com", ((TextView) mActivity.findViewById(R.id.email)).getText().toString());
    }

    // ---- Helpers ----

    private Fragment screen() {
        // Returns the fragment now in the container, which the account screens replace one another
        // in.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void type(int id, String text) {
        ((TextView) mActivity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling after the click lets any fragment change it started finish before the next check.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's messages until the condition holds (the requests run on other threads). */
    private static void waitFor(BooleanSupplier condition) {
        // Allows at most 2400 rounds of 50 ms, about two minutes. The final assert turns a timeout
        // into a test failure.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep also fails the test.
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
