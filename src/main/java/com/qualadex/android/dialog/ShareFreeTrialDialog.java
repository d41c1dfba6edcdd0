/*
 * Has no arguments: display shows a new instance straight onto a FragmentManager. The message
 * names the product from App. Share hands the hosting activity to ShareHelper, and Not now just
 * closes with a null result.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.model.App;

/**
 * Asks a paid user to share a free trial of the app with friends; "Share" opens the share sheet
 * with the invitation.
 */
public class ShareFreeTrialDialog extends BaseDialogFragment {

    public static void display(@NonNull FragmentManager fragmentManager) {
        Debug.v();
        // Showing after the state is saved would throw, so in that case the dialog is simply not
        // shown.
        if (!fragmentManager.isStateSaved()) {
            new ShareFreeTrialDialog().show(fragmentManager, ShareFreeTrialDialog.class.getSimpleName());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String productName = App.getInstance(mContext).getProductName();
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.share_free_trial_title)
                .setMessage(getString(R.string.share_free_trial_text, productName))
                .setPositiveButton(R.string.share, (dialog, which) -> {
                    // The fragment may already be detached when the click arrives, and getActivity
                    // is then null.
                    if (getActivity() != null) {
                        ShareHelper.shareFreeTrial(getActivity());
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
