package com.qualadex.android.model;

import android.os.Parcelable;

/**
 * An asset shown with a title, description, preview image and content source: decks, topics and
 * attachments. getType names the kind ("Deck", "Topic", "Attachment").
 */
public interface AssetDescription extends Parcelable {

    int getId();

    String getType();

    String getDisplayTitle();

    String getDisplayDescription();

    String getDisplayAttachmentUrl();

    String getDifficultyLowerBoundLabel();

    int getContentSourceId();

    String getContentSourceName();

    String getContentSourcePreviewUrl();
}
