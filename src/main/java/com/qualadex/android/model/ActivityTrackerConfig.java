/*
 * Holds the settings of an activity tracker widget: the snake_case fields are read from JSON, and
 * the camelCase fields are filled in at run time with the loaded assets, the rate-limit card's
 * visibility and the quick start item. equals compares both groups, so two configs with the same
 * JSON still differ once their filled-in state differs.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * The config of an activity tracker widget: the rate-limit card (background image, purchase order,
 * texts, the category types it limits), the quick start navigation item and the suggested daily
 * goals. The view model fills the loaded assets and whether the rate-limit card shows.
 */
public class ActivityTrackerConfig extends Asset {

    @Expose
    public int rate_limit_background_attachment_id;
    @Expose
    public int rate_limit_purchase_order_id;
    @Expose
    public String rate_limit_questions_remaining_text;
    @Expose
    public String rate_limit_resume_button_text;
    @Expose
    public String rate_limit_unlock_button_text;
    @Expose
    public int[] rate_limit_category_type_ids;
    @Expose
    public int today_quick_start_nav_item_id;
    @Expose
    public ArrayList<StudyGoalOption> today_suggested_goals;

    // Local Dynamic Fields
    public AttachmentAsset rateLimitBackgroundAttachmentAsset;
    /**
     * Not part of the JSON; set after loading, like the fields around it.
     */
    public PurchaseOrderAsset rateLimitPurchaseOrderAsset;
    public boolean rateLimitVisible;
    public NavigationItemAsset quickStartNavItem;

    public ActivityTrackerConfig() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActivityTrackerConfig that = (ActivityTrackerConfig) o;
        // Ids, flags and strings are compared by value, and the category ids use Arrays.equals,
        // because Objects.equals on an int[] would match only the same instance; nulls match
        // nulls.
        return rate_limit_background_attachment_id == that.rate_limit_background_attachment_id &&
                rate_limit_purchase_order_id == that.rate_limit_purchase_order_id &&
                today_quick_start_nav_item_id == that.today_quick_start_nav_item_id &&
                rateLimitVisible == that.rateLimitVisible &&
                Objects.equals(rate_limit_questions_remaining_text, that.rate_limit_questions_remaining_text) &&
                Objects.equals(rate_limit_resume_button_text, that.rate_limit_resume_button_text) &&
                Objects.equals(rate_limit_unlock_button_text, that.rate_limit_unlock_button_text) &&
                Arrays.equals(rate_limit_category_type_ids, that.rate_limit_category_type_ids) &&
                Objects.equals(today_suggested_goals, that.today_suggested_goals) &&
                Objects.equals(rateLimitBackgroundAttachmentAsset, that.rateLimitBackgroundAttachmentAsset) &&
                Objects.equals(rateLimitPurchaseOrderAsset, that.rateLimitPurchaseOrderAsset) &&
                Objects.equals(quickStartNavItem, that.quickStartNavItem);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal configs always hash alike;
        // configs that differ only in texts, category ids or assets collide.
        return Objects.hash(rate_limit_background_attachment_id, rate_limit_purchase_order_id, today_quick_start_nav_item_id,
                rateLimitVisible, today_suggested_goals);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ids, the three texts and the category ids in this order; a reader must take
        // them back in the same order.
        dest.writeInt(rate_limit_background_attachment_id);
        dest.writeInt(rate_limit_purchase_order_id);
        dest.writeString(rate_limit_questions_remaining_text);
        dest.writeString(rate_limit_resume_button_text);
        dest.writeString(rate_limit_unlock_button_text);
        dest.writeIntArray(rate_limit_category_type_ids);
        dest.writeInt(today_quick_start_nav_item_id);
    }
}
