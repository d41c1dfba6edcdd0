package com.qualadex.android.model;

/**
 * An asset that can be tagged and opened from its tag; getType names its kind.
 */
public interface Taggable {

    String getType();
}
