/*
 * Draws a one-colour line along the bottom of every attached row, and optionally along the top of
 * adapter position 0, painted over the rows.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

/**
 * A thin line under each row of a list (and over the first one when asked).
 */
public class RecyclerViewListDivider extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;
    private boolean mFirstChildHasTopDivider;

    public RecyclerViewListDivider(@NonNull Context context) {
        // At least one pixel, so a dimension that resolves to 0 still leaves a visible line.
        mHeight = Math.max(1, context.getResources().getDimensionPixelSize(R.dimen.dimen_1));
        mPaint.setColor(ContextCompat.getColor(context, R.color.mastery_grey_xlight));
    }

    public void setFirstChildHasTopDivider(boolean firstChildHasTopDivider) {
        mFirstChildHasTopDivider = firstChildHasTopDivider;
    }

    public void setDividerTint(@ColorInt int color) {
        mPaint.setColor(color);
    }

    /**
     * No item offsets are set, so each line covers the row's own edge pixels instead of adding
     * space between rows.
     */
    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adapter position, not child index, so the top line appears only over the true first
            // item and not over whichever row is scrolled to the top.
            if (mFirstChildHasTopDivider && parent.getChildAdapterPosition(child) == 0) {
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getTop() + mHeight, mPaint);
            }
            canvas.drawRect(child.getLeft(), child.getBottom() - mHeight, child.getRight(), child.getBottom(), mPaint);
        }
    }
}
