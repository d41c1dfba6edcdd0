/*
 * Makes a coloured link span: the constructor resolves the colour resource once, updateDrawState
 * paints the span's text with it, and a tap is passed to the listener given at construction.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * A link inside a text: drawn in the given colour, and a tap calls the listener.
 */
public class CustomClickableSpan extends ClickableSpan {

    private final int mColor;
    private final View.OnClickListener mOnClickListener;

    public CustomClickableSpan(@NonNull Context context, @ColorRes int colorId, @NonNull View.OnClickListener onClickListener) {
        mColor = ContextCompat.getColor(context, colorId);
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        mOnClickListener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        // The base styling sets the link colour and underline first, so setting the colour after
        // it replaces only the colour and keeps the underline.
        super.updateDrawState(textPaint);
        textPaint.setColor(mColor);
    }
}
