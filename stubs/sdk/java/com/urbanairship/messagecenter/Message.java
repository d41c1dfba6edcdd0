/*
 * Stand-in for the Urban Airship SDK's Message Center message (see MessageCenter.java): its id,
 * title, sent time, extras and read state.
 */
package com.urbanairship.messagecenter;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a message's id, title, sent time and a read-only extras copy; only markRead changes it
 * afterwards.
 */
public class Message {

    private final String mMessageId;
    private final String mTitle;
    private final long mSentDateMS;
    private final Map<String, String> mExtras;
    private volatile boolean mRead;

    public Message(@NonNull String messageId, String title, long sentDateMS, @NonNull Map<String, String> extras) {
        mMessageId = messageId;
        mTitle = title;
        mSentDateMS = sentDateMS;
        mExtras = Collections.unmodifiableMap(new HashMap<>(extras));
    }

    @NonNull
    public String getMessageId() {
        return mMessageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getSentDateMS() {
        return mSentDateMS;
    }

    @NonNull
    public Map<String, String> getExtrasMap() {
        return mExtras;
    }

    public boolean isRead() {
        return mRead;
    }

    public void markRead() {
        mRead = true;
    }
}
