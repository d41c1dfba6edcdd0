/*
 * Reads Apptimize dynamic variables whose keys are string resources, with a fixed default for each
 * type. The private getters create a variable and return its current value, and the public getters
 * name each variable. getAllApptimizeValues gathers them all as strings in one map, keyed by the
 * same resource strings.
 */
package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apptimize.ApptimizeVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApptimizeHelper {

    @NonNull
    public static Map<String, String> getAllApptimizeValues(@NonNull Context context) {
        Map<String, String> values = new HashMap<>();
        // The default map passed here is "0" to 0, and toString renders the whole map as text.
        values.put(context.getString(R.string.dynamic_var_preferred_purchase_orders), getPreferredPOIds(context, "0", 0).toString());
        // The rate-limit getters can return null, which String.valueOf turns into the text "null".
        values.put(context.getString(R.string.dynamic_var_rate_limit), String.valueOf(isRateLimitEnabled(context)));
        values.put(context.getString(R.string.dynamic_var_rate_limit_cycle_day), String.valueOf(getRateLimitCycleDay(context)));
        values.put(context.getString(R.string.dynamic_var_rate_limit_cycle_credits), String.valueOf(getRateLimitCycleCredits(context)));
        values.put(context.getString(R.string.dynamic_var_alternate_home_dashboard_id), String.valueOf(getAlternateHomeDashboardId(context)));
        values.put(context.getString(R.string.dynamic_var_alternate_dashboard_nav), String.valueOf(getAlternateDashboardNav(context)));
        values.put(context.getString(R.string.dynamic_var_enable_share_free_trial), String.valueOf(enableShareFreeTrial(context)));
        return values;
    }

    @NonNull
    private static Map<String, Integer> getMapOfIntegers(@NonNull String key, @NonNull String defaultKey, @NonNull Integer defaultValue) {
        // The anonymous HashMap subclass builds a one-entry default map from defaultKey to
        // defaultValue.
        return ApptimizeVar.createMapOfIntegers(key, new HashMap<String, Integer>() {{
            put(defaultKey, defaultValue);
        }}).value();
    }

    @NonNull
    private static List<Integer> getListOfIntegers(@NonNull String key) {
        // The default is an empty list.
        return ApptimizeVar.createListOfIntegers(key, new ArrayList<>()).value();
    }

    private static boolean getBoolean(@NonNull String key) {
        // Every boolean read through this helper defaults to false.
        return ApptimizeVar.createBoolean(key, false).value();
    }

    private static int getInteger(@NonNull String key, int fallback) {
        return ApptimizeVar.createInteger(key, fallback).value();
    }

    private static String getString(@NonNull String key, @Nullable String fallback) {
        return ApptimizeVar.createString(key, fallback).value();
    }

    public static boolean enableShareFreeTrial(@NonNull Context context) {
        return getBoolean(context.getString(R.string.dynamic_var_enable_share_free_trial));
    }

    public static int getAlternateDashboardNav(@NonNull Context context) {
        return getInteger(context.getString(R.string.dynamic_var_alternate_dashboard_nav), 0);
    }

    public static int getAlternateHomeDashboardId(@NonNull Context context) {
        return getInteger(context.getString(R.string.dynamic_var_alternate_home_dashboard_id), 0);
    }

    @NonNull
    public static Map<String, Integer> getPreferredPOIds(@NonNull Context context, @NonNull String defaultKey, @NonNull Integer defaultValue) {
        return getMapOfIntegers(context.getString(R.string.dynamic_var_preferred_purchase_orders), defaultKey, defaultValue);
    }

    /**
     * Unlike getInteger, this and the two getters below pass a null default, so callers must
     * handle a null result.
     */
    public static Integer getRateLimitCycleCredits(@NonNull Context context) {
        return ApptimizeVar.createInteger(context.getString(R.string.dynamic_var_rate_limit_cycle_credits), null).value();
    }

    public static Integer getRateLimitCycleDay(@NonNull Context context) {
        return ApptimizeVar.createInteger(context.getString(R.string.dynamic_var_rate_limit_cycle_day), null).value();
    }

    public static Boolean isRateLimitEnabled(@NonNull Context context) {
        return ApptimizeVar.createBoolean(context.getString(R.string.dynamic_var_rate_limit), null).value();
    }

}
