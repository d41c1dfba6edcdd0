/*
 * Shows the credit indicator as a square FrameLayout in which a custom ring view sits under a
 * centred label, both filling it. setCreditProgress clamps the share left, stores it in the ring
 * and redraws it, and sets the label as both the text and the content description. The view starts
 * hidden until setCreditProgressVisibility shows it, and playHalfway scales the whole view up and
 * back down.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * The free-question credits left, in the toolbar: a ring filled to the share of credits left with
 * their count in it. It pulses once when half the credits are used.
 */
public class CreditView extends FrameLayout {

    private final RingView mRingView;
    private final TextView mLabel;

    public CreditView(@NonNull Context context) {
        super(context);
        // A square whose side is half the modal icon size.
        int size = getResources().getDimensionPixelSize(R.dimen.modal_icon_size) / 2;
        setLayoutParams(new LayoutParams(size, size));

        mRingView = new RingView(context);
        // Added before the label so the label draws on top of the ring.
        addView(mRingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    public void setCreditProgressVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * @param percent the share of credits left, 0 to 100
     * @param label   the count shown in the ring
     */
    public void setCreditProgress(float percent, String label) {
        // Clamping keeps the arc in range; for example, 130 becomes 100 (a full ring) and -5
        // becomes 0 (no arc). invalidate is needed because the ring only reads mPercent in onDraw.
        mRingView.mPercent = Math.max(0f, Math.min(100f, percent));
        mRingView.invalidate();
        mLabel.setText(label);
        // Screen readers announce the same count that the ring shows.
        setContentDescription(label);
    }

    public void playHalfway() {
        // Grows to 130% over animation_duration, then the end action shrinks it back to 100% over
        // the same time.
        animate().scaleX(1.3f).scaleY(1.3f).setDuration(getResources().getInteger(R.integer.animation_duration))
                .withEndAction(() -> animate().scaleX(1f).scaleY(1f).setDuration(getResources().getInteger(R.integer.animation_duration)).start())
                .start();
    }

    private static class RingView extends View {

        private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mBounds = new RectF();
        private float mPercent;

        RingView(Context context) {
            super(context);
            // A 3dp stroke, converted to pixels for this screen's density.
            float stroke = context.getResources().getDisplayMetrics().density * 3;
            mTrackPaint.setStyle(Paint.Style.STROKE);
            mTrackPaint.setStrokeWidth(stroke);
            mTrackPaint.setColor(ContextCompat.getColor(context, R.color.mastery_grey));
            mProgressPaint.setStyle(Paint.Style.STROKE);
            mProgressPaint.setStrokeWidth(stroke);
            mProgressPaint.setColor(ContextCompat.getColor(context, R.color.white));
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // The bounds are inset by the stroke width so the stroke, which is drawn centred on
            // the arc's path, stays inside the view.
            float inset = mTrackPaint.getStrokeWidth();
            mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawArc(mBounds, 0, 360, false, mTrackPaint);
            // Starts at 12 o'clock (-90°) and sweeps clockwise by 3.6° per percent; for example,
            // 25 gives a 90° arc that ends at 3 o'clock.
            canvas.drawArc(mBounds, -90, 360 * mPercent / 100f, false, mProgressPaint);
        }
    }
}
