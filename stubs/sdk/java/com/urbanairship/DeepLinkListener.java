/*
 * Stand-in for the Urban Airship SDK's deep link listener (see UAirship.java): answers whether it
 * handled the link.
 */
package com.urbanairship;

import androidx.annotation.NonNull;

public interface DeepLinkListener {

    boolean onDeepLink(@NonNull String deepLink);
}
