/*
 * Shows the back of an answered flashcard and lets the user move on or take part in the card's
 * discussion. The view is split by destination: flashcard sets other than user quizzes show three
 * tag buttons, and every other set shows a Next button, each handing control back to the
 * QuestionContainerFragment. A DiscussionViewModel owned by this fragment loads the discussion and
 * feeds it to the FlashcardBackAdapter. Adding, replying, editing and deleting a comment each
 * become one backend request through send(), which reloads the view model on success so the
 * adapter is refreshed by the same observer.
 */
package com.qualadex.android.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonObject;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.adapter.FlashcardBackAdapter;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.viewmodel.DiscussionViewModel;

import java.util.HashMap;

/**
 * The back of an answered flashcard: the results, rationale, rating and the card's discussion
 * (FlashcardBackAdapter). A practice question is then tagged (red, yellow, green) to move on;
 * other sets move on with Next. Comments are added, edited and deleted on the backend, and the
 * discussion is loaded again after each change.
 */
public class FlashcardBackFragment extends BaseFlashcardFragment implements FlashcardBackAdapter.CommentListener {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private DiscussionViewModel mDiscussionViewModel;

    /**
     * Builds the fragment with the same argument bundle as the front side, so both sides of a card
     * read the same flashcard, category, navigation item, metadata and position.
     */
    public static FlashcardBackFragment newInstance(@NonNull FlashcardAsset flashcardAsset, @Nullable CategoryAsset categoryAsset,
                                                    @NonNull NavigationItemAsset navigationItemAsset,
                                                    @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset, int index, int size) {
        FlashcardBackFragment fragment = new FlashcardBackFragment();
        fragment.setArguments(buildArguments(flashcardAsset, categoryAsset, navigationItemAsset, flashcardMetaDataAsset, index, size));
        return fragment;
    }

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flashcard_back, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tagging applies only when the destination is a flashcard set that is not a user quiz;
        // for example a user quiz gets the Next button and no tag buttons.
        boolean tagged = NavigationDestination.isFlashcard(mNavigationItemAsset.getNavigationDestination())
                && !NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination());
        // The two visibilities are always opposite, so exactly one way to move on is on screen.
        view.findViewById(R.id.tag_buttons).setVisibility(tagged ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_next).setVisibility(tagged ? View.GONE : View.VISIBLE);

        // The status values are read once here and captured by the three listeners below.
        FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(mContext);
        view.findViewById(R.id.btn_red).setOnClickListener(v -> tag(flashcardStatus.red));
        view.findViewById(R.id.btn_yellow).setOnClickListener(v -> tag(flashcardStatus.yellow));
        view.findViewById(R.id.btn_green).setOnClickListener(v -> tag(flashcardStatus.green));
        // Next leaves the card untagged and passes the category, which may be null, to the
        // container.
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            QuestionContainerFragment questionContainer = getQuestionContainer();
            // The container can be absent, for example while the fragment is not attached under
            // one, so the click then does nothing.
            if (questionContainer != null) {
                questionContainer.unflipReviewedFlashcard(mCategoryAsset);
            }
        });

        // Highlight answers need their legend: shown by itself the first times
        if ("Highlight".equals(mFlashcardAsset.getQuestionType())) {
            ((FlashcardBackAdapter) mFlashcardAdapter).showHighlightAnswerLegend(mContext, true);
        }

        // Scoping the view model to this fragment keeps the loaded discussion across configuration
        // changes of this fragment.
        mDiscussionViewModel = new ViewModelProvider(this).get(DiscussionViewModel.class);
        // The flashcard must be set before loadData so the view model knows which card's
        // discussion to fetch.
        mDiscussionViewModel.setFlashcardAsset(mFlashcardAsset);
        // Observing with the view lifecycle stops updates when the view is destroyed, and each
        // reload after a comment change arrives through this same observer.
        mDiscussionViewModel.getData().observe(getViewLifecycleOwner(),
                discussionData -> ((FlashcardBackAdapter) mFlashcardAdapter).updateDiscussions(discussionData, this));
        mDiscussionViewModel.loadData(mContext);
    }

    /**
     * Passes the container's analytics properties to the adapter, or an empty map when there is no
     * container so the adapter never gets null.
     */
    @NonNull
    @Override
    FlashcardAdapter createAdapter() {
        QuestionContainerFragment questionContainer = getQuestionContainer();
        HashMap<String, String> analyticsProperties = questionContainer != null ? questionContainer.mAnalyticsProperties : new HashMap<>();
        return new FlashcardBackAdapter(mContext, mFlashcardAsset, mFlashcardMetaDataAsset, analyticsProperties, mIndex, mSize);
    }

    // ------------------------------------------------------------------------------------------------------
    // FlashcardBackAdapter.CommentListener
    // ------------------------------------------------------------------------------------------------------

    /**
     * Asks for the text of a new comment, of a reply to the given comment, or (isEdit) of the
     * given comment itself, and sends it.
     */
    @Override
    public void onRequestAddComment(@NonNull DiscussionAsset discussion, boolean isEdit, @Nullable View commentRow) {
        // An id of 0 marks a new top-level comment, and any other id marks the comment being
        // replied to or edited.
        Debug.v("discussion: %d, edit: %b", discussion.getId(), isEdit);
        // A fresh input field is made for each dialog; it is empty except when editing, where it
        // starts with the current message.
        final EditText input = new EditText(mContext);
        if (isEdit) {
            input.setText(discussion.getMessage());
        }
        // The title follows the case: an edit shows "edit", a stored comment (id not 0) shows
        // "reply", and id 0 shows "add comment".
        new AlertDialog.Builder(mContext)
                .setTitle(isEdit ? R.string.edit : discussion.getId() != 0 ? R.string.reply : R.string.add_comment)
                .setView(input)
                .setPositiveButton(R.string.post_comment, (dialog, which) -> {
                    // Surrounding whitespace is trimmed, so a message of only spaces becomes empty
                    // and is not sent.
                    String message = input.getText().toString().trim();
                    if (!TextUtils.isEmpty(message)) {
                        sendComment(discussion, isEdit, message);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Deletes the comment by id with no request body; on success the discussion reloads like any
     * other change.
     */
    @Override
    public void onDeleteComment(@NonNull DiscussionAsset discussion) {
        Debug.v("discussion: %d", discussion.getId());
        send(NetworkClient.Method.DELETE, discussionsUrl() + "/" + discussion.getId(), null);
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    private void tag(int status) {
        // Tagging is delegated to the container with one of the FlashcardStatus values; nothing
        // happens without a container.
        QuestionContainerFragment questionContainer = getQuestionContainer();
        if (questionContainer != null) {
            questionContainer.unflipTaggedFlashcard(status);
        }
    }

    /**
     * Joins the API base URL and the path from DiscussionAsset's Api annotation; single comments
     * are addressed by appending "/" and their id.
     */
    private static String discussionsUrl() {
        return ApiConfig.getBaseUrl() + "/" + DiscussionAsset.class.getAnnotation(Api.class).path();
    }

    /**
     * Edits the comment, or posts a comment on this flashcard (a reply when the given comment is
     * stored, id not 0).
     */
    private void sendComment(@NonNull DiscussionAsset discussion, boolean isEdit, @NonNull String message) {
        // Edits send only the new message, while new comments and replies also name the resource
        // they belong to.
        JsonObject fields = new JsonObject();
        fields.addProperty("message", message);
        if (!isEdit) {
            // A reply copies the resource type of the comment it answers, while a top-level
            // comment is typed "flashcard"; in both cases resource_id is this card's id.
            fields.addProperty("resource_type", discussion.getId() != 0 ? discussion.getResourceType() : "flashcard");
            fields.addProperty("resource_id", mFlashcardAsset.getId());
            // For example, replying "Thanks" to comment 42 on flashcard 7 posts
            // {"discussion":{"message":"Thanks","resource_type":<type of comment
            // 42>,"resource_id":7,"parent_id":42}}.
            if (discussion.getId() != 0) {
                fields.addProperty("parent_id", discussion.getId());
            }
        }
        // The fields are wrapped under a "discussion" key to form the request body.
        JsonObject body = new JsonObject();
        body.add("discussion", fields);
        // An edit is a PUT to the comment's own URL; a new comment or reply is a POST to the
        // collection URL.
        if (isEdit) {
            send(NetworkClient.Method.PUT, discussionsUrl() + "/" + discussion.getId(), body.toString());
        } else {
            send(NetworkClient.Method.POST, discussionsUrl(), body.toString());
        }
    }

    /**
     * Sends a change to the discussion as the active user, then loads the discussion again.
     */
    private void send(@NonNull NetworkClient.Method method, @NonNull String url, @Nullable String body) {
        // The request is made as the active user, loaded from stored user data.
        new NetworkClient.Builder(mContext)
                .setMethod(method)
                .setUrl(url)
                .setUserAsset(AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext)))
                .setRequestBody(body)
                .setCallback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                        // The response can arrive after the fragment is detached, so the reload
                        // only runs while it is still added.
                        if (isAdded()) {
                            mDiscussionViewModel.loadData(mContext);
                        }
                    }

                    @Override
                    public void failed(Response response) {
                        // On failure only a short toast is shown, again only while added, and the
                        // discussion is not reloaded.
                        Debug.v("status: %d", response.status);
                        if (isAdded()) {
                            Toast.makeText(mContext, R.string.comment_not_sent, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .buildAndExecute();
    }
}
