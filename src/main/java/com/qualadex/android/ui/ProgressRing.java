package com.qualadex.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * A circular progress ring: a grey track with an arc over it for the percent done, starting at
 * the top and going clockwise. Percents over 100 draw a full ring.
 */
public class ProgressRing extends View {

    private static final long ANIMATION_DURATION = 500;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;
    private ValueAnimator mAnimator;

    public ProgressRing(Context context) {
        this(context, null);
    }

    public ProgressRing(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = getResources().getDisplayMetrics().density * 6;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.mastery_grey_xlight));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.accent_one));
    }

    /**
     * @param percent the percent done; values outside 0..100 are drawn as 0 or 100
     * @param animate whether the arc grows from the current percent to the new one
     */
    public void setProgress(float percent, boolean animate) {
        float progress = Math.max(0f, Math.min(100f, percent));
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (animate) {
            mAnimator = ValueAnimator.ofFloat(mProgress, progress);
            mAnimator.setDuration(ANIMATION_DURATION);
            mAnimator.addUpdateListener(animation -> {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            mAnimator.start();
        } else {
            mProgress = progress;
            invalidate();
        }
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mTrackPaint);
        canvas.drawArc(mBounds, -90, 360 * mProgress / 100f, false, mProgressPaint);
    }
}
