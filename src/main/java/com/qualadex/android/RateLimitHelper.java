package com.qualadex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.user.UserRateLimit;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Calendar;

/**
 * The free-question credits of a user without the questions purchased: while the rate-limit A/B
 * variable is on, each answered question that is not purchased uses a credit, and the credits come
 * back in full at the start of each cycle (a number of days, from the A/B variables). The credits
 * are kept per user on the device, and each change is sent to the backend as the user's
 * UserRateLimit.
 */
public class RateLimitHelper {

    /** Credits of a cycle when the A/B variable gives none. */
    static final int DEFAULT_CYCLE_CREDITS = 10;
    /** Days of a cycle when the A/B variable gives none. */
    static final int DEFAULT_CYCLE_DAYS = 1;

    private static final String PREFS_CURRENT_CREDITS_USER_X = "prefs_rate_limit_current_credits_user_%1$s";
    private static final String PREFS_CREDITS_UPDATED_AT_USER_X = "prefs_rate_limit_credits_updated_at_user_%1$s";
    private static final String PREFS_CREDITS_RESET_AT_USER_X = "prefs_rate_limit_credits_reset_at_user_%1$s";
    private static final String PREFS_HALFWAY_USER_X = "prefs_rate_limit_halfway_user_%1$s";

    private static RateLimitHelper sInstance;

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private RateLimitHelper(@NonNull Context context) {
        mContext = context.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static synchronized RateLimitHelper getInstance(@NonNull Context context) {
        // Made again for another application (as each test run starts one)
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new RateLimitHelper(context);
        }
        return sInstance;
    }

