/*
 * Shows messages from the Message Center inbox, loaded through MessageHelper. With a message id in
 * the navigation extras, only that message is shown and its title becomes the toolbar title.
 * Without an id, every loaded message is listed and a tap opens it in the Message Center. Each row
 * shows the title and the sent time relative to now, and an empty-state view appears when no
 * message is shown.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Message Center's messages from the inbox (MessageHelper): the message of extra
 * "key_message_id" (destination internal_message) with its title and when it was sent, or, with no
 * id (destination messages), every message newest first, a tap opening it through the Message
 * Center as a tapped message push does.
 */
public class MessageFragment extends BaseFragment {

    /**
     * The extras key of the single message to show; when absent, the whole inbox is listed.
     */
    public static final String KEY_MESSAGE_ID = "key_message_id";

    private ViewGroup mMessagesView;

    public static MessageFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_messages, container, false);
        mMessagesView = mView.findViewById(R.id.messages);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String messageId = mNavigationItemAsset.getExtraBundle().getString(KEY_MESSAGE_ID);
        // The list and the title are built inside the callback, once the messages have been
        // loaded.
        MessageHelper.loadMessages(mContext, false, (messages, hasNewMessages, daysNewMessages) -> {
            List<Message> shown = new ArrayList<>();
            for (Message message : messages) {
                // A null id lets every message through; otherwise only an exact id match is shown.
                if (messageId == null || messageId.equals(message.getMessageId())) {
                    shown.add(message);
                }
            }
            Debug.v("messageId: %s, shown: %d", messageId, shown.size());
            // The message's title is used only when an id was given and found; for example an id
            // that matches nothing gives an empty list, the generic title and the empty-state
            // view.
            setToolbarTitle(messageId != null && !shown.isEmpty() ? shown.get(0).getTitle() : getString(R.string.messages_title));
            // Rows open only in the full list, since a single-message view is already that
            // message.
            showMessages(shown, messageId == null);
        });
    }

    private void showMessages(@NonNull List<Message> messages, boolean openable) {
        // Old rows are cleared first, so a repeated callback does not duplicate them.
        mMessagesView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (Message message : messages) {
            // Rows use the platform two-line item, inflated without attaching so addView places
            // each one once.
            View item = inflater.inflate(android.R.layout.simple_list_item_2, mMessagesView, false);
            ((TextView) item.findViewById(android.R.id.text1)).setText(message.getTitle());
            ((TextView) item.findViewById(android.R.id.text2)).setText(Utils.getTimeRelativeToNow(mContext, message.getSentDateMS()));
            if (openable) {
                // The Message Center is asked to show this message by its id.
                item.setOnClickListener(v -> MessageCenter.shared().showMessageCenter(message.getMessageId()));
            }
            mMessagesView.addView(item);
        }
        // The empty-state view tracks whether any row was added.
        mView.findViewById(R.id.empty).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
