package com.qualadex.android;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * What the launcher found out before opening the home screen, handed to it in the
 * "key_intent_extra" bundle under "args_splash_results": how the user account screen ended (its
 * result code, 0 when the user was already signed in) and which upgrade screen, if any, opens on
 * top of the home screen.
 */
public class SplashResults implements Parcelable {

    public static final String ARGS_SPLASH_RESULTS = "args_splash_results";

    public int userAccountResultCode;
    public boolean showOnboardingUpgrade;
    public boolean showUpgrade;

    public static final Parcelable.Creator<SplashResults> CREATOR = new Parcelable.Creator<SplashResults>() {
        @Override
        public SplashResults createFromParcel(Parcel parcel) {
            return new SplashResults(parcel);
        }

        @Override
        public SplashResults[] newArray(int size) {
            return new SplashResults[size];
        }
    };

    public SplashResults() {
    }

    protected SplashResults(Parcel parcel) {
        userAccountResultCode = parcel.readInt();
        showOnboardingUpgrade = parcel.readInt() == 1;
        showUpgrade = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userAccountResultCode);
        dest.writeInt(showOnboardingUpgrade ? 1 : 0);
        dest.writeInt(showUpgrade ? 1 : 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "SplashResults{" +
                "userAccountResultCode=" + userAccountResultCode +
                ", showOnboardingUpgrade=" + showOnboardingUpgrade +
                ", showUpgrade=" + showUpgrade +
                '}';
    }
}
