package com.qualadex.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.IntentCompat;

import com.qualadex.android.analytics.Analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Sharing from the app. A share chooser is given a callback to AppReceiver with ACTION_SHARE and
 * the share's analytics properties, and the system calls it with the app the user picked.
 */
public final class ShareHelper {

    public static final String ACTION_SHARE = "com.qualadex.fnp.action_share";
    public static final String EXTRA_ANALYTICS_PROPERTIES = "extra_analytics_properties";

    private ShareHelper() {
    }

    /**
     * Tracks the completed share with the properties it carried and the package of the app it went
     * to.
     */
    public static void onShareCompleted(@NonNull Context context, @NonNull Intent intent) {
        HashMap<String, String> properties = new HashMap<>();
        Serializable extra = intent.getSerializableExtra(EXTRA_ANALYTICS_PROPERTIES);
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> property : ((Map<?, ?>) extra).entrySet()) {
                properties.put(String.valueOf(property.getKey()), String.valueOf(property.getValue()));
            }
        }
        ComponentName chosenComponent = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
        if (chosenComponent != null) {
            properties.put(context.getString(R.string.property_shared_to), chosenComponent.getPackageName());
        }
        Debug.v("properties: %s", properties);
        Analytics.getInstance().trackEvent(R.string.event_shared, properties);
    }
}
