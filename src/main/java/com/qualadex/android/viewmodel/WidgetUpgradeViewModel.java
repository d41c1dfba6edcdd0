/*
 * Produces the content and visibility of an upgrade banner widget. doWork parses the widget's
 * config into WidgetUpgradeConfig and copies its title, description and button text. For the
 * active user it then decides displayBanner: by the catalog page tied to the configured purchase
 * order when one is found, otherwise by the user's general upgrade status. The icon URL is loaded
 * only when the banner will show. setDashboardWidgetAsset must be called first; a config that
 * fails to parse is logged and an empty result with displayBanner false is returned.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.WidgetUpgradeConfig;

import java.util.Objects;

public class WidgetUpgradeViewModel extends BaseViewModel<WidgetUpgradeViewModel.BuyWidgetData>
{
    /**
     * Holds the banner result; equals and hashCode cover every field, so two results with the same
     * content compare equal.
     */
    public static class BuyWidgetData
    {
        public boolean displayBanner;
        @Nullable
        public PurchaseOrderAsset purchaseOrderAsset;
        @Nullable
        public String iconUrl;
        @Nullable
        public String title;
        @Nullable
        public String description;
        @Nullable
        public String buttonText;

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
            {
                return true;
            }
            if(o == null || getClass() != o.getClass())
            {
                return false;
            }
            BuyWidgetData that = (BuyWidgetData) o;
            return displayBanner == that.displayBanner && Objects.equals(purchaseOrderAsset, that.purchaseOrderAsset) && Objects.equals(iconUrl, that.iconUrl) && Objects.equals(title, that.title) && Objects.equals(description, that.description) && Objects.equals(buttonText, that.buttonText);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(displayBanner, purchaseOrderAsset, iconUrl, title, description, buttonText);
        }

        @NonNull
        @Override
        public String toString()
        {
            return "BuyWidgetData{" +
                    "displayBanner=" + displayBanner +
                    ", purchaseOrderAsset=" + purchaseOrderAsset +
                    ", iconUrl='" + iconUrl + '\'' +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", buttonText='" + buttonText + '\'' +
                    '}';
        }
    }

    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset)
    {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    /**
     * Returns true for any upgrade status other than NO_UPGRADE_AVAILABLE and NOT_UPGRADEABLE_APP.
     */
    private boolean displayBannerForBaseSubscription(@NonNull Context context)
    {
        Debug.v();

        // Only display the upgrade banner if there is an upgrade available
        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);

        Debug.v("status: %s", upgradeStatus.status);

        // hide when the user has no upgrades available or the app is not upgradeable
        return !UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(upgradeStatus.status)
                && !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(upgradeStatus.status);
    }

    /**
     * Users in the tiered subscription classification are judged by the general upgrade status;
     * all other users see the banner only when the catalog page's paid receipt is missing or
     * expired.
     */
    private boolean displayBannerForCatalog(@NonNull Context context, @NonNull UserAsset user, @NonNull CatalogPageAsset matchedCatalogPage)
    {
        Debug.v();

        boolean displayBanner = false;

        // A value of 0 or less skips the tiered branch for every user.
        int tieredSubscriptionClassId = AssetHelper.loadProductVar(context, context.getString(R.string.tiered_subscription_classification_id), 0);

        if(tieredSubscriptionClassId > 0 && user.getClassificationId() == tieredSubscriptionClassId)
        {
            displayBanner = displayBannerForBaseSubscription(context);
        }
        else
        {
            // hide if never expires (0) or expires in the future (>0)
            if(matchedCatalogPage.getPurchaseReceiptExpiresAtPaid() == null
               || matchedCatalogPage.getPurchaseReceiptExpiresAtPaid() != 0
                  && matchedCatalogPage.getPurchaseReceiptExpiresAtPaid() <= System.currentTimeMillis())
            {
                displayBanner = true;
            }
        }

        return displayBanner;
    }

    @Override
    BuyWidgetData doWork(@NonNull Context context)
    {
        BuyWidgetData buyWidgetData = new BuyWidgetData();

        // Stays null if parsing throws, so nothing below runs and the empty result is returned.
        WidgetUpgradeConfig widgetUpgradeConfig = null;
        try
        {
            // Parse the config JSON object.
            widgetUpgradeConfig = AssetFactory.createAssetFromResponse(WidgetUpgradeConfig.class, mDashboardWidgetAsset.getConfig());
        }
        catch(Exception exception)
        {
            Debug.w(exception);
        }

        Debug.v("widgetUpgradeConfig: %s", widgetUpgradeConfig);

        if(widgetUpgradeConfig != null)
        {
            // The text fields are filled even when no active user is found, though displayBanner
            // then stays false.
            buyWidgetData.title = widgetUpgradeConfig.title;
            buyWidgetData.description = widgetUpgradeConfig.description;
            buyWidgetData.buttonText = widgetUpgradeConfig.button_text;

            int currentUserId = UserHelper.getActiveUser(context);
            UserAsset userAsset = AssetHelper.loadUser(context, currentUserId);
            if(userAsset != null)
            {
                // A purchase order id of 0 or less falls back to the general upgrade status.
                if(widgetUpgradeConfig.purchase_order_id > 0)
                {
                    buyWidgetData.purchaseOrderAsset = AssetHelper.loadPurchaseOrder(context.getContentResolver(), widgetUpgradeConfig.purchase_order_id);
                    Debug.v("purchaseOrderAsset: %s", buyWidgetData.purchaseOrderAsset);
                    if(buyWidgetData.purchaseOrderAsset != null)
                    {
                        // if current user is in a catalog page, make a decision if we should display the upgrade banner based on the catalog page assigned
                        CatalogPageAsset catalogPage = AssetHelper.loadCatalogPageAssetByPurchaseOrder(context, buyWidgetData.purchaseOrderAsset.getId(), userAsset.getId());
                        Debug.v("catalogPageAsset: %s", catalogPage);
                        if(catalogPage != null)
                        {
                            buyWidgetData.displayBanner = displayBannerForCatalog(context, userAsset, catalogPage);
                        }
                        else
                        {
                            // if catalog page is null then revert back to the base subscription upgrade status
                            buyWidgetData.displayBanner = displayBannerForBaseSubscription(context);
                        }
                    }
                    else
                    {
                        // if purchase order is null then revert back to the base subscription upgrade status
                        buyWidgetData.displayBanner = displayBannerForBaseSubscription(context);
                    }
                }
                else
                {
                    // if supplied purchase order id is zero then revert back to the base subscription upgrade status
                    buyWidgetData.displayBanner = displayBannerForBaseSubscription(context);
                }
            }

            // The attachment is fetched only for a visible banner; otherwise iconUrl stays null.
            if(buyWidgetData.displayBanner && widgetUpgradeConfig.icon_attachment_id > 0)
            {
                AttachmentAsset attachment = AssetHelper.loadAttachment(context, widgetUpgradeConfig.icon_attachment_id);
                Debug.v("attachmentAsset: %s", attachment);
                if(attachment != null)
                {
                    buyWidgetData.iconUrl = attachment.getSmallPreservedRatioUrl();
                }
            }
        }

        Debug.v("buyWidgetData: %s", buyWidgetData);

        return buyWidgetData;
    }
}
