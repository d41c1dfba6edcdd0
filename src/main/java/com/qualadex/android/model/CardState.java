package com.qualadex.android.model;

import androidx.annotation.DrawableRes;

/**
 * The progress a card shows for a learning module or grouping: 0 not loaded, 1 new, 2 in
 * progress, 4 completed.
 */
public interface CardState {

    int getState();

    int getCompletionTime();

    @DrawableRes
    int getIcon();

    String getCardLabel();
}
