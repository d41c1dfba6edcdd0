package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.qualadex.android.analytics.Analytics;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The user's Message Center messages (Airship's inbox): loading them, opening the important ones
 * and tracking opened messages.
 */
public final class MessageHelper {

    /**
     * Extra of a message that opens by itself once, the first time the home screen sees it unread.
     */
    static final String EXTRA_IMPORTANT = "important";

    private static final Pattern AIRSHIP_KEY = Pattern.compile("[A-Za-z0-9_-]{22}");

    /**
     * Told the messages, newest first, whether any is unread, and how many whole days ago the
     * newest unread one was sent.
     */
    public interface MessagesCallback {
        void onMessagesLoaded(@NonNull List<Message> messages, boolean hasNewMessages, long daysNewMessages);
    }

    private MessageHelper() {
    }

    /**
     * Whether the text has the form of an Airship app key or secret (22 letters, digits, '-' or '_').
     */
    public static boolean isValidKey(@Nullable String key) {
        return key != null && AIRSHIP_KEY.matcher(key).matches();
    }

    /**
     * Loads the inbox's messages and hands them to the callback.
     *
     * @param forcedSync whether to refresh the inbox from Airship first; the inbox here holds what
     *                   was delivered, so there is nothing to refresh
     */
    public static void loadMessages(@NonNull Context context, boolean forcedSync, @NonNull MessagesCallback callback) {
        Debug.v("forcedSync: %b", forcedSync);
        List<Message> messages;
        try {
            messages = MessageCenter.shared().getInbox().getMessages();
        } catch (IllegalStateException e) {
            // Airship has not taken off (no autopilot in this process): no messages.
            Debug.w("Message Center unavailable: " + e.getMessage());
            messages = new ArrayList<>();
        }
        Message newestUnread = null;
        for (Message message : messages) {
            if (!message.isRead() && (newestUnread == null || message.getSentDateMS() > newestUnread.getSentDateMS())) {
                newestUnread = message;
            }
        }
        long daysNewMessages = newestUnread != null
                ? TimeUnit.MILLISECONDS.toDays(Math.max(0, System.currentTimeMillis() - newestUnread.getSentDateMS())) : 0;
        callback.onMessagesLoaded(messages, newestUnread != null, daysNewMessages);
    }

    /**
     * Opens the newest unread message marked important (extra "important" = "true") through the
     * Message Center, which shows it in the app.
     */
    public static void checkImportantMessages(@NonNull Context context, @NonNull List<Message> messages) {
        for (Message message : messages) {
            if (!message.isRead() && "true".equals(message.getExtrasMap().get(EXTRA_IMPORTANT))) {
                Debug.v("important message: %s", message.getMessageId());
                message.markRead();
                MessageCenter.shared().showMessageCenter(message.getMessageId());
                break;
            }
        }
    }

    /**
     * Tracks that a message was opened, with its id and title, and marks it read.
     */
    public static void trackOpenMessageEvent(@NonNull Context context, @NonNull Message message, @StringRes int event) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_message_id), message.getMessageId());
        properties.put(context.getString(R.string.property_message_title), message.getTitle());
        message.markRead();
        Analytics.getInstance().trackEvent(event, properties);
    }
}
