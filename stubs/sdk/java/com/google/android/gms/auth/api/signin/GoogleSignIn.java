/*
 * Stand-in for Google Sign-In (play-services-auth, which no registry here serves; its options and
 * account classes come real with play-services-base, and Tasks is real). There is no Google
 * account service on this machine: the sign-in screen (internal.SignInHubActivity, declared in the
 * app's manifest as the SDK's own manifest would declare it) closes at once as a user who cancels,
 * and the result it gives fails with GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The account the sign-in screen's result carries, or the failure it reports. */
    @NonNull
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        int statusCode = data != null
                ? data.getIntExtra(SignInHubActivity.EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                : GoogleSignInStatusCodes.SIGN_IN_CANCELLED;
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
