package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;

/**
 * Base of the dashboard widgets that list their items under the widget's title, a row each: the
 * item's title, a line below it when there is one (or its done state), and what a tap opens.
 */
public abstract class WidgetRowsFragment extends WidgetBaseFragment {

    private LinearLayout mRows;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_rows, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mRows = view.findViewById(R.id.rows);
        setupView();
    }

    void clearRows() {
        mRows.removeAllViews();
    }

    /**
     * Adds a row; a null listener leaves it without a tap.
     */
    void addRow(@Nullable String title, @Nullable String description, @Nullable View.OnClickListener onClickListener) {
        View row = LayoutInflater.from(mContext).inflate(R.layout.item_widget_row, mRows, false);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        TextView descriptionTextView = row.findViewById(R.id.description);
        descriptionTextView.setText(description);
        descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        row.setOnClickListener(onClickListener);
        mRows.addView(row);
    }

    /**
     * Adds a row checked when its item is done; a null listener leaves it without a tap.
     */
    void addCheckedRow(@Nullable String title, boolean checked, @Nullable View.OnClickListener onClickListener) {
        CheckedTextView row = (CheckedTextView) LayoutInflater.from(mContext).inflate(R.layout.item_widget_check, mRows, false);
        row.setText(title);
        row.setChecked(checked);
        row.setOnClickListener(onClickListener);
        mRows.addView(row);
    }
}
