/*
 * The options and the checked index travel in the arguments Bundle, so they come back when the
 * fragment is recreated, and onCreateDialog rebuilds the list from them. A tap stores the option's
 * text as the result, which the base class hands to the dismiss listener.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;

import java.util.ArrayList;

/**
 * A single choice among options (e.g. the sort of a comment list), the current one checked. It
 * closes on a choice, with the chosen option as its result.
 */
public class FilterDialogFragment extends BaseDialogFragment {

    private static final String KEY_OPTIONS = "key_options";
    private static final String KEY_SELECTED_INDEX = "key_selected_index";

    public static FilterDialogFragment newInstance(@NonNull ArrayList<String> options, int selectedIndex) {
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(KEY_OPTIONS, options);
        // An index of -1 shows no option checked.
        arguments.putInt(KEY_SELECTED_INDEX, selectedIndex);
        FilterDialogFragment fragment = new FilterDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final ArrayList<String> options = requireArguments().getStringArrayList(KEY_OPTIONS);
        // mContext is set in the base class's onAttach, which runs before onCreateDialog.
        return new AlertDialog.Builder(mContext)
                .setSingleChoiceItems(options.toArray(new String[0]), requireArguments().getInt(KEY_SELECTED_INDEX), (dialog, which) -> {
                    Debug.v("option: %s", options.get(which));
                    // The result must be set before dismiss(), because the base onDismiss reads
                    // mResult.
                    mResult = options.get(which);
                    dismiss();
                })
                .create();
    }
}
