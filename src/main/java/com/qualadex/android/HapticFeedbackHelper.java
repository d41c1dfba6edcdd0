package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Haptic feedback for the user's actions (HapticFeedbackConstants: 3 a key tap, 16 confirm, 17
 * reject), played on the activity's window.
 */
public final class HapticFeedbackHelper {

    private HapticFeedbackHelper() {
    }

    public static void performHapticFeedback(@NonNull Context context, int feedbackConstant) {
        if (context instanceof Activity && ((Activity) context).getWindow() != null) {
            View decorView = ((Activity) context).getWindow().getDecorView();
            decorView.performHapticFeedback(feedbackConstant);
        }
    }
}
