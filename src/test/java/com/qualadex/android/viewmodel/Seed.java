/*
 * Fills the test store with one small course for signed-in user 7, relative to the current time so
 * the trial receipt is still running whenever the tests run. The user, plan, receipt, association,
 * navigation, dashboard, widget, category, flashcard and answer rows reference each other by id,
 * so a change to one id must be made in every row that names it.
 */
package com.qualadex.android.viewmodel;

import static com.qualadex.android.TestStore.context;
import static com.qualadex.android.TestStore.put;

import com.qualadex.android.UserHelper;
import com.qualadex.android.model.*;

/**
 * A small course as the backend would send it: a trial user of the Premium plan, navigation,
 * dashboards and widgets, quiz categories with flashcards, decks, a checklist, a catalog page.
 */
final class Seed {

    /**
     * One day in milliseconds (86,400,000), used to place the receipt's purchase and expiry around
     * the current time.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Stores the rows as JSON arrays written with single quotes; the active user is set first and
     * matches both the user row and the receipt's user_id.
     */
    static void course() {
        long now = System.currentTimeMillis();
        UserHelper.setActiveUser(context(), 7);
        put(UserAsset.class, "[{'id':7,'email':'a@b.c','authentication_token':'t','classification':'rn','classification_id':2}]");
        // The 'value' fields are strings ('15', '9'), not numbers.
        put(ProductVarAsset.class, "[{'id':1,'name':'default_study_goal','value':'15'},{'id':2,'name':'tiered_subscription_classification_id','value':'9'}]");
        put(PurchaseOrderTypeAsset.class, "[{'id':1,'name':'Subscription'},{'id':2,'name':'Add On'}]");
        // Plans 100 to 102 are of order type 1 (Subscription); 200 and 201 are add-ons of type 2,
        // chained by parent_id to 101 and then to 200.
        put(PurchaseOrderAsset.class, "[{'id':100,'name':'Free','purchase_order_type_id':1,'show_on_mobile':true,'is_free':true},"
                + "{'id':101,'name':'Premium','purchase_order_type_id':1,'show_on_mobile':true,'level':1},"
                + "{'id':102,'name':'Pro','purchase_order_type_id':1,'show_on_mobile':true,'level':2},"
                + "{'id':200,'name':'Pharm pack','purchase_order_type_id':2,'show_on_mobile':true,'parent_id':101},"
                + "{'id':201,'name':'Pharm pack buy','purchase_order_type_id':2,'show_on_mobile':true,'parent_id':200}]");
        // A trial of Premium (101) bought a day ago and expiring three days from now, so at test
        // time it is active.
        put(PurchaseReceiptAsset.class, "[{'id':1,'purchase_order_id':101,'user_id':7,'purchased_at':" + (now - DAY)
                + ",'expires_at':" + (now + 3 * DAY) + ",'trial':true}]");
        // Free (100) covers navigation items 1 to 3 and category 10, Premium (101) dashboard 21
        // and the Progress feature, Pro (102) category 20; navigation item 4 has no row here.
        put(PurchaseOrderAssociationAsset.class, "[{'id':1,'purchase_order_id':100,'asset_type':'NavigationItem','asset_id':1},"
                + "{'id':2,'purchase_order_id':100,'asset_type':'NavigationItem','asset_id':2},"
                + "{'id':3,'purchase_order_id':100,'asset_type':'NavigationItem','asset_id':3},"
                + "{'id':4,'purchase_order_id':100,'asset_type':'Category','asset_id':10},"
                + "{'id':5,'purchase_order_id':101,'asset_type':'AppDashboard','asset_id':21},"
                + "{'id':6,'purchase_order_id':102,'asset_type':'Category','asset_id':20},"
                + "{'id':7,'purchase_order_id':101,'asset_type':'Feature','name':'Progress'}]");
        put(NavigationGroupAsset.class, "[{'id':1,'name':'dashboard_nav'}]");
        put(NavigationItemAsset.class, "[{'id':1,'navigation_group_id':1,'name':'Home','navigation_destination':'home','resource_id':20,'order':1},"
                + "{'id':2,'navigation_group_id':1,'name':'Study','navigation_destination':'dashboard','resource_id':21,'order':2},"
                + "{'id':3,'navigation_group_id':1,'name':'Upgrade','navigation_destination':'upgrade','order':3},"
                + "{'id':4,'navigation_group_id':1,'name':'Quizzes','navigation_destination':'quiz_categories','resource_id':1,'order':4}]");
        put(AppDashboardAsset.class, "[{'id':20,'name':'Home','is_home':true},{'id':21,'name':'Study','hidden_show_on_purchase':true}]");
        // Each config is itself a JSON string inside the row, so its quotes are escaped twice:
        // once for Java, once for the outer JSON. The start widget names start category 11 and
        // flashcard 1 in category 10; the upgrade widget names plan 102 and attachment 60.
        put(DashboardWidgetAsset.class, "[{'id':30,'app_dashboard_id':20,'widget_type':'start','order':1,"
                + "'config':'{\\'grouping_id\\':0,\\'start_category_id\\':11,\\'start_flashcards\\':[{\\'flashcard_id\\':1,\\'category_id\\':10}]}'},"
                + "{'id':31,'app_dashboard_id':20,'widget_type':'checklist','order':2},{'id':32,'app_dashboard_id':20,'widget_type':'todo_list','order':3},"
                + "{'id':33,'app_dashboard_id':21,'widget_type':'upgrade','name':'Go Pro',"
                + "'config':'{\\'title\\':\\'Unlock\\',\\'purchase_order_id\\':102,\\'icon_attachment_id\\':60}'}]");
        put(AttachmentAsset.class, "[{'id':60,'name':'Icon','content_content_type':'image/png','small_preserved_ratio_url':'https://img/60.png'}]");
        put(FlashcardStatusAsset.class, "[{'id':1,'name':'Red'},{'id':2,'name':'Yellow'},{'id':3,'name':'Green'}]");
        put(CategoryStatusAsset.class, "[{'id':1,'name':'In Progress'},{'id':2,'name':'Completed'}]");
        put(CategoryTypeAsset.class, "[{'id':1,'name':'Quizzes'}]");
        // Category 11 is a child of 10; 10 and 20 are top level, ordered 1 and 2.
        put(CategoryAsset.class, "[{'id':10,'name':'Cardio','category_type_id':1,'published':true,'order':1},"
                + "{'id':11,'name':'Cardio 2','category_type_id':1,'parent_category_id':10,'published':true},"
                + "{'id':20,'name':'Pharm','category_type_id':1,'published':true,'order':2}]");
        put(FlashcardAsset.class, "[{'id':1,'question':'Q1','question_type':'Multiple Choice'},{'id':2,'question':'Q2','question_type':'Highlight'},"
                + "{'id':3,'question':'Q3','question_type':'Multiple Choice'}]");
        // Only flashcard 2 has answers: 21 is correct and comes first, 22 second.
        put(AnswerAsset.class, "[{'id':21,'flashcard_id':2,'content':'a','correct':true,'order':1},{'id':22,'flashcard_id':2,'content':'b','order':2}]");
        // Flashcards 1 and 2 belong to category 10 in that order, flashcard 3 to subcategory 11.
        put(ProductAssociationAsset.class, "[{'id':1,'category_id':10,'asset_type':'Flashcard','asset_id':1,'order':1},"
                + "{'id':2,'category_id':10,'asset_type':'Flashcard','asset_id':2,'order':2},{'id':3,'category_id':11,'asset_type':'Flashcard','asset_id':3}]");
    }

    /**
     * Private so the class is used only through its static members.
     */
    private Seed() {
    }
}
