package com.qualadex.android.activity;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SplashResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.BaseUserAccountFragment;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.user.UserPasswordReset;
import com.qualadex.android.model.user.UserRegistration;
import com.qualadex.android.model.user.UserSignIn;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.signin.SignInService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Hosts the account screens: log in, sign up and forgot password, picked by the extra
 * "key_user_action" of its navigation item (FragmentFactory). Signing in or up stores the user and
 * its token as the active user and syncs; then the activity ends with RESULT_OK and the
 * "extra_user_account_result_code" extra for whoever started it for a result (the launcher), or
 * opens the home screen itself.
 */
public class UserAccountActivity extends BaseActivity {

    public static final String DESTINATION_USER_ACCOUNT = "user_account";
    public static final String KEY_USER_ACTION = "key_user_action";
    public static final int USER_ACTION_LOG_IN = 100;
    public static final int USER_ACTION_SIGN_UP = 101;
    public static final int USER_ACTION_RESET_PASSWORD = 103;

    /**
     * How the screen ended, for SplashResults.userAccountResultCode: 201 signed in, 202 a new
     * account made with email.
     */
    public static final String EXTRA_USER_ACCOUNT_RESULT_CODE = "extra_user_account_result_code";
    public static final int USER_ACCOUNT_RESULT_SIGNED_IN = 201;
    public static final int USER_ACCOUNT_RESULT_ACCOUNT_CREATED = 202;

