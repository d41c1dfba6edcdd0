/*
 * Stand-in for the Facebook and Google sign-in services, which can't be had here (a sign-in
 * service is not rebuilt): no Facebook app or Google account is on this machine, so every sign-in
 * ends as a user who cancels it.
 */
package com.qualadex.signin;

import android.app.Activity;

public final class SignInService {

    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE = "google";

    /** Told how a sign-in ended: a provider token and the account's email, or a cancel. */
    public interface Callback {
        void onSignedIn(String token, String email);

        void onCancel();
    }

    private SignInService() {
    }

    /** Starts the provider's sign-in; the answer reaches the callback on the main thread. */
    public static void signIn(Activity activity, String provider, Callback callback) {
        activity.runOnUiThread(callback::onCancel);
    }
}
