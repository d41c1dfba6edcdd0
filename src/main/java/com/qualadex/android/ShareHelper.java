package com.qualadex.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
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
    private static final String SHARED_PREFS_HOME_SHARE_MESSAGE_SHOWN = "prefs_home_share_message_shown_%1$s";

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
     * Opens the share chooser with a text inviting to answer the flashcard, linking to it (the
     * link carries the flashcard id).
     */
    public static void shareFlashcard(@NonNull Activity activity, @Nullable FlashcardShareData shareData, int assetId,
                                      @Nullable HashMap<String, String> analyticsProperties) {
        Debug.v("assetId: %d", assetId);
        if (shareData == null) {
            return;
        }
        String link = Uri.parse(shareData.shareUrl).buildUpon()
                .appendQueryParameter("flashcard_id", String.valueOf(assetId)).toString();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.productName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_flashcard_text, shareData.productName, link));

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

    /**
     * Asks the user once, on the home screen, to share the app with a friend, when the product
     * sets the message (product variable home_share_message, the dialog's copy as JSON).
     */
    public static void checkHomeShareMessage(@NonNull Activity activity) {
        String key = String.format(SHARED_PREFS_HOME_SHARE_MESSAGE_SHOWN, UserHelper.getActiveUser(activity));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String message = AssetHelper.loadProductVar(activity, activity.getString(R.string.home_share_message), null);
        Debug.v("message: %s", message);
        if (message == null || preferences.getBoolean(key, false) || !(activity instanceof FragmentActivity)) {
            return;
        }
        String productName = App.getInstance(activity).getProductName();
        new CustomDialogFragment.Builder(activity)
                .setProductVarTypeId(R.string.home_share_message)
                .setTitle(activity.getString(R.string.share_app_title, productName))
                .setPositiveButton(R.string.share, (dialog, which) -> shareApp(activity,
                        activity.getString(R.string.share_app_text, productName, getAppLink(activity)), activity.getString(R.string.value_dashboard)))
                .setNeutralButton(R.string.not_now, null)
                .create()
                .show();
        preferences.edit().putBoolean(key, true).apply();
    }

    /**
     * Opens the share sheet with an invitation to try the app for free.
     */
    public static void shareFreeTrial(@NonNull Activity activity) {
        String productName = App.getInstance(activity).getProductName();
        shareApp(activity, activity.getString(R.string.share_free_trial_message, productName, getAppLink(activity)),
                activity.getString(R.string.value_share_free_trial));
    }

    /**
     * The app's store page.
     */
    @NonNull
    private static String getAppLink(@NonNull Context context) {
        return context.getString(R.string.share_store_url, context.getPackageName());
    }

    /**
     * Shares a text through the share sheet; the app the user picks comes back to AppReceiver with
     * the source as the share's analytics property.
     */
    private static void shareApp(@NonNull Activity activity, @NonNull String text, @NonNull String source) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);

        HashMap<String, String> properties = new HashMap<>();
        properties.put(activity.getString(R.string.property_source_type), source);
        Intent callback = new Intent(activity, AppReceiver.class).setAction(ACTION_SHARE).putExtra(EXTRA_ANALYTICS_PROPERTIES, properties);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, source.hashCode(), callback,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share), pendingIntent.getIntentSender()));
    }
}
