package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.qualadex.android.model.Asset;

/**
 * Shows a piece of the app's content, which is HTML, as styled text.
 */
public class ContentSmartView extends AppCompatTextView {

    public ContentSmartView(Context context) {
        super(context);
    }

    public ContentSmartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param asset   the asset the content belongs to, or null for plain copy
     * @param content HTML content; null shows nothing
     */
    public void setContent(@Nullable Asset asset, @Nullable String content) {
        setText(content == null ? null : Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
    }

    public void setLineHeightMultiplier(float multiplier) {
        setLineSpacing(0, multiplier);
    }

    /**
     * Sets the weight of the text's font (100-900) on a bold or a regular face.
     */
    public void setTextFontWeight(int weight, boolean bold) {
        Typeface face = Typeface.create(getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
        setTypeface(Typeface.create(face, weight, false));
    }
}
