/*
 * Stand-in for the Urban Airship SDK's Message Center, which no registry here serves. Each
 * take-off has its own: an inbox and the listener that shows a message. showMessageCenter(id)
 * opens a message as a tapped Message Center push does: through that listener (the SDK's own
 * message screen is not here).
 */
package com.urbanairship.messagecenter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.urbanairship.UAirship;

public class MessageCenter {

    private static MessageCenter sShared;

    private final UAirship mAirship;
    private final Inbox mInbox = new Inbox();
    private volatile OnShowMessageCenterListener mOnShowMessageCenterListener;

    private MessageCenter(UAirship airship) {
        mAirship = airship;
    }

    /** The Message Center of the current take-off; throws before take-off. */
    @NonNull
    public static synchronized MessageCenter shared() {
        UAirship airship = UAirship.shared();
        if (sShared == null || sShared.mAirship != airship) {
            sShared = new MessageCenter(airship);
        }
        return sShared;
    }

    @NonNull
    public Inbox getInbox() {
        return mInbox;
    }

    public void setOnShowMessageCenterListener(@Nullable OnShowMessageCenterListener listener) {
        mOnShowMessageCenterListener = listener;
    }

    /** Shows the message with this id (or the list, for null) through the listener. */
    public void showMessageCenter(@Nullable String messageId) {
        OnShowMessageCenterListener listener = mOnShowMessageCenterListener;
        if (listener != null) {
            listener.onShowMessageCenter(messageId);
        }
    }

    public interface OnShowMessageCenterListener {

        /** @return true when the listener showed it */
        boolean onShowMessageCenter(@Nullable String messageId);
    }
}
