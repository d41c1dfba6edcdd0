package com.qualadex.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.IntentCompat;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.App;
import com.qualadex.android.model.FlashcardShareData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Sharing from the app. A share chooser is given a callback to AppReceiver with ACTION_SHARE, the
 * share's event and its analytics properties, and the system calls it with the app the user
 * picked.
 */
public final class ShareHelper {

    public static final String ACTION_SHARE = "com.qualadex.fnp.action_share";
    public static final String EXTRA_ANALYTICS_PROPERTIES = "extra_analytics_properties";
    private static final String EXTRA_EVENT = "extra_share_event";

    private ShareHelper() {
    }

    /**
     * The product's name and the link shared questions point to: the product var
     * share_flashcard_url, else the app's store page.
     */
    @NonNull
    public static FlashcardShareData getFlashcardShareData(@NonNull Context context) {
        String shareUrl = AssetHelper.loadProductVar(context, context.getString(R.string.share_flashcard_url), null);
        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = context.getString(R.string.share_store_url, context.getPackageName());
        }
        return new FlashcardShareData(App.getInstance(context).getProductName(), shareUrl);
    }

    /**
     * Opens the share sheet with a text inviting to answer the flashcard, linking to it (the link
     * carries the flashcard id).
     */
    public static void shareFlashcard(@NonNull Activity activity, @Nullable FlashcardShareData shareData, int assetId,
                                      @Nullable HashMap<String, String> analyticsProperties) {
        Debug.v("assetId: %d", assetId);
        if (shareData == null) {
            return;
        }
        String link = Uri.parse(shareData.shareUrl).buildUpon()
                .appendQueryParameter("flashcard_id", String.valueOf(assetId)).toString();
        String text = activity.getString(R.string.share_flashcard_text, shareData.productName, link);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.productName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        HashMap<String, String> properties = analyticsProperties != null ? new HashMap<>(analyticsProperties) : new HashMap<>();
        properties.put(activity.getString(R.string.property_asset_id), String.valueOf(assetId));

        // The chosen app is reported to AppReceiver, which hands it to onShareCompleted.
        Intent callback = new Intent(activity, AppReceiver.class).setAction(ACTION_SHARE);
        callback.putExtra(EXTRA_EVENT, R.string.event_shared_flashcard);
        callback.putExtra(EXTRA_ANALYTICS_PROPERTIES, properties);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, assetId, callback,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share), pendingIntent.getIntentSender()));
        Analytics.getInstance().trackEvent(R.string.event_opened_share_sheet, properties);
    }

    /**
     * Tracks the completed share (its event, else event_shared) with the properties it carried
     * and the package of the app it went to.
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
        int event = intent.getIntExtra(EXTRA_EVENT, R.string.event_shared);
        Debug.v("event: %d, properties: %s", event, properties);
        Analytics.getInstance().trackEvent(event, properties);
    }
}