    /**
     * The card sets whose questions use credits: practice questions (not user quizzes, learning
     * modules or discussion cards) and the rate-limit question set.
     */
    public static boolean isRateLimitedDestination(@Nullable String destination) {
        return "internal_rete_limit_questions".equals(destination)
                || (NavigationDestination.isFlashcard(destination)
                && !NavigationDestination.isUserQuiz(destination)
                && !NavigationDestination.isLearningModule(destination)
                && !"internal_discussion_flashcard".equals(destination));
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public boolean isRateLimitEnabled() {
        return Boolean.TRUE.equals(ApptimizeHelper.isRateLimitEnabled(mContext));
    }

    /**
     * True when the flashcard needs no credit: the set does not use credits, or the user owns the
     * flashcard's category (or, for a card outside a category, a category holding it).
     */
    public boolean isFlashcardPurchased(int categoryId, int flashcardId, @Nullable String destination) {
        if (!isRateLimitedDestination(destination)) {
            return true;
        }
        PurchaseOrderHelper.Data data = PurchaseOrderHelper.getInstance(mContext).getPurchaseData();
        if (categoryId > 0) {
            return data.purchasedCategoryIds.contains(categoryId);
        }
        Cursor cursor = mContext.getContentResolver().query(DatabaseContract.ProductAssociations.CONTENT_URI, new String[]{"category_id"},
                "asset_type='Flashcard' AND asset_id=?", new String[]{String.valueOf(flashcardId)}, null);
        boolean purchased = false;
        if (cursor != null) {
            while (!purchased && cursor.moveToNext()) {
                purchased = data.purchasedCategoryIds.contains(cursor.getInt(0));
            }
            cursor.close();
        }
        return purchased;
    }

    public int getTotalCredits() {
        Integer credits = ApptimizeHelper.getRateLimitCycleCredits(mContext);
        return credits != null && credits > 0 ? credits : DEFAULT_CYCLE_CREDITS;
    }

    /**
     * The credits left in the current cycle; a new cycle starts with all of them.
     */
    public int getCurrentCredits() {
        checkCycle();
        return mSharedPreferences.getInt(key(PREFS_CURRENT_CREDITS_USER_X), getTotalCredits());
    }

    public boolean hasRemainingCredits() {
        return getCurrentCredits() > 0;
    }

    /**
     * Uses a credit for an answered question that is not purchased. When the credits reach half
     * of the cycle's, the halfway flag is raised for the credit view to play once.
     */
    public void useCredit(int categoryId, int flashcardId, @Nullable String destination) {
        if (!isRateLimitEnabled() || isFlashcardPurchased(categoryId, flashcardId, destination)) {
            return;
        }
        int credits = getCurrentCredits();
        if (credits <= 0) {
            return;
        }
        credits--;
        long now = System.currentTimeMillis();
        mSharedPreferences.edit()
                .putInt(key(PREFS_CURRENT_CREDITS_USER_X), credits)
                .putLong(key(PREFS_CREDITS_UPDATED_AT_USER_X), now)
                .apply();
        if (credits == getTotalCredits() / 2) {
            setHalfway(true);
        }
        Debug.v("credits: %d", credits);

        sendCredits(false, credits, now, mSharedPreferences.getLong(key(PREFS_CREDITS_RESET_AT_USER_X), 0));
    }

    public boolean getHalfway() {
        return mSharedPreferences.getBoolean(key(PREFS_HALFWAY_USER_X), false);
    }

    public void setHalfway(boolean halfway) {
        mSharedPreferences.edit().putBoolean(key(PREFS_HALFWAY_USER_X), halfway).apply();
    }

    // ------------------------------------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------------------------------------

    private String key(String format) {
        return String.format(format, UserHelper.getActiveUser(mContext));
    }

    /**
     * Starts a new cycle, with all credits, once the cycle's days have passed since the last
     * reset (midnight of the reset day). The first use of the credits starts the first cycle.
     */
    private void checkCycle() {
        long resetAt = mSharedPreferences.getLong(key(PREFS_CREDITS_RESET_AT_USER_X), 0);
        Integer cycleDays = ApptimizeHelper.getRateLimitCycleDay(mContext);
        Calendar nextReset = Calendar.getInstance();
        nextReset.setTimeInMillis(resetAt);
        nextReset.add(Calendar.DAY_OF_YEAR, cycleDays != null && cycleDays > 0 ? cycleDays : DEFAULT_CYCLE_DAYS);

        long now = System.currentTimeMillis();
        if (resetAt == 0 || now >= nextReset.getTimeInMillis()) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            int credits = getTotalCredits();
            mSharedPreferences.edit()
                    .putInt(key(PREFS_CURRENT_CREDITS_USER_X), credits)
                    .putLong(key(PREFS_CREDITS_UPDATED_AT_USER_X), now)
                    .putLong(key(PREFS_CREDITS_RESET_AT_USER_X), today.getTimeInMillis())
                    .putBoolean(key(PREFS_HALFWAY_USER_X), false)
                    .apply();
            Debug.v("new cycle, credits: %d", credits);

            if (isRateLimitEnabled()) {
                sendCredits(true, credits, now, today.getTimeInMillis());
            }
        }
    }

    /**
     * Sends the signed-in user's credits to the backend (PUT user); a failure is only logged, the
     * device keeps the count.
     */
    private void sendCredits(boolean isReset, int currentCredits, long creditsUpdatedAt, long creditsResetAt) {
        UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if (userAsset == null) {
            return;
        }
        String url = Uri.parse(ApiConfig.getBaseUrl()).buildUpon().appendEncodedPath("user").toString();
        new NetworkClient.Builder(mContext)
                .setUrl(url)
                .setMethod(NetworkClient.Method.PUT)
                .setUserAsset(userAsset)
                .setRequestBody(new UserRateLimit(isReset, currentCredits, creditsUpdatedAt, creditsResetAt).toString())
                .setCallback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                        Debug.v("credits sent: %s", response);
                    }

                    @Override
                    public void failed(Response response) {
                        Debug.v("credits not sent: %s", response);
                    }
                })
                .buildAndExecute();
    }
}
