package com.qualadex.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.QuestionsAnsweredCountState;

import com.google.gson.annotations.Expose;
import com.qualadex.android.model.UserState;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The user's daily study goal.
 */
public final class StudyGoalHelper {

    public static final String ACTION_STUDY_GOAL_ALARM = "com.qualadex.fnp.study_goal_alarm";
    /** The reminder comes once a day, from this hour of the day on. */
    static final int STUDY_GOAL_REMINDER_HOUR = 19;
    private static final int STUDY_GOAL_NOTIFICATION_ID = 7700;
    private static final String PREFS_STUDY_GOAL_COMPLETED_DATE_USER_X = "prefs_study_goal_completed_date_user_%1$s";

    /**
     * The study goal feature's config, from the product variable study_goal_config (JSON): the
     * title of the goal chooser.
     */
    public static class StudyGoalConfig {
        @Expose
        public String title;
    }

    private StudyGoalHelper() {
    }

    /**
     * The number of questions a day the active user aims at: the goal the user set, else the
     * product variable default_study_goal, else 0.
     */
    public static int getUserStudyGoal(@NonNull Context context) {
        int studyGoal = AssetHelper.loadStudyGoal(context);
        return studyGoal > 0 ? studyGoal : AssetHelper.loadProductVar(context, context.getString(R.string.default_study_goal), 0);
    }

    /**
     * Marks today's goal reached once the active user has answered as many questions today as the
     * goal: the completion is tracked once a day and today's reminder is withdrawn.
     */
    public static void checkStudyGoalCompletedForToday(@NonNull Context context) {
        int studyGoal = getUserStudyGoal(context);
        QuestionsAnsweredCountState todayCount = AssetHelper.loadQuestionsAnsweredCountForDate(context.getContentResolver(), Calendar.getInstance(), null);
        int answered = todayCount != null ? todayCount.getCount() : 0;
        Debug.v("answered: %d, goal: %d", answered, studyGoal);
        if (studyGoal <= 0 || answered < studyGoal || isStudyGoalCompletedForToday(context)) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(String.format(PREFS_STUDY_GOAL_COMPLETED_DATE_USER_X, UserHelper.getActiveUser(context)),
                        QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis()))
                .apply();
        NotificationManagerCompat.from(context).cancel(STUDY_GOAL_NOTIFICATION_ID);

        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_study_goal), String.valueOf(studyGoal));
        Analytics.getInstance().trackEvent(R.string.event_completed_study_goal, properties);
    }

    /**
     * Whether the active user reached the goal today.
     */
    public static boolean isStudyGoalCompletedForToday(@NonNull Context context) {
        return QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis()).equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(String.format(PREFS_STUDY_GOAL_COMPLETED_DATE_USER_X, UserHelper.getActiveUser(context)), null));
    }

    /**
     * Sets the daily alarm that sends ACTION_STUDY_GOAL_ALARM to AppReceiver, first at the next
     * STUDY_GOAL_REMINDER_HOUR o'clock; setting it again replaces it. Alarms do not outlive a
     * reboot, so AppReceiver sets it again on boot.
     */
    public static void schedulePushNotification(@NonNull Context context) {
        Debug.v();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, AppReceiver.class).setAction(ACTION_STUDY_GOAL_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, STUDY_GOAL_REMINDER_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Reminds a signed-in user of the daily goal, on the general channel; nothing when the user has
     * no goal, has reached it today or the channel is off. Tapping it opens the app.
     */
    public static void showPushNotification(@NonNull Context context) {
        int studyGoal = UserHelper.getActiveUser(context) == 0 ? 0 : getUserStudyGoal(context);
        Debug.v("studyGoal: %d", studyGoal);
        if (studyGoal <= 0 || isStudyGoalCompletedForToday(context) || !NotificationHelper.isGeneralChannelEnabled(context)) {
            return;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = launchIntent == null ? null : PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.CHANNEL_GENERAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.study_goal_reminder_title))
                .setContentText(context.getString(R.string.goal_x_questions, studyGoal))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(STUDY_GOAL_NOTIFICATION_ID, builder.build());
    }

    /**
     * The study goal config, or null when the product does not offer study goals.
     */
    @Nullable
    public static StudyGoalConfig getStudyGoalConfig(@NonNull Context context) {
        String json = AssetHelper.loadProductVar(context, context.getString(R.string.study_goal_config), null);
        StudyGoalConfig config = null;
        try {
            config = AssetFactory.createAssetFromResponse(StudyGoalConfig.class, json);
        } catch (Exception e) {
            Debug.w("Bad study goal config: " + json);
        }
        return config;
    }

    /**
     * Stores the active user's daily goal in the user state, which then goes up with the next sync.
     */
    public static void setUserStudyGoal(@NonNull Context context, int studyGoal) {
        int userId = UserHelper.getActiveUser(context);
        UserState userState = null;
        Cursor cursor = context.getContentResolver().query(DatabaseContract.UserStates.CONTENT_URI, null, "user_id=? AND deleted=0",
                new String[]{String.valueOf(userId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userState = new UserState(cursor);
            }
            cursor.close();
        }
        if (userState == null) {
            userState = new UserState();
            userState.setUserId(userId);
        }
        userState.setStudyGoal(studyGoal);
        userState.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, userState);
        Debug.v("studyGoal: %d", studyGoal);
    }
}
