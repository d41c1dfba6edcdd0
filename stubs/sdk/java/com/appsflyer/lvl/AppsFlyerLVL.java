/*
 * Stand-in for AppsFlyer's license verification module (LVL), which no registry here serves. The
 * AppsFlyer SDK hands it a nonce and a listener when it starts; the real module asks the Play
 * Store's licensing service, which is not here, so the check fails and the listener hears why, as
 * on a device without the Play Store. (Without any such class the SDK can't even be loaded on a
 * JVM, whose verifier needs every type the SDK names.)
 */
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {

    public interface resultListener {

        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception exception);
    }

    private AppsFlyerLVL() {
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new IllegalStateException("No licensing service on this device"));
    }
}
