/*
 * Builds countdown widget text showing the days left until a date held in the user's profile. It
 * follows a chain: widget config JSON, then user profile configuration id, configuration asset,
 * profile column name, state entry, and finally the date. A missing link, a config that fails to
 * parse or a date that is not in the future each leave the result null. setDashboardWidgetAsset
 * must be called before doWork.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.WidgetCountdownConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CountdownViewModel extends BaseViewModel<String> {
    private DashboardWidgetAsset mDashboardWidgetAsset;

    @Override
    String doWork(@NonNull Context context) {
        String countdownText = null;

        if (mDashboardWidgetAsset != null && !TextUtils.isEmpty(mDashboardWidgetAsset.getConfig())) {
            // Stays 0 when parsing fails or yields null, and the > 0 check below then ends the
            // chain.
            int userProfileConfigId = 0;

            // Parse Dashboard Widget Config Asset for User Profile Configuration ID.
            try {
                // Any exception from parsing is swallowed, so malformed config gives null text
                // rather than an error.
                WidgetCountdownConfig widgetCountdownConfig = AssetFactory.createAssetFromResponse(WidgetCountdownConfig.class, mDashboardWidgetAsset.getConfig());
                if (widgetCountdownConfig != null) {
                    userProfileConfigId = widgetCountdownConfig.user_profile_config;
                }
            } catch (Exception e) {
                // Do nothing.
            }
            Debug.v("userProfileConfigId: %d", userProfileConfigId);

            if (userProfileConfigId > 0) {
                UserProfileConfigurationAsset userProfileConfigurationAsset = AssetHelper.loadUserProfileConfigurationAsset(context, userProfileConfigId);
                Debug.v("userProfileConfigurationAsset: %s", userProfileConfigurationAsset);

                if (userProfileConfigurationAsset != null) {
                    UserProfileStateEntry userProfileStateEntry = AssetHelper.loadUserProfileStateEntry(context, userProfileConfigurationAsset.getUserProfileColumnName());
                    Debug.v("userProfileStateEntry: %s", userProfileStateEntry);

                    if (userProfileStateEntry != null) {
                        Date testDate = userProfileStateEntry.getValueAsDate();

                        if (testDate != null) {
                            Date currentDate = new Date();
                            currentDate.setTime(System.currentTimeMillis());

                            // A date equal to now or already past produces no text.
                            boolean isTestDateUpcoming = currentDate.before(testDate);
                            Debug.v("isTestDateUpcoming: %b", isTestDateUpcoming);

                            if (isTestDateUpcoming) {
                                // Formatted as month/day/year; the default locale only affects how
                                // the parts are rendered.
                                String dateString = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(testDate);

                                long diffMillis = testDate.getTime() - currentDate.getTime();
                                // convert truncates toward zero, so adding 1 counts a partial day
                                // as a full one. For example, 10 hours ahead gives 0 + 1 = 1, with
                                // the singular unit, and 30 hours ahead gives 1 + 1 = 2.
                                long days = TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS) + 1;
                                Debug.v("days: %s, dateString: %s", days, dateString);

                                // Format arguments in order are the widget name, the date string,
                                // the day count and the unit word.
                                countdownText = context.getString(R.string.addon_widget_test_date, mDashboardWidgetAsset.getName(), dateString, days, context.getString((days == 1) ? R.string.day : R.string.days));
                            }
                        }
                    }
                }
            }
        }
        Debug.v("countdownText: %s", countdownText);

        return countdownText;
    }

    public void setDashboardWidgetAsset(DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }
}
