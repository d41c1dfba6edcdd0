/*
 * Stand-in for Google Sign-In's client (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public class GoogleSignInClient {

    private final Activity mActivity;

    GoogleSignInClient(@NonNull Activity activity) {
        mActivity = activity;
    }

    /** The intent of the sign-in screen, to start for a result. */
    @NonNull
    public Intent getSignInIntent() {
        return new Intent(mActivity, SignInHubActivity.class);
    }
}
