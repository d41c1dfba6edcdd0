/*
 * Stand-in for the Facebook Login SDK's result (see LoginManager): the access token a log-in
 * grants.
 */
package com.facebook.login;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(@NonNull AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    @NonNull
    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
