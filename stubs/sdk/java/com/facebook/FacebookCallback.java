/*
 * Stand-in for the Facebook Login SDK's callback (facebook-common, which no registry here serves;
 * facebook-core is real). See com.facebook.login.LoginManager.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
