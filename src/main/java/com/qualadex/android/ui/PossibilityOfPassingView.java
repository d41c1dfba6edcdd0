package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Shows the possibility of passing. Its display types and the segments of the percentage scale
 * are what the data layer fills in for it.
 */
public class PossibilityOfPassingView extends View {

    /**
     * 1: still calculating, 2: terms not accepted, 3: terms accepted (0: not set up).
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({0, 1, 2, 3})
    public @interface DisplayType {
    }

    /**
     * A band of the percentage scale, bounds inclusive, with the HTML text shown for it.
     */
    public static class Segment {
        @Expose
        public int start;
        @Expose
        public int end;
        @Expose
        public String description;

        @NonNull
        @Override
        public String toString() {
            return "Segment{" + start + "-" + end + "}";
        }
    }

    public PossibilityOfPassingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