    private static final String KEY_EMAIL = "key_email";
    private static final String SIGN_IN_PATH = "sign_in";
    private static final String PASSWORD_PATH = "password";
    /** The backend's answer to a sign-up it refuses (e.g. the email is taken). */
    private static final int HTTP_UNPROCESSABLE_ENTITY = 422;

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    public int getContentView() {
        return R.layout.activity_view;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v("navigationItemAsset: %s", mNavigationItemAsset);

        mNavigationItemAsset.setNavigationDestination(DESTINATION_USER_ACCOUNT);
        if (savedInstanceState == null) {
            mFragmentManager.beginTransaction().replace(R.id.container, FragmentFactory.getFragment(mContext, mNavigationItemAsset)).commit();
        }

    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * Shows the account screen the navigation item's user action names, over the current one
     * (back returns to it).
     */
    public void showUserAction(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        Fragment fragment = FragmentFactory.getFragment(mContext, navigationItemAsset);
        if (fragment != null) {
            mFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }

    public boolean isFacebookLoginEnabled() {
        return !TextUtils.isEmpty(getString(R.string.facebook_app_id));
    }

    public void startFacebookLogin() {
        Debug.v();
        SignInService.signIn(this, SignInService.FACEBOOK, new ThirdPartySignInCallback(true));
    }

    public void startGoogleLogin() {
        Debug.v();
        SignInService.signIn(this, SignInService.GOOGLE, new ThirdPartySignInCallback(false));
    }

    /**
     * Signs in with email and password, or with a Facebook or Google token; with createAccount
     * it signs up instead (first name, email and password). On success the user and its token
     * are stored as the active user and synced, then the screen ends; a failure shows a dialog.
     */
    public void signIn(@Nullable String email, @Nullable String password, @Nullable String facebookAuthenticationToken,
                       @Nullable String googleAuthenticationToken, @Nullable String firstName, boolean createAccount) {
        Debug.v("email: %s, createAccount: %b", email, createAccount);
        String body = createAccount
                ? new UserRegistration(firstName, email, password).toString()
                : new UserSignIn(email, password, facebookAuthenticationToken, googleAuthenticationToken).toString();
        int resultCode = createAccount ? USER_ACCOUNT_RESULT_ACCOUNT_CREATED : USER_ACCOUNT_RESULT_SIGNED_IN;

        new NetworkClient.Builder(mContext)
                .setMethod(NetworkClient.Method.POST)
                .setUrl(createAccount ? getUserUrl(null) : getUserUrl(SIGN_IN_PATH))
                .setRequestBody(body)
                .setPostExecuteTask(new NetworkClient.PostExecuteTask() {
                    @Override
                    public void success(Response response) {
                        storeUserAndSync(response);
                    }

                    @Override
                    public void failed(Response response) {
                    }
                })
                .setCallback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                        finishSignedIn(resultCode);
                    }

                    @Override
                    public void failed(Response response) {
                        if (createAccount) {
                            showError(R.string.ua_sign_up_failed, getErrorMessage(response, HTTP_UNPROCESSABLE_ENTITY, R.string.ua_email_taken));
                        } else {
                            showError(R.string.ua_sign_in_failed, getErrorMessage(response, HttpURLConnection.HTTP_UNAUTHORIZED, R.string.ua_invalid_email_or_password));
                        }
                    }
                })
                .buildAndExecute();
    }

    /**
     * Asks the backend to send the user a link to reset the password; on success the log-in
     * screen follows with the email filled in.
     */
    public void requestPasswordReset(@NonNull String email) {
        Debug.v("email: %s", email);
        new NetworkClient.Builder(mContext)
                .setMethod(NetworkClient.Method.POST)
                .setUrl(getUserUrl(PASSWORD_PATH))
                .setRequestBody(new UserPasswordReset(email).toString())
                .setCallback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                        if (isFinishing()) {
                            return;
                        }
                        new CustomDialogFragment.Builder(mContext)
                                .setTitle(R.string.ua_check_your_email)
                                .setSubTitle(getString(R.string.ua_reset_password_sent, email))
                                .setPositiveButton(R.string.ua_ok, (dialog, which) -> showLogIn(email))
                                .setCancelable(false)
                                .create()
                                .show();
                    }

                    @Override
                    public void failed(Response response) {
                        showError(R.string.ua_reset_password_failed, getErrorMessage(response, HttpURLConnection.HTTP_NOT_FOUND, R.string.ua_email_not_found));
                    }
                })
                .buildAndExecute();
    }

    // ------------------------------------------------------------------------------------------------------
    // Helper Methods
    // ------------------------------------------------------------------------------------------------------

    private static String getUserUrl(@Nullable String path) {
        Uri.Builder builder = Uri.parse(ApiConfig.getBaseUrl()).buildUpon().appendEncodedPath(UserAsset.class.getAnnotation(Api.class).path());
        if (path != null) {
            builder.appendEncodedPath(path);
        }
        return builder.build().toString();
    }

    /**
     * On the request's worker thread: stores the user the backend answered, makes it the active
     * user and syncs. A failure here turns the response into a failure for the callback.
     */
    private void storeUserAndSync(@NonNull Response response) {
        UserAsset userAsset = AssetFactory.createAssetFromResponse(UserAsset.class, response.content);
        if (userAsset == null || TextUtils.isEmpty(userAsset.getAuthenticationToken())) {
            response.successful = false;
            response.content = getString(R.string.api_bad_request);
            return;
        }
        try {
            ArrayList<ContentProviderOperation> operations = userAsset.createInsertDatabaseOperations();
            getContentResolver().applyBatch(DatabaseContract.AUTHORITY, operations);
        } catch (Exception e) {
            Debug.e(e);
            response.successful = false;
            response.content = getString(R.string.api_bad_request);
            return;
        }
        UserHelper.setActiveUser(mContext, userAsset.getId());

        if (!SyncUtils.syncUser(mContext, userAsset)) {
            response.successful = false;
            response.content = getString(R.string.api_bad_request);
        }
    }

    private void finishSignedIn(int userAccountResultCode) {
        Debug.v("userAccountResultCode: %d", userAccountResultCode);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ACCOUNT_RESULT_CODE, userAccountResultCode));
        // Started for a result, the caller goes on to the home screen; else it opens here, told
        // how the account screen ended.
        if (getCallingActivity() == null) {
            NavigationItemAsset home = new NavigationItemAsset();
            home.setNavigationDestination("home");
            SplashResults splashResults = new SplashResults();
            splashResults.userAccountResultCode = userAccountResultCode;
            Bundle bundle = FragmentFactory.buildIntentBundle(home, null);
            bundle.putParcelable(SplashResults.ARGS_SPLASH_RESULTS, splashResults);
            startActivity(new Intent(mContext, HomeWidgetActivity.class).putExtra(KEY_INTENT_EXTRA, bundle));
        }
        finish();
    }

    /**
     * The message for a failed request: the expected rejection's own message, the one for no
     * connection (status 999), else the generic one.
     */
    @NonNull
    private String getErrorMessage(@NonNull Response response, int rejectedStatus, @StringRes int rejectedMessage) {
        if (response.status == rejectedStatus) {
            return getString(rejectedMessage);
        }
        return getString(response.status == 999 ? R.string.check_your_internet_connection : R.string.api_bad_request);
    }

    private void showError(@StringRes int title, @Nullable String message) {
        Debug.v("message: %s", message);
        enableButtons();
        if (isFinishing()) {
            return;
        }
        new CustomDialogFragment.Builder(mContext)
                .setTitle(title)
                .setSubTitle(message)
                .setPositiveButton(R.string.ua_ok, null)
                .create()
                .show();
    }

    private void showLogIn(@NonNull String email) {
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mNavigationItemAsset);
        navigationItemAsset.getExtraBundle().putInt(KEY_USER_ACTION, USER_ACTION_LOG_IN);
        navigationItemAsset.getExtraBundle().putString(KEY_EMAIL, email);
        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mFragmentManager.beginTransaction().replace(R.id.container, SignInFragment.newInstance(navigationItemAsset)).commit();
    }

    /**
     * Buttons of the shown account screen are disabled while a request runs; this turns them
     * back on.
     */
    private void enableButtons() {
        Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof BaseUserAccountFragment && fragment.getView() != null) {
            ((BaseUserAccountFragment) fragment).enableAllButtons(true);
        }
    }

    /**
     * Signs in with the token a Facebook or Google sign-in gives; a cancel turns the buttons back on.
     */
    private class ThirdPartySignInCallback implements SignInService.Callback {

        private final boolean mFacebook;

        ThirdPartySignInCallback(boolean facebook) {
            mFacebook = facebook;
        }

        @Override
        public void onSignedIn(String token, String email) {
            signIn(email, null, mFacebook ? token : null, mFacebook ? null : token, null, false);
        }

        @Override
        public void onCancel() {
            Debug.v("facebook: %b", mFacebook);
            enableButtons();
        }
    }
}
