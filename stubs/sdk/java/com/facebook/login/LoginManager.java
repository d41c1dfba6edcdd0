/*
 * Stand-in for the Facebook Login SDK (facebook-login, which no registry here serves; facebook-core
 * is real). There is no Facebook app or Facebook login page on this machine, so a log-in never
 * gets a token: each logInWithReadPermissions answers the registered callback's onCancel on the
 * main thread, as the SDK does when the user closes the login dialog.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(@NonNull CallbackManager callbackManager, @NonNull FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(@NonNull Activity activity, @NonNull Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = mCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onCancel);
        }
    }
}
