/*
 * Stand-in for the Urban Airship SDK's Message Center inbox (see MessageCenter.java). The SDK
 * fetches messages from the Airship server, which is not here; addMessage puts in what it would
 * have fetched. Messages read back newest first.
 */
package com.urbanairship.messagecenter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inbox {

    private final Map<String, Message> mMessages = new LinkedHashMap<>();

    /** Adds the message, replacing one with the same id. */
    public synchronized void addMessage(@NonNull Message message) {
        mMessages.put(message.getMessageId(), message);
    }

    @Nullable
    public synchronized Message getMessage(@Nullable String messageId) {
        return mMessages.get(messageId);
    }

    @NonNull
    public synchronized List<Message> getMessages() {
        List<Message> messages = new ArrayList<>(mMessages.values());
        messages.sort((a, b) -> Long.compare(b.getSentDateMS(), a.getSentDateMS()));
        return messages;
    }
}
