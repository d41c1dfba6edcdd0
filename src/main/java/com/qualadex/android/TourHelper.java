package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Tours: a tip (title and text) pointing at a view the first time the user sees that view. Each
 * tour and version is shown once per user.
 */
public final class TourHelper {

    private static final String SHARED_PREFS_TOUR_SEEN = "prefs_tour_%1$s_%2$d_user_%3$d";

    private TourHelper() {
    }

    /**
     * Shows the tour's tip under its anchor when the anchor is on screen and the user has not seen
     * this version of the tour.
     *
     * @param anchorView the view to point at, or null to find it by anchorTag in the activity
     * @param showAgain  shows the tip even when it was seen before
     * @return whether the tip was shown
     */
    public static boolean checkForTour(@NonNull Context context, @NonNull String tourId, @Nullable String title, @Nullable String text,
                                       @Nullable View anchorView, @Nullable String anchorTag, boolean showAgain, int version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.format(Locale.US, SHARED_PREFS_TOUR_SEEN, tourId, version, UserHelper.getActiveUser(context));
        if (!showAgain && preferences.getBoolean(key, false)) {
            return false;
        }
        View anchor = anchorView;
        if (anchor == null && anchorTag != null && context instanceof Activity) {
            anchor = ((Activity) context).getWindow().getDecorView().findViewWithTag(anchorTag);
        }
        Debug.v("tourId: %s, anchor: %s", tourId, anchor);
        // Until the anchor is on screen the tour waits, unseen.
        if (anchor == null || !anchor.isShown() || anchor.getWindowToken() == null) {
            return false;
        }

        SpannableStringBuilder tip = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(title)) {
            tip.append(title, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty(text)) {
            tip.append(tip.length() > 0 ? "\n" : "").append(text);
        }
        TextView tipView = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.global_padding);
        tipView.setPadding(padding, padding, padding, padding);
        tipView.setTextColor(ContextCompat.getColor(context, R.color.white));
        tipView.setText(tip);

        PopupWindow popupWindow = new PopupWindow(tipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.mastery_grey_xxdark)));
        popupWindow.setOutsideTouchable(true);
        tipView.setOnClickListener(v -> popupWindow.dismiss());
        popupWindow.showAsDropDown(anchor);

        preferences.edit().putBoolean(key, true).apply();
        return true;
    }
}
