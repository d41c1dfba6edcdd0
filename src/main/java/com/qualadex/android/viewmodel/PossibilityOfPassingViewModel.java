/*
 * Builds the display data for the active user's possibility-of-passing indicator. doWork first
 * builds Data from locally stored state and posts it, so something can be shown right away. It
 * then uploads flashcard states, waits half a second, downloads the latest possibility-of-passing
 * state and rebuilds Data from local storage. Data carries both the raw state and the display
 * fields that setupForUI derives from it. Whether the user has accepted the terms is stored per
 * user id in the default shared preferences: acceptTerms writes this flag, and setupForUI reads it
 * to choose the display type. Data is Parcelable so it can be saved and restored.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.ui.PossibilityOfPassingView;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PossibilityOfPassingViewModel extends BaseViewModel<PossibilityOfPassingViewModel.Data> {

    public static class Data implements Parcelable {

        /**
         * Formatted with the user id, so each user has their own flag; user 17 gives
         * "possibility_of_passing_terms_accepted_17".
         */
        private static final String SHARED_PREFS_TERMS_ACCEPTED_USER_ID =
                "possibility_of_passing_terms_accepted_%1$s";

        public boolean successful;

        /**
         * setupForUI sets 1 while not yet calculated, 2 when the terms are not accepted and 3 when
         * they are. 0 remains when there is no state.
         */
        @PossibilityOfPassingView.DisplayType
        public int type = 0;

        public int percentage;
        @Nullable
        public CharSequence title;
        @Nullable
        public String detailInfo;
        @Nullable
        public String lastUpdated;
        @Nullable
        public PossibilityOfPassingState possibilityOfPassingState;
        public int userId;
        public boolean locked;

        public Data() {
        }

        /**
         * apply() writes asynchronously; the display type changes only once setupForUI runs again.
         */
        public void acceptTerms(Context context, boolean accept) {
            Debug.v();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(String.format(SHARED_PREFS_TERMS_ACCEPTED_USER_ID, userId), accept)
                    .apply();
        }

        public void setupForUI(@NonNull Context context) {
            Debug.v();

            // With no state, the display fields keep whatever values they already had.
            if (possibilityOfPassingState == null) {
                return;
            }

            // Reset before recomputing, so values from an earlier call cannot survive, for example
            // a title when no segment matches.
            type = 0;
            percentage = 0;
            title = null;
            detailInfo = null;
            lastUpdated = null;

            // A possibility of 0 together with a calculatedAt of 0 is taken to mean no calculation
            // has happened yet.
            if (possibilityOfPassingState.getPossibilityOfPassing() == 0
                    && possibilityOfPassingState.getCalculatedAt() == 0) {
                // The display type will be "calculating" if the pop hasn't been calculated yet
                type = 1;
                int answered = possibilityOfPassingState.getQuestionsAnswered();
                int considered = possibilityOfPassingState.getQuestionsConsidered();
                int needed = possibilityOfPassingState.getNextAdjustment();
                int total = considered + needed;
                // The percentage is progress toward the next adjustment: considered 30 and needed
                // 20 give 30 / 50 = 60. A total of 0 gives 0 instead of dividing by zero.
                percentage = total == 0 ? 0 : (int) (((float) considered / total) * 100);
                title = String.valueOf(needed);
                detailInfo = context.getString(R.string.pop_answered_vs_total, answered, answered + needed);
            } else {
                // Determine type based on whether terms have been accepted yet
                boolean termsAccepted = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(String.format(SHARED_PREFS_TERMS_ACCEPTED_USER_ID, userId), false);
                Debug.v("termsAccepted: %b", termsAccepted);
                type = termsAccepted
                        ? 3
                        : 2;

                percentage = possibilityOfPassingState.getPossibilityOfPassing();

                // Find the segment corresponding to this percentage
                for (PossibilityOfPassingView.Segment segment : possibilityOfPassingState.getSegments()) {
                    Debug.v("segment: %s", segment);
                    if (percentage >= segment.start && percentage <= segment.end) {
                        title = Html.fromHtml(segment.description, Html.FROM_HTML_MODE_LEGACY);
                        detailInfo = context.getString(
                                R.string.pop_segment_percentage_info, segment.start, segment.end);
                        break;
                    }
                }
                // calculatedAt is in seconds; it is converted to milliseconds for DateUtils.
                lastUpdated = context.getString(
                        R.string.pop_last_adjustment_date,
                        DateUtils.formatDateTime(
                                context,
                                TimeUnit.SECONDS.toMillis(possibilityOfPassingState.getCalculatedAt()),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_NUMERIC_DATE
                                        | DateUtils.FORMAT_SHOW_YEAR));
            }
        }

        @Override
        @NonNull
        public String toString() {
            // Serializes all fields with Gson, so it also covers fields added later.
            return new Gson().toJson(this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.successful ? (byte) 1 : (byte) 0);
            dest.writeInt(this.type);
            dest.writeInt(this.percentage);
            TextUtils.writeToParcel(this.title, dest, flags);
            dest.writeString(this.detailInfo);
            dest.writeString(this.lastUpdated);
            dest.writeParcelable(this.possibilityOfPassingState, flags);
            dest.writeInt(this.userId);
            dest.writeInt(this.locked ? 1 : 0);
        }

        /**
         * Reads fields in the order writeToParcel wrote them; title goes through TextUtils so that
         * styled text from Html.fromHtml survives.
         */
        protected Data(Parcel in) {
            this.successful = in.readByte() != 0;
            this.type = in.readInt();
            this.percentage = in.readInt();
            this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.detailInfo = in.readString();
            this.lastUpdated = in.readString();
            this.possibilityOfPassingState =
                    in.readParcelable(PossibilityOfPassingState.class.getClassLoader());
            this.userId = in.readInt();
            this.locked = in.readInt() == 1;
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }

    /**
     * Loaded once on the first doWork and reused on later runs; it stays null if there is no
     * active user.
     */
    private UserAsset mUserAsset;

    @Nullable
    @Override
    Data doWork(@NonNull Context context) {
        if (mUserAsset == null) {
            // Retrieve active user
            mUserAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        }

        // The first local build is marked successful before any network work has been attempted.
        Data data = getLocalData(context, true);

        if (!Objects.equals(data, mLiveData.getValue())) {
            // We have data, update live data so this data can be displayed to the user until
            // we finish retrieving the remote data
            mLiveData.postValue(data);
        }

        // Without a user there is no upload or download, and the returned Data is the first local
        // build with no state.
        if (mUserAsset != null) {
            Debug.v("Uploading flashcard states");
            // Upload flashcard states before downloading possibility of passing states
            SyncUtils.uploadFlashcardStates(context, mUserAsset);

            // Wait 0.5 seconds before downloading possibility of passing states
            try {
                // An interruption is ignored, and the download still runs.
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }

            // Download possibility of passing state and reload the locally stored data
            Debug.v("Downloading possibility of passing state");
            // Data is rebuilt from local storage whether or not the download succeeded; only the
            // successful flag reflects the download result.
            data = getLocalData(context, SyncUtils.downloadStates(
                    context, mUserAsset, PossibilityOfPassingState.class).successful);
        }

        return data;
    }

    @NonNull
    private Data getLocalData(@NonNull Context context, boolean successful) {
        Debug.v();
        Data data = new Data();
        data.successful = successful;
        // Without an active user there is no state to show.
        data.userId = mUserAsset != null ? mUserAsset.getId() : 0;

        // Retrieve the possibility of passing asset for the given user
        data.possibilityOfPassingState = mUserAsset != null ?
                AssetHelper.loadPossibilityOfPassingState(context, mUserAsset) : null;
        // Must come after the state is assigned, because setupForUI returns early when the state
        // is null.
        data.setupForUI(context);

        // A product variable, defaulting to 0; a value of 0 or less turns off the
        // feature-ownership check.
        int tieredClassificationId =
                AssetHelper.loadProductVar(context,
                        context.getString(R.string.tiered_subscription_classification_id),
                        0);
        if (tieredClassificationId > 0 && mUserAsset != null
                && mUserAsset.getClassificationId() == tieredClassificationId) {
            // For tiered users, they may or may not have access to the 'Possibility of Passing' module,
            // so check if they have it and lock/hide it for them if they don't
            Debug.v("Check for PoP feature ownership");
            // locked is set only for users in the tiered classification; for everyone else it
            // stays false.
            data.locked = !PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedFeatures
                    .contains("Possibility of Passing");
        }

        return data;
    }

}
