package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The active user and what the user's purchase receipts make of them. The active user's id is
 * kept in the default shared preferences; the user row (with its authentication token) is in the
 * store.
 */
public final class UserHelper {

    private static final String PREF_ACTIVE_USER_ID = "active_user_id";
    private static final String PREF_VIEWED_UPGRADE_SCREEN_POPUP = "viewed_upgrade_screen_popup_%d";

    private UserHelper() {
    }

    /**
     * Where the user stands on upgrading, from the purchase receipts the backend sent (a receipt
     * is active until its expires_at; null or 0 never expires):
     * NOT_UPGRADEABLE_APP when nothing is for sale; NO_UPGRADE_AVAILABLE when the user has an
     * active paid receipt and nothing of a higher level is for sale; else TRIAL_ACTIVE while a trial
     * receipt is active; TRIAL_EXPIRED when a trial has expired and nothing is paid; else
     * UPGRADE_AVAILABLE.
     */
    public static class UpgradeStatus {

        public enum Status {NOT_UPGRADEABLE_APP, NO_UPGRADE_AVAILABLE, TRIAL_ACTIVE, TRIAL_EXPIRED, UPGRADE_AVAILABLE}

        @NonNull
        public Status status = Status.UPGRADE_AVAILABLE;
        @Nullable
        public PurchaseOrderAsset highestNonTrialActivePurchaseOrder;
        @Nullable
        public PurchaseOrderAsset highestTrialActivePurchaseOrder;
        @Nullable
        public PurchaseOrderAsset latestTrialExpiredPurchaseOrder;
    }

    public static int getActiveUser(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_ACTIVE_USER_ID, 0);
    }

    public static void setActiveUser(@NonNull Context context, int userId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_ACTIVE_USER_ID, userId).apply();
    }

    /**
     * The names of the purchase orders the user owns now, comma-separated.
     */
    @NonNull
    public static String getOwnedPackagesString(@NonNull Context context, @NonNull UserAsset user) {
        List<String> names = new ArrayList<>();
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), user, null,
                true, true, false, false, true)) {
            names.add(purchaseOrder.getName());
        }
        return TextUtils.join(",", names);
    }

    @NonNull
    public static UpgradeStatus getUpgradeStatus(@NonNull Context context) {
        ContentResolver resolver = context.getContentResolver();
        UpgradeStatus upgradeStatus = new UpgradeStatus();
        UserAsset user = AssetHelper.loadUser(context, getActiveUser(context));
        long now = System.currentTimeMillis();

        if (user != null) {
            for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadPurchaseOrdersOwned(resolver, user, null, false, true, true, false, true)) {
                Long expiresAt = purchaseOrder.getPurchaseReceipt().getExpiresAt();
                boolean active = expiresAt == null || expiresAt == 0 || expiresAt > now;
                if (purchaseOrder.getPurchaseReceipt().isTrialMode()) {
                    if (active && upgradeStatus.highestTrialActivePurchaseOrder == null) {
                        upgradeStatus.highestTrialActivePurchaseOrder = purchaseOrder;
                    } else if (!active && (upgradeStatus.latestTrialExpiredPurchaseOrder == null
                            || upgradeStatus.latestTrialExpiredPurchaseOrder.getPurchaseReceipt().getExpiresAt() < expiresAt)) {
                        upgradeStatus.latestTrialExpiredPurchaseOrder = purchaseOrder;
                    }
                } else if (active && upgradeStatus.highestNonTrialActivePurchaseOrder == null) {
                    upgradeStatus.highestNonTrialActivePurchaseOrder = purchaseOrder;
                }
            }
        }

        int ownedLevel = upgradeStatus.highestNonTrialActivePurchaseOrder != null ? upgradeStatus.highestNonTrialActivePurchaseOrder.getLevel() : -1;
        boolean anyForSale = false;
        boolean upgradeForSale = false;
        for (PurchaseOrderAsset purchaseOrder : AssetHelper.loadPurchaseOrdersForSale(resolver)) {
            anyForSale = true;
            upgradeForSale |= purchaseOrder.getLevel() > ownedLevel;
        }

        if (!anyForSale) {
            upgradeStatus.status = UpgradeStatus.Status.NOT_UPGRADEABLE_APP;
        } else if (upgradeStatus.highestNonTrialActivePurchaseOrder != null && !upgradeForSale) {
            upgradeStatus.status = UpgradeStatus.Status.NO_UPGRADE_AVAILABLE;
        } else if (upgradeStatus.highestTrialActivePurchaseOrder != null) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_ACTIVE;
        } else if (upgradeStatus.latestTrialExpiredPurchaseOrder != null && upgradeStatus.highestNonTrialActivePurchaseOrder == null) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_EXPIRED;
        } else {
            upgradeStatus.status = UpgradeStatus.Status.UPGRADE_AVAILABLE;
        }
        Debug.v("status: %s", upgradeStatus.status);
        return upgradeStatus;
    }

    /**
     * True while the user holds an active receipt that is not a trial.
     */
    public static boolean isPaidUser(@NonNull Context context) {
        return getUpgradeStatus(context).highestNonTrialActivePurchaseOrder != null;
    }

    /**
     * Whether the active user was shown the upgrade screen at launch.
     */
    public static boolean hasViewedUpgradeScreenPopup(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(String.format(Locale.US, PREF_VIEWED_UPGRADE_SCREEN_POPUP, getActiveUser(context)), false);
    }

    public static void setViewedUpgradeScreenPopup(@NonNull Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(String.format(Locale.US, PREF_VIEWED_UPGRADE_SCREEN_POPUP, getActiveUser(context)), true).apply();
    }
}
