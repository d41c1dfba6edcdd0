package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * The config of a social proof widget: its background image. bgImageUrl is set on screen and
 * travels with the parcel to the details screen.
 */
public class WidgetSocialProofConfig extends Asset {

    @Expose
    public int social_proof_attachment_id;

    // Local Dynamic Fields
    public String bgImageUrl;

    public static final Parcelable.Creator<WidgetSocialProofConfig> CREATOR = new Parcelable.Creator<WidgetSocialProofConfig>() {
        @Override
        public WidgetSocialProofConfig createFromParcel(Parcel parcel) {
            return new WidgetSocialProofConfig(parcel);
        }

        @Override
        public WidgetSocialProofConfig[] newArray(int size) {
            return new WidgetSocialProofConfig[size];
        }
    };

    public WidgetSocialProofConfig() {
        super();
    }

    protected WidgetSocialProofConfig(Parcel parcel) {
        social_proof_attachment_id = parcel.readInt();
        bgImageUrl = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(social_proof_attachment_id);
        dest.writeString(bgImageUrl);
    }
}
