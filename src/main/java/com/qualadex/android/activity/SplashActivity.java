package com.qualadex.android.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.android.AppUpdateService;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.SplashResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserHelper.UpgradeStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher. With no signed-in user it opens the sign-in screen, which stores and syncs the
 * user; with one it syncs first. Then it opens the home screen with the launch results
 * (SplashResults): how the account screen ended, and whether an upgrade screen opens on top.
 */
public class SplashActivity extends AppCompatActivity {

    private final ActivityResultLauncher<Intent> mUserAccountLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::processUserAccountResult);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v("intent: %s", getIntent());

        // Opened from the app update notification.
        if (AppUpdateService.PUSH_NOTIFICATION_APP_UPDATE_ACTION.equals(getIntent().getAction())) {
            AppUpdateService.notificationClicked(this, getIntent());
        }

        if (savedInstanceState == null) {
            UserAsset user = AssetHelper.loadUser(this, UserHelper.getActiveUser(this));
            if (user == null) {
                showSignIn();
            } else {
                syncAndOpenHome(user);
            }
        }
    }

    private void showSignIn() {
        NavigationItemAsset signIn = new NavigationItemAsset();
        signIn.setNavigationDestination(UserAccountActivity.DESTINATION_USER_ACCOUNT);
        signIn.getExtraBundle().putInt(UserAccountActivity.KEY_USER_ACTION, UserAccountActivity.USER_ACTION_LOG_IN);
        mUserAccountLauncher.launch(new Intent(this, UserAccountActivity.class)
                .putExtra(BaseActivity.KEY_INTENT_EXTRA, FragmentFactory.buildIntentBundle(signIn, null)));
    }

    /**
     * The account screen has stored and synced the user; without a user (backed out) the app
     * closes.
     */
    private void processUserAccountResult(ActivityResult result) {
        Debug.v("resultCode: %d", result.getResultCode());
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            openHome(result.getData().getIntExtra(UserAccountActivity.EXTRA_USER_ACCOUNT_RESULT_CODE, 0));
        } else {
            finish();
        }
    }

    /**
     * Syncs off the main thread; the home screen opens after it, also when offline, with what is
     * stored.
     */
    private void syncAndOpenHome(@NonNull UserAsset user) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            boolean synced = SyncUtils.syncUser(getApplicationContext(), user);
            Debug.v("synced: %b", synced);
            runOnUiThread(() -> openHome(0));
            executorService.shutdown();
        });
    }

    private void openHome(int userAccountResultCode) {
        if (isFinishing()) {
            return;
        }
        SplashResults splashResults = new SplashResults();
        splashResults.userAccountResultCode = userAccountResultCode;
        UpgradeStatus.Status status = UserHelper.getUpgradeStatus(this).status;
        // A new account that can upgrade sees the onboarding upgrade screen; a returning user
        // sees the upgrade screen once after the trial has ended.
        boolean newAccount = userAccountResultCode == UserAccountActivity.USER_ACCOUNT_RESULT_ACCOUNT_CREATED;
        splashResults.showOnboardingUpgrade = newAccount && status == UpgradeStatus.Status.UPGRADE_AVAILABLE;
        splashResults.showUpgrade = !newAccount && status == UpgradeStatus.Status.TRIAL_EXPIRED && !UserHelper.hasViewedUpgradeScreenPopup(this);
        Debug.v("splashResults: %s", splashResults);

        NavigationItemAsset home = new NavigationItemAsset();
        home.setNavigationDestination("home");
        Bundle bundle = FragmentFactory.buildIntentBundle(home, null);
        bundle.putParcelable(SplashResults.ARGS_SPLASH_RESULTS, splashResults);
        startActivity(new Intent(this, HomeWidgetActivity.class).putExtra(BaseActivity.KEY_INTENT_EXTRA, bundle));
        finish();
    }
}
