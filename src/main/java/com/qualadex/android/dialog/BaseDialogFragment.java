package com.qualadex.android.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;

/**
 * Base of the app's dialogs: shows itself on an activity and hands its result, if a subclass set
 * one, to the dismiss listener.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Told when the dialog goes away, with the result the dialog set (null when it set none).
     */
    public interface OnDismissListener {
        void onDismiss(Object result);
    }

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    Context mContext;
    DialogInterface.OnClickListener mOnClickListener;
    Object mResult;
    private OnDismissListener mOnDismissListener;

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Debug.v("result: %s", mResult);

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(mResult);
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void show(@NonNull FragmentActivity activity) {
        if (!activity.isFinishing()) {
            show(activity.getSupportFragmentManager(), getClass().getSimpleName());
        }
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
