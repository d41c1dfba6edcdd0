/*
 * Builds its whole view in code, without a layout file. A vertically centered LinearLayout with
 * the global padding on all sides and the primary text color as its background holds the icon,
 * then the text in white. The drawable and string ids arrive as int arguments from newInstance and
 * are read when the view is made, so they survive recreation. Adding the fragment to a container,
 * and removing it, is left to the caller.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.qualadex.android.R;

/**
 * A small tip laid over the bottom of a screen: an icon and a line of text. It is a plain
 * fragment added to a container, not a dialog window.
 */
public class TipsDialog extends Fragment {

    private static final String ARGS_ICON = "args_icon";
    private static final String ARGS_TEXT = "args_text";

    public static TipsDialog newInstance(@DrawableRes int icon, @StringRes int text) {
        TipsDialog tipsDialog = new TipsDialog();
        Bundle args = new Bundle();
        args.putInt(ARGS_ICON, icon);
        args.putInt(ARGS_TEXT, text);
        tipsDialog.setArguments(args);
        return tipsDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same padding is used on the four sides of the layout and as the gap to the left of
        // the text.
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding);
        // A LinearLayout is horizontal by default, so the icon and the text sit side by side.
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.text_primary));

        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(requireArguments().getInt(ARGS_ICON));
        layout.addView(icon);

        TextView text = new TextView(requireContext());
        // setText with an int looks the int up as a string resource; it is not shown as a number.
        text.setText(requireArguments().getInt(ARGS_TEXT));
        text.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        // Returned without being added to the container; the fragment manager attaches it.
        return layout;
    }
}
