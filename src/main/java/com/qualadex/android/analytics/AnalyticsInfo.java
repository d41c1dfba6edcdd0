package com.qualadex.android.analytics;

import java.util.HashMap;

/**
 * What one analytics call hands to its task: the event name, its properties (also the attributes
 * of identify), the price of a purchase and the custom dimension to increment. Each call fills only
 * the fields its task reads.
 */
class AnalyticsInfo {

    String event;
    HashMap<String, String> eventProperties = new HashMap<>();
    long priceCents;
    int customDimension;
}
