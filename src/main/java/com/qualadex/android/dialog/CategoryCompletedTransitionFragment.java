/*
 * Builds an AlertDialog titled with the category name from its arguments, and times its own
 * dismissal. onStart posts a dismiss on the main-thread Handler after DISPLAY_TIME, and onStop
 * removes it. Each time the dialog becomes visible again, it gets a full new delay.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;

/**
 * Shown when every question of a subcategory has been answered: "You completed <name>!". It goes
 * away by itself after a moment (or on a tap), and its dismiss listener moves on.
 */
public class CategoryCompletedTransitionFragment extends BaseDialogFragment {

    /**
     * 2500 ms is 2.5 seconds on screen.
     */
    static final long DISPLAY_TIME = 2500; // in millis
    private static final String ARGS_CATEGORY_NAME = "args_category_name";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks in onStop matches exactly what onStart
     * posted. dismissAllowingStateLoss avoids throwing when the timer fires after state was saved.
     */
    private final Runnable mDismissRunnable = this::dismissAllowingStateLoss;

    public static CategoryCompletedTransitionFragment newInstance(String categoryName) {
        CategoryCompletedTransitionFragment fragment = new CategoryCompletedTransitionFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CATEGORY_NAME, categoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The OK button has no listener; AlertDialog closes on a button press. The base class then
        // reports a null result, because this dialog never sets one.
        return new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_thumbsup_large)
                .setTitle(getString(R.string.category_completed_x, requireArguments().getString(ARGS_CATEGORY_NAME)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler.postDelayed(mDismissRunnable, DISPLAY_TIME);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mDismissRunnable);
    }
}
