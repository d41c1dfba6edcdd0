/*
 * Carries the four activity counters the backend sends for the social proof widget and lets them
 * move between screens as a Parcelable. writeToParcel writes the counters as four longs, and the
 * parcel constructor, reached through CREATOR, reads them back in the same order. Two instances
 * are equal when all four counters match, and hashCode is built from the same four values so that
 * it agrees with equals.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;

import java.util.Objects;

/**
 * Activity over all users, fetched from the backend for the social proof widget: users active in
 * the last hour and in all, questions answered in all and in the last 24 hours.
 */
@Api(path = "social_proof")
public class SocialProofAsset extends Asset {

    @Expose
    public long total_active_users_1h;
    @Expose
    public long total_active_users;
    @Expose
    public long total_questions_answered;
    @Expose
    public long total_questions_answered_24h;

    /**
     * Android uses this creator to rebuild instances from a parcel and to size arrays of them, so
     * it must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<SocialProofAsset> CREATOR = new Parcelable.Creator<SocialProofAsset>() {
        @Override
        public SocialProofAsset createFromParcel(Parcel parcel) {
            return new SocialProofAsset(parcel);
        }

        @Override
        public SocialProofAsset[] newArray(int size) {
            return new SocialProofAsset[size];
        }
    };

    public SocialProofAsset() {
        super();
    }

    /**
     * Reads the longs in exactly the order writeToParcel writes them, so adding or reordering a
     * counter means changing both methods together.
     */
    protected SocialProofAsset(Parcel parcel) {
        total_active_users_1h = parcel.readLong();
        total_active_users = parcel.readLong();
        total_questions_answered = parcel.readLong();
        total_questions_answered_24h = parcel.readLong();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a base instance, even when all its counters match.
        if (o == null || getClass() != o.getClass()) return false;
        SocialProofAsset that = (SocialProofAsset) o;
        return total_active_users_1h == that.total_active_users_1h && total_active_users == that.total_active_users &&
                total_questions_answered == that.total_questions_answered && total_questions_answered_24h == that.total_questions_answered_24h;
    }

    @Override
    public int hashCode() {
        return Objects.hash(total_active_users_1h, total_active_users, total_questions_answered, total_questions_answered_24h);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(total_active_users_1h);
        dest.writeLong(total_active_users);
        dest.writeLong(total_questions_answered);
        dest.writeLong(total_questions_answered_24h);
    }
}
