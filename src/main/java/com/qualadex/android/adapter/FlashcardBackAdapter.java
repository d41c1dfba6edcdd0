/*
 * Builds the scrolling back side of an answered flashcard as RecyclerView rows: question stats, a
 * view/hide question toggle, the question card while expanded, the answers with correct and
 * incorrect marks, a rationale card, a discussion header with its comments and replies, and a
 * footer. Every position comes from mQuestionCollapsed, the answer count, whether any rationale
 * text exists and mDiscussionData, so getItemCount, getItemViewType and the offset helpers must
 * stay in step with the notify calls that change those values. Discussion data and the comment
 * listener arrive through updateDiscussions, and getDiscussionItem maps adapter positions onto
 * top-level comments and the replies of expanded comments. Per-user preference counters limit how
 * often answers open on their own and how often the highlight legend appears by itself.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.RatingHelper;
import com.qualadex.android.UiHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.FilterDialogFragment;
import com.qualadex.android.dialog.FlashcardTopicBottomSheetDialogFragment;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.HotspotEntry;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.RationaleCard;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;
import com.qualadex.android.viewmodel.DiscussionViewModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * Cards on the back of a flashcard.
 */
public class FlashcardBackAdapter extends FlashcardAdapter {

    /**
     * Number of times the highlight legend was automatically displayed
     */
    public final static String SHARED_PREFS_HIGHLIGHT_LEGEND_DISPLAY_COUNT_USER_X = "shared_prefs_highlight_legend_display_count_user_%1$s";

    /**
     * Format key for a per-user counter, filled with the active user id. The stored value counts
     * down from a default of 3, once per adapter construction, and answers open on their own only
     * while it is above zero.
     */
    public static final String PREF_CSR_AUTO_OPEN_REMAINING_COUNT_X_USER = "pref_csr_auto_open_remaining_count_%s"; // Store x for each user
    /**
     * Discussion rows exist only while this is non-null. It is replaced by updateDiscussions and
     * read by the row counting, the discussion holders and the footer bind.
     */
    private DiscussionViewModel.DiscussionData mDiscussionData;

    /**
     * Whether the question card is collapsed. The {@link ToggleQuestionViewHolder} row and the question card
     * itself are drawn based on this state.
     *
     * @see #toggleQuestion
     */
    boolean mQuestionCollapsed = true;

    /**
     * Whether to show a question being Correct/Incorrect
     */
    @Override
    boolean hasSelectableAnswers() {
        return false;
    }

    /**
     * Creates an adapter to populate the back of the flashcard.
     *
     * @param context            The current context.
     * @param flashcardAsset     The asset for the flashcard.
     * @param flashcardMetaAsset The asset for the flashcard metadata.
     */
    public FlashcardBackAdapter(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, @Nullable FlashcardMetaDataAsset flashcardMetaAsset, @NonNull HashMap<String, String> analyticsProperties, int index, int size) {
        // The base constructor does not receive the flashcard asset, so mFlashcardAsset is only
        // set after it returns.
        super(context, flashcardMetaAsset, analyticsProperties, index, size);
        mFlashcardAsset = flashcardAsset;

        // Each answer's expanded flag follows the remaining count. For a new user the default 3
        // expands the answers and stores 2, then 1 and then 0, so from the fourth construction on
        // the answers start collapsed.
        final int count = getCSRAutoOpenRemainingCount();
        for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
            answerAsset.setExpanded(count > 0);
        }

        // The counter is written only while positive, so it stops at 0 and does not go below.
        if (count > 0) {
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .edit()
                    .putInt(String.format(PREF_CSR_AUTO_OPEN_REMAINING_COUNT_X_USER, UserHelper.getActiveUser(mContext)), count - 1)
                    .apply();
        }
    }

    /**
     * Reads the active user's remaining auto-open count, giving 3 when the key has never been
     * written.
     */
    private int getCSRAutoOpenRemainingCount() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getInt(String.format(PREF_CSR_AUTO_OPEN_REMAINING_COUNT_X_USER, UserHelper.getActiveUser(mContext)), 3);
    }

    @Override
    public int getAnswersItemOffset() {
        // Answers follow the stats and toggle rows, plus the question card when it is shown.
        // Collapsed this gives 2 and expanded it gives 3.
        return (mQuestionCollapsed ? 0 : 1) + 2;
    }

    @Override
    public int getQuestionIndex() {
        // Fixed position of the question card while it is shown. toggleQuestion inserts or removes
        // the card here and rebinds the toggle row one position above.
        return 2;
    }

    /**
     * Fills the rationale row. The three text cards are hidden when their text is empty,
     * associated assets become up to three tappable rows, and the rating bar and its improve link
     * are wired.
     */
    private void bindRationaleView(@NonNull RationaleHolder holder) {
        Debug.v();

        holder.keyTakeaway.setContent(mFlashcardAsset, mFlashcardAsset.getKeyTakeaway(), mCategoryAsset);
        holder.keyTakeaway.setVisibility(!TextUtils.isEmpty(mFlashcardAsset.getKeyTakeaway()) ? View.VISIBLE : View.GONE);

        holder.examTip.setContent(mFlashcardAsset, mFlashcardAsset.getExamTip(), mCategoryAsset);
        holder.examTip.setVisibility(!TextUtils.isEmpty(mFlashcardAsset.getExamTip()) ? View.VISIBLE : View.GONE);

        // The fourth argument is true only when the question type is "Matrix Grid".
        holder.explanation.setContent(mFlashcardAsset, mFlashcardAsset.getRationale(), mCategoryAsset, "Matrix Grid".equals(mFlashcardAsset.getQuestionType()));
        holder.explanation.setVisibility(!TextUtils.isEmpty(mFlashcardAsset.getRationale()) ? View.VISIBLE : View.GONE);

        ArrayList<AssetAssociable> assetAssociables = mFlashcardAsset.getAssetAssociables();
        // Sorting by association order makes the buttons appear in that order.
        assetAssociables.sort(Comparator.comparingInt(AssetAssociable::getAssetAssociationOrder));
        final ArrayList<AssetDescription> buttonAssets = new ArrayList<>();
        // Only AssetDescription entries qualify, and only when their A-context is "rationale" and
        // their display type is null or "button_after". Both checks ignore case, and
        // equalsAnyIgnoreCase matches a null display type against the null search value.
        for (AssetAssociable assetAssociable : assetAssociables) {
            if (assetAssociable instanceof AssetDescription) {
                String associationAssetAContextRaw = assetAssociable.getAssetAssociationAssetAContext();
                if ("rationale".equalsIgnoreCase(associationAssetAContextRaw)) {
                    String associationDisplayType = assetAssociable.getAssetAssociationDisplayType();
                    if (StringUtils.equalsAnyIgnoreCase(associationDisplayType, null, "button_after")) {
                        buttonAssets.add((AssetDescription) assetAssociable);
                    }
                }
            }
        }

        // Only the first limit buttons get rows. With 5 qualifying assets, three rows are
        // inflated, the count reads 5 and the see-all link is shown.
        final int limit = 3;
        if (buttonAssets.size() > 0) {
            holder.additionalContent.setVisibility(View.VISIBLE);
            // Rows of an earlier bind go first, so a bound-again row does not repeat them.
            holder.additionalContent.removeViews(1, holder.additionalContent.getChildCount() - 1);
            int index = 0;
            // Each row is inflated fresh, so the duration view and image card start in their
            // layout state and need no reset.
            for (AssetDescription assetDescription : buttonAssets.subList(0, Math.min(limit, buttonAssets.size()))) {
                View view = mLayoutInflater.inflate(R.layout.additional_content_item_holder, holder.additionalContent, false);

                TextView title = view.findViewById(R.id.asset_title);
                TextView duration = view.findViewById(R.id.asset_duration);
                View assetImage = view.findViewById(R.id.asset_image_card);
                ImageView image = view.findViewById(R.id.asset_image);

                // An empty URL hides the image card at once. The onError callback below runs only
                // after the load fails, which is after this method has returned.
                String url = Utils.getImagePathWithUrlAsDefault(mContext, assetDescription.getDisplayAttachmentUrl());
                assetImage.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                Picasso.get().cancelRequest(image); // Cancel pending requests for this ImageView to prevent an image from showing up later incorrectly as the view is reused
                Picasso.get().load(url).into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Nothing to do
                    }

                    @Override
                    public void onError(Exception e) {
                        assetImage.setVisibility(View.GONE);
                    }
                });

                String displayTitle = assetDescription.getDisplayTitle();

                // Analytics properties for this row are captured by its click listener: the asset
                // id and type, plus this flashcard as the source.
                final HashMap<String, String> properties = new HashMap<>();
                properties.put(mContext.getString(R.string.property_asset_id), String.valueOf(assetDescription.getId()));
                properties.put(mContext.getString(R.string.property_asset_type), assetDescription.getType());
                properties.put(mContext.getString(R.string.property_source_id), String.valueOf(mFlashcardAsset.getId()));
                properties.put(mContext.getString(R.string.property_source_type), mContext.getString(R.string.value_practice_question));

                // Only Topic and Attachment rows get a fallback title and a click handler. A row
                // of any other type keeps its display title and does nothing when tapped.
                switch (assetDescription.getType()) {
                    case "Topic":
                        if (TextUtils.isEmpty(displayTitle)) {
                            displayTitle = ((TopicAsset) assetDescription).getTitle();
                        }
                        // A topic without an image URL shows a built-in topic icon instead of an
                        // empty card.
                        if (assetImage.getVisibility() == View.GONE) {
                            assetImage.setVisibility(View.VISIBLE);
                            image.setImageResource(R.drawable.ic_topic_asset);
                        }

                        // Open topic on click
                        view.setOnClickListener(click -> {
                            NavigationItemAsset item = new NavigationItemAsset();
                            item.setResourceId(assetDescription.getId());
                            item.getExtraBundle().putBoolean("key_embedded", true);
                            FlashcardTopicBottomSheetDialogFragment.newInstance(item).show((FragmentActivity) mContext);

                            Analytics.getInstance().trackEvent(R.string.event_viewed_topic, properties);
                        });
                        break;
                    case "Attachment":
                        if (TextUtils.isEmpty(displayTitle)) {
                            displayTitle = ((AttachmentAsset) assetDescription).getName();
                        }
                        final AttachmentAsset attachmentAsset = (AttachmentAsset) assetDescription;
                        // A duration label is added only for attachments whose content type is
                        // audio or video.
                        if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset.getContentContentType())) {
                            duration.setText(Utils.getAttachmentDurationString(attachmentAsset.getDuration()));
                            duration.setVisibility(View.VISIBLE);
                        }

                        // Open attachment on click
                        view.setOnClickListener(click -> {
                            Utils.openAttachment(mContext, (AttachmentAsset) assetDescription, false);

                            Analytics.getInstance().trackEvent(R.string.event_viewed_attachment, properties);
                        });
                        break;
                }

                title.setText(displayTitle);
                // Index 0 is the child kept by removeViews, so pre-increment places rows at 1, 2
                // and 3. Their content descriptions read "Position: 1" and so on.
                holder.additionalContent.addView(view, ++index);
                view.setContentDescription("Position: " + index);
            }

            // The count shows every qualifying asset, not just the rows drawn.
            holder.contentCount.setText(String.valueOf(buttonAssets.size()));
            if (buttonAssets.size() > limit) {
                holder.seeAll.setVisibility(View.VISIBLE);
                holder.seeAll.setOnClickListener(click -> {
                    NavigationItemAsset item = new NavigationItemAsset();
                    item.setNavigationDestination("internal_asset_description_list");

                    // The see-all screen gets the full buttonAssets list, not the shortened
                    // subList.
                    item.getExtraBundle().putParcelableArrayList("key_asset_descriptions_list", buttonAssets);
                    FragmentFactory.setFragment((Activity) mContext, item);
                });
            } else
                holder.seeAll.setVisibility(View.GONE);
        } else
            holder.additionalContent.setVisibility(View.GONE);

        // The listener is registered before setRating, so restoring a stored rating also updates
        // the improve link and the description, with fromUser false so the rating is not saved
        // again. A rating of 2 or below shows the improve link, and 3 or more hides it.
        holder.ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            holder.improve.setVisibility(rating > 2 ? View.GONE : View.VISIBLE);
            holder.ratingBar.setContentDescription(String.valueOf((int) rating));

            if (fromUser) {
                // Save rating when it is chosen by the user
                RatingHelper.saveFiveStarRating(mContext, mFlashcardAsset, (int) rating, mFlashcardAsset.getCategoryId(), mCategoryAsset.getName());
            }
        });
        // Without a stored rating the bar keeps its current value.
        Integer rating = mFlashcardAsset.getRatingState().getRating();
        if (rating != null) {
            holder.ratingBar.setRating(rating);
        }
        holder.improve.setOnClickListener(click -> {
            // The improve link opens a support email whose body holds the flashcard id, question
            // and rationale. mContext must be an Activity.
            new Utils.SupportEmailIntentBuilder((Activity) mContext)
                    .setBody(mContext.getString(R.string.how_can_we_improve_this_question, mFlashcardAsset.getId(), mFlashcardAsset.getQuestion(), mFlashcardAsset.getRationale()))
                    .startIntent();
        });
    }

    private void bindToggleItem(@NonNull ToggleQuestionViewHolder holder) {
        // The status icon and text show the result of the user's recorded answer.
        final boolean correct = Utils.isAnsweredCorrectly(mContext, mFlashcardAsset);

        holder.statusIconView.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
        holder.statusTextView.setText(correct ? R.string.correct : R.string.incorrect);

        holder.toggleTextView.setText(mContext.getString(mQuestionCollapsed ? R.string.view_question : R.string.hide_question));

        // Bottom padding is the value captured when the holder was created while the question is
        // collapsed, and zero while it is expanded.
        holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
                holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingRight(),
                mQuestionCollapsed ? holder.initialBottomPadding : 0);
    }

    @Override
    public int getItemCount() {
        // The discussion count adds the header plus, when expanded, the visible comments. For
        // example, collapsed with 4 answers, a rationale and a collapsed discussion: 2 + 0 + 4 + 1
        // + 1 + 1 = 9.
        return 2 + (mQuestionCollapsed ? 0 : 1) + getAnswersItemCount() + (hasRationaleView() ? 1 : 0) + getDiscussionItemCount() + 1;
        // 2 for the Question Stats and View/Hide Question rows
        // + 1 for the Question Card when expanded
        // + 1 for Rationale View when present
        // + 1 for Discussion Footer
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are fixed. Later rows are matched by computed position, and answers
        // and the footer fall to the base class. Collapsed, with 4 answers, a rationale and an
        // expanded discussion of 3 visible comments: answers are 2 to 5, the rationale 6, the
        // header 7, comments 8 to 10 and the footer 11.
        switch (position) {
            case 0:
                return TYPE_QUESTION_STATS; // Question stats
            case 1:
                return TYPE_TOGGLE_QUESTION; // View/Hide question toggle
            // While collapsed, case 2 falls through to the checks below, so position 2 is then the
            // first answer.
            case 2:
                // Question card only while expanded
                if (!mQuestionCollapsed) {
                    return TYPE_QUESTION;
                }
        }
        if (hasRationaleView() && position == getRationaleItemPosition()) {
            return TYPE_RATIONALE; // Rationale
        }
        if (getDiscussionItemCount() != 0) {
            if (position == getDiscussionHeaderItemPosition()) {
                return TYPE_DISCUSSION_HEADER; // Discussion header
            }
            // The last position is left out so the footer is not taken for a comment.
            if (position >= getDiscussionItemOffset() && position < getItemCount() - 1) {
                return TYPE_DISCUSSION_ITEM; // Discussion item
            }
        }
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the five row types owned by this class are created here. Answer, question and
        // footer holders come from the base class.
        switch (viewType) {
            case TYPE_QUESTION_STATS:
                return new QuestionStatsHolder(mLayoutInflater.inflate(R.layout.flashcard_question_stats, parent, false));
            case TYPE_TOGGLE_QUESTION:
                return new ToggleQuestionViewHolder(mLayoutInflater.inflate(R.layout.toggle_view_item, parent, false));
            case TYPE_RATIONALE:
                return new RationaleHolder(mLayoutInflater.inflate(R.layout.flashcard_rationale, parent, false));
            case TYPE_DISCUSSION_HEADER:
                return new DiscussionHeaderHolder(mLayoutInflater.inflate(R.layout.discussion_header, parent, false));
            case TYPE_DISCUSSION_ITEM:
                return new DiscussionItemHolder(mLayoutInflater.inflate(R.layout.discussion_item, parent, false));
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch uses the holder's own view type, so it matches what onCreateViewHolder built
        // for this position.
        switch (holder.getItemViewType()) {
            case TYPE_QUESTION_STATS:
                bindQuestionStats((QuestionStatsHolder) holder);
                break;
            case TYPE_TOGGLE_QUESTION:
                bindToggleItem((ToggleQuestionViewHolder) holder);
                break;
            case TYPE_RATIONALE:
                bindRationaleView((RationaleHolder) holder);
                break;
            case TYPE_DISCUSSION_HEADER:
            case TYPE_DISCUSSION_ITEM:
                ((ViewHolderBinder) holder).bind();
                break;
            case TYPE_FOOTER:
                // Discussion footer
                ((FlashcardFooterHolder) holder).bind(mDiscussionData);
                // The footer receives mDiscussionData even when it is null, which is the case with
                // no discussion rows.
                break;
            default:
                super.onBindViewHolder(holder, position);
                break;
        }
    }

    @Override
    public void updateFlashcard(@NonNull FlashcardAsset flashcardAsset) {
        // Force the question to be expanded for Highlight and Cloze / Dropdown questions
        switch (flashcardAsset.getQuestionType()) {
            case "Highlight":
            case "Cloze / Dropdown":
                mQuestionCollapsed = false;
                break;
        }

        // The flag changes before the base update runs, so anything it does with positions already
        // counts the question card.
        super.updateFlashcard(flashcardAsset);
    }

    @Override
    public void updateFlashcardStats(@NonNull RecyclerView recyclerView, @NonNull FlashcardMetaDataAsset flashcardMetaAsset) {
        Debug.v();
        super.updateFlashcardStats(recyclerView, flashcardMetaAsset);
        // Position 0 is the question stats row.
        notifyItemChanged(0); // Question stats

        final int offset = getAnswersItemOffset();
        final int count = getAnswersItemCount();
        // Answer rows are updated in place rather than rebound. Rows that are not attached return
        // no holder and are skipped, and they pick up the stats through checkForMetaData on their
        // next bind.
        for (int i = 0; i < count; i++) {
            // Find the holders for each visible answer
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i + offset);
            if (holder instanceof MultipleChoiceAnswerHolder) {
                MultipleChoiceAnswerHolder answerHolder = (MultipleChoiceAnswerHolder) holder;
                AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(i);
                // Set statistics for the answer
                setupAnswerStat(answerHolder.answerStat, answerAsset);

                UiHelper.setExpandedContentVisibility(mContext, answerHolder, answerAsset, false);
            }
        }
    }

    @Override
    void renderOrderedResponseAnswers(@NonNull ImageView answerStatusView, int position, int offset) {
        // Determine correct or not based on position
        final int orderedIndex = position - offset;
        final AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(orderedIndex);
        // Sorting a copy leaves the answer list, and so the displayed order, untouched.
        final ArrayList<AnswerAsset> sortedAnswers = new ArrayList<>(mFlashcardAsset.getAnswers());
        sortedAnswers.sort(Comparator.comparingInt(AnswerAsset::getCorrectOrder));
        final boolean correct = (sortedAnswers.indexOf(answerAsset) == orderedIndex);

        answerStatusView.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
        answerStatusView.setContentDescription(correct ? "Correct" : "Incorrect");
    }

    @Override
    void renderDragAndDropAnswerRow(@NonNull View answerRowView, @NonNull ImageView answerStatusView, @NonNull AnswerAsset answerAsset, @NonNull View.OnClickListener answerClickListener) {
        // Disable selection after answer is processed
        answerRowView.setOnClickListener(null);
        answerRowView.setClickable(false);

        answerStatusView.setVisibility(View.VISIBLE);

        // Show selected and correct state of the answer
        setupAnswerStatusViewState(answerStatusView, answerAsset.isSelected(), answerAsset.getCorrect());
    }

    @Override
    void renderFractionNumericEntryAnswer(@NonNull FractionNumericEntryAnswerHolder holder) {
        Debug.v();

        // Correctness is taken for the whole question, not for each field, so numerator and
        // denominator share one color and icon.
        final boolean correct = Utils.isAnsweredCorrectly(mContext, mFlashcardAsset);

        // Set up user answer
        holder.userAnswerLabel.setText(mContext.getString(R.string.your_answer));
        holder.userAnswerStatus.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
        holder.userAnswerStatus.setContentDescription(mContext.getString(correct ? R.string.correct : R.string.incorrect));

        final int textColor = ContextCompat.getColor(mContext, R.color.text_primary);
        // accent_four marks a correct answer and accent_two an incorrect one. The disabled fields
        // stay readable because their text color is set explicitly.
        final int backgroundResId = correct ? R.color.accent_four : R.color.accent_two;

        holder.userAnswerNumerator.setTextColor(textColor);
        holder.userAnswerNumerator.setBackgroundResource(backgroundResId);
        holder.userAnswerNumerator.setEnabled(false);

        holder.userAnswerDenominator.setTextColor(textColor);
        holder.userAnswerDenominator.setBackgroundResource(backgroundResId);
        holder.userAnswerDenominator.setEnabled(false);

        if (!correct) {
            // Show the correct answer
            holder.correctAnswerHolder.setVisibility(View.VISIBLE);
            holder.correctAnswerLabel.setText(mContext.getString(R.string.correct_answer));
            holder.correctAnswerStatus.setImageResource(R.drawable.ic_radio_correct);

            // The correct fraction is read from the first answer's numeric entry, so the answer
            // list must not be empty here.
            final AnswerNumericEntry answerNumericEntry = mFlashcardAsset.getAnswers().get(0).getAnswerAsNumericEntry();
            holder.correctAnswerNumerator.setText(answerNumericEntry.getNumerator());
            holder.correctAnswerDenominator.setText(answerNumericEntry.getDenominator());
        }
    }

    @Override
    void renderNumericEntryAnswer(@NonNull NumericEntryAnswerHolder holder, AnswerNumericEntry answerNumericEntry) {
        Debug.v();

        final boolean correct = Utils.isAnsweredCorrectly(mContext, mFlashcardAsset);

        // Set up user answer
        holder.userAnswerLabel.setText(mContext.getString(R.string.your_answer));
        holder.userAnswerStatus.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
        holder.userAnswerStatus.setContentDescription(mContext.getString(correct ? R.string.correct : R.string.incorrect));
        holder.userAnswer.setTextColor(ContextCompat.getColor(mContext, R.color.text_primary));
        holder.userAnswer.setBackgroundResource(correct ? R.color.accent_four : R.color.accent_two);
        holder.userAnswer.setEnabled(false);
        if (!correct) {
            // Show the correct answer
            holder.correctAnswerHolder.setVisibility(View.VISIBLE);
            holder.correctAnswerLabel.setText(mContext.getString(R.string.correct_answer));
            holder.correctAnswerStatus.setImageResource(R.drawable.ic_radio_correct);
            // Without a numeric entry the correct-answer row shows only its label and icon.
            if (answerNumericEntry != null) {
                holder.correctAnswer.setText(answerNumericEntry.getNumeric());
                holder.correctAnswerUnit.setText(answerNumericEntry.getUnit());
            }
        }
    }

    @Override
    void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answerAsset, int position, int offset) {
        Debug.v();

        // Text weight should always be semi bold
        boolean bestFit = true;
        // Answer text is set to the semi-bold weight on the back whatever was chosen on the front.
        holder.answerView.setTextFontWeight(mContext.getResources().getInteger(R.integer.font_weight_semi_bold), bestFit);

        holder.answerHide.setVisibility(View.GONE);
        holder.answerHolder.setActivated(true);

        // Should always show correct/incorrect status
        setupAnswerStatusViewState(holder.answerStatusView, answerAsset.isSelected(), answerAsset.getCorrect());

        setupMultipleChoiceAnswerRationale(holder, answerAsset);
        // The percentage of users who picked this answer appears only once metadata has loaded.
        checkForMetaData(holder.answerStat, answerAsset);

        UiHelper.setExpandedContentVisibility(mContext, holder, answerAsset, false);
        UiHelper.setAnswerExpandClickListener(mContext, holder, answerAsset);
    }

    @Override
    void renderBowtieAnswerRow(@NonNull View answerRowView, @NonNull ImageView answerStatusView, @Nullable AnswerAsset answerAsset, @NonNull View.OnClickListener answerClickListener, boolean bDisplayUsersAnswer) {
        // A null answer leaves the row exactly as it was.
        if (answerAsset == null) {
            return;
        }

        // Disable selection after answer is processed
        answerRowView.setOnClickListener(null);
        answerRowView.setClickable(false);

        // The status icon appears only when the user's own answer is being shown. Either way the
        // row stays non-clickable.
        if (bDisplayUsersAnswer) {
            answerStatusView.setVisibility(View.VISIBLE);
            setupAnswerStatusViewState(answerStatusView, answerAsset.isSelected(), answerAsset.getCorrect());
        } else {
            answerStatusView.setVisibility(View.GONE);
        }
    }

    @Override
    void renderMatrixGridTableOption(@NonNull MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder holder, AnswerAsset answerAsset, int checkIndex) {
        // checkIndex picks the same cell from the correct list and the selected list, which must
        // be at least that long.
        final boolean checkCorrect = answerAsset.getMatrixGridCorrect().get(checkIndex);
        final boolean checkSelected = answerAsset.getMatrixGridSelected().get(checkIndex);
        setupAnswerStatusViewState(holder.checkbox, checkSelected, checkCorrect);
    }

    @Override
    void renderQuestion(@NonNull QuestionHolder questionHolder) {
        // The base class renders first, then the question text is replaced according to the
        // question type.
        super.renderQuestion(questionHolder);

        switch (mFlashcardAsset.getQuestionType()) {
            case "Cloze / Dropdown": {
                renderClozeQuestion(questionHolder);
                break;
            }
            case "Highlight": {
                renderHighlightQuestion(questionHolder);
                break;
            }
            default: {
                questionHolder.question.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());
                break;
            }
        }
        // The content description uses the plain question text even when the visible text is cloze
        // or highlight markup.
        questionHolder.questionContainer.setContentDescription(mFlashcardAsset.getQuestion());
    }

    private void renderClozeQuestion(@NonNull QuestionHolder questionHolder) {
        // Update answer text for question
        final String clozeText = Utils.createClozeDropdownAnswers(mContext, mFlashcardAsset, false);
        questionHolder.question.setContent(mFlashcardAsset, clozeText);
    }

    private void renderHighlightQuestion(@NonNull QuestionHolder questionHolder) {
        Debug.v();

        // Update answer text for question
        final String highlightText = Utils.createHighlightQuestion(mFlashcardAsset, false);
        questionHolder.question.setContent(mFlashcardAsset, highlightText);

        questionHolder.highlight_answer_legend.setVisibility(View.VISIBLE);
        // A tap passes fromAutomatic false, so the legend opens whatever the counter says and the
        // counter is not changed.
        questionHolder.highlight_answer_legend.setOnClickListener(v -> showHighlightAnswerLegend(mContext, false));
    }

    /**
     * Non-null while the legend dialog is showing, and cleared by its dismiss listener. It keeps a
     * second legend from opening over the first.
     */
    private CustomDialogFragment mCustomDialogHighlightLegend;

    public void showHighlightAnswerLegend(@NonNull Context context, boolean fromAutomatic) {
        // Automatic displays are counted per user and stop after three: counts 0, 1 and 2 show the
        // legend and store 1, 2 and 3, and at 3 nothing is shown. A manual display reads no count,
        // so count stays 0 and the legend shows unless it is already open.
        Debug.v("autoDisplay: %b", fromAutomatic);

        // Legend is already showing
        if (mCustomDialogHighlightLegend != null) {
            return;
        }

        final int activeUserId = UserHelper.getActiveUser(context);
        int count = 0;
        if (fromAutomatic) {
            // Only automatic display is counted
            count = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(String.format(Locale.getDefault(), SHARED_PREFS_HIGHLIGHT_LEGEND_DISPLAY_COUNT_USER_X, activeUserId), 0);
        }
        Debug.v("count: %d", count);

        // Only display legend up to 3 times
        if (count < 3) {
            // The subtitle holds three legend lines, each a checkmark span followed by a labelled
            // span whose CSS class names the highlight style it explains.
            mCustomDialogHighlightLegend = new CustomDialogFragment.Builder(context)
                    .setTitle(R.string.highlight_answer_legend)
                    .setSubTitle(String.format(Locale.getDefault(), "<span class=\"highlight-checkmark-correct\"></span><span style=\"line-height: 2.5;\" class=\"highlight-selected-correct\">%1$s</span><br/><span class=\"highlight-checkmark-incorrect\"></span><span style=\"line-height: 2.5;\" class=\"highlight-selected-incorrect\">%2$s</span><br/><span class=\"highlight-checkmark-correct\"></span><span style=\"line-height: 2.5;\" class=\"highlight-non-selected-correct\">%3$s</span>",
                            context.getString(R.string.highlight_legend_correct_choice_selected),
                            context.getString(R.string.highlight_legend_incorrect_choice_selected),
                            context.getString(R.string.highlight_legend_correct_choice_not_selected)
                    ))
                    .setOnDismissListener(result -> mCustomDialogHighlightLegend = null)
                    .create();
            mCustomDialogHighlightLegend.show();

            if (fromAutomatic) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putInt(String.format(Locale.getDefault(), SHARED_PREFS_HIGHLIGHT_LEGEND_DISPLAY_COUNT_USER_X, activeUserId), count + 1)
                        .apply();
            }

            // The analytics event is sent for manual and automatic displays alike.
            Analytics.getInstance().trackEvent(R.string.event_viewed_answer_legend, mAnalyticsProperties);
        }
    }

    /**
     * setupAnswerStat reads the metadata directly, so without metadata the stat text is left
     * unchanged.
     */
    private void checkForMetaData(@NonNull TextView answerStat, @NonNull AnswerAsset answerAsset) {
        if (mFlashcardMetaDataAsset == null) {
            return;
        }
        setupAnswerStat(answerStat, answerAsset);
    }

    private void setupMultipleChoiceAnswerRationale(@NonNull MultipleChoiceAnswerHolder multipleChoiceAnswerHolder, @NonNull AnswerAsset answerAsset) {
        if (!TextUtils.isEmpty(answerAsset.getRawRationale())) {
            multipleChoiceAnswerHolder.answerRationaleView.setContent(answerAsset, answerAsset.getRawRationale());
        }
    }

    private void setupAnswerStat(@NonNull TextView answerStatView, @NonNull AnswerAsset answerAsset) {
        int percentage = 0;
        // Linear search by answer id. With stats holding answer 7 at 40, answer 7 shows 40 through
        // the selected_percent string, and an answer with no entry shows 0.
        for (FlashcardMetaDataAsset.AnswerStat answerStat : mFlashcardMetaDataAsset.answer_stats) {
            if (answerStat.answer_id == answerAsset.getId()) {
                percentage = answerStat.percentage;
                break;
            }
        }
        answerStatView.setText(mContext.getString(R.string.selected_percent, percentage));
    }

    @Override
    void setupHotspotImageView(@NonNull HotSpotHolder hotSpotHolder, @NonNull HotspotAsset hotspotAsset, int width) {
        Debug.v();

        // Without a saved state there is no tapped point, so neither marker is placed.
        final FlashcardState flashcardState = mFlashcardAsset.getFlashcardState();
        if (flashcardState == null) {
            return;
        }

        final HotspotEntry hotspotAnswer = flashcardState.getRawAnswerDataAsHotspotEntry();
        Debug.v("hotspot: %s", hotspotAnswer);

        final boolean correct = hotspotAnswer.isAnsweredCorrectly(hotspotAsset);
        Debug.v("correct: %b", correct);

        final int targetSize = mContext.getResources().getDimensionPixelSize(R.dimen.target_size);

        // Image coordinates are scaled by the drawn width over the source width. A source 1000
        // wide drawn at 500 gives 0.5, so a tap at (400, 300) centres the marker at (200, 150),
        // and its top-left corner is half the target size before that.
        float scale = (float) width / hotspotAsset.getWidth();
        Debug.v("Scale: %s", scale);

        hotSpotHolder.hotspotTarget.setVisibility(View.VISIBLE);
        // Half the target size is subtracted so the marker's centre sits on the point, not its
        // corner.
        hotSpotHolder.hotspotTarget.setX((hotspotAnswer.getX() * scale) - targetSize / 2f);
        hotSpotHolder.hotspotTarget.setY((hotspotAnswer.getY() * scale) - targetSize / 2f);
        hotSpotHolder.hotspotTarget.setImageResource(correct ? R.drawable.ic_target_correct : R.drawable.ic_target_incorrect);
        hotSpotHolder.hotspotTarget.setContentDescription(hotspotAnswer.getX() * scale + "," + hotspotAnswer.getY() * scale);

        // If incorrect, also show target marker for correct hotspot location (Border Rectangle)
        if (!correct) {
            hotSpotHolder.hotspotTargetCorrect.setVisibility(View.VISIBLE);
            hotSpotHolder.hotspotTargetCorrect.setX((hotspotAsset.getX1() + (hotspotAsset.getX2() - hotspotAsset.getX1()) / 2f) * scale - targetSize / 2f);
            hotSpotHolder.hotspotTargetCorrect.setY((hotspotAsset.getY1() + (hotspotAsset.getY2() - hotspotAsset.getY1()) / 2f) * scale - targetSize / 2f);
            hotSpotHolder.hotspotTargetCorrect.setContentDescription((hotspotAsset.getX1() + (hotspotAsset.getX2() - hotspotAsset.getX1()) / 2) * scale + "," + (hotspotAsset.getY1() + (hotspotAsset.getY2() - hotspotAsset.getY1()) / 2) * scale);
        }
    }

    /**
     * Updates the bowtie card data.
     *
     * @param displayedCorrectOrIncorrect List of answers that are displayed on the bowtie card
     * @param attemptedAnswer             List of answers to pick from
     * @param displayBowtieCount          Number of answers to be displayed on the bowtie card
     * @param isAttempted                 Whether to pick the selected answers instead of the correct ones.
     */
    @Override
    void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> displayedCorrectOrIncorrect,
                                @NonNull ArrayList<AnswerAsset> attemptedAnswer,
                                int displayBowtieCount,
                                boolean isAttempted) {
        // The list is emptied, then filled in order with answers that were selected (isAttempted)
        // or are correct, stopping at displayBowtieCount. With a count of 2 and correct flags [T,
        // F, T, T], the first and third answers are taken. The size check runs only after an add,
        // so a count of 0 or less never stops the loop and every matching answer is added.
        displayedCorrectOrIncorrect.clear();

        for (AnswerAsset answerAsset : attemptedAnswer) {
            if (isAttempted ? answerAsset.isSelected() : answerAsset.getCorrect()) {
                displayedCorrectOrIncorrect.add(answerAsset);

                if (displayedCorrectOrIncorrect.size() == displayBowtieCount) {
                    break;
                }
            }
        }
    }

    private void setupAnswerStatusViewState(@NonNull ImageView answerStatusView, boolean isSelected, boolean isCorrect) {
        // The image state is reset first so a reused view does not keep state_correct from an
        // earlier answer.
        answerStatusView.setImageState(null, false);
        // Set selected/activated
        answerStatusView.setActivated(isSelected);
        answerStatusView.setSelected(isSelected);
        // Correct takes priority over selection in the description: a correct answer reads
        // "Correct" whether picked or not, a wrong pick reads "Incorrect", and anything else reads
        // "Unselected".
        if (isCorrect) {
            // Set correct state
            answerStatusView.setImageState(new int[]{R.attr.state_correct}, true);
            answerStatusView.setContentDescription("Correct");
        } else if (isSelected) {
            answerStatusView.setContentDescription("Incorrect");
        } else {
            answerStatusView.setContentDescription("Unselected");
        }
    }

    static class QuestionStatsHolder extends RecyclerView.ViewHolder {
        ViewGroup stats_holder;
        TextView times_answered_value;
        TextView correct_answer_value;

        View question_status;

        QuestionStatsHolder(View itemView) {
            super(itemView);
            question_status = itemView.findViewById(R.id.question_status);
            stats_holder = itemView.findViewById(R.id.stats_holder);
            // The stats block starts hidden, and bindQuestionStats shows it only when there is
            // data.
            stats_holder.setVisibility(View.GONE);
            times_answered_value = itemView.findViewById(R.id.times_answered_value);
            correct_answer_value = itemView.findViewById(R.id.correct_answer_value);
        }
    }

    private void bindQuestionStats(QuestionStatsHolder holder) {
        Debug.v();

        // Stats appear only when metadata exists and its field p is greater than zero.
        final boolean visible = mFlashcardMetaDataAsset != null && mFlashcardMetaDataAsset.p > 0f;

        if (!visible) {
            holder.stats_holder.setVisibility(View.GONE);
            return;
        }

        holder.stats_holder.setVisibility(View.VISIBLE);
        // The times-answered count is formatted with the default locale's grouping, so 1234
        // becomes "1,234" in English.
        final String timesAnswered = NumberFormat.getNumberInstance().format(mFlashcardMetaDataAsset.num_answered);
        holder.times_answered_value.setText(mContext.getString(R.string.question_info_times_answered_x, timesAnswered));

        // Rounded share of correct answers. 617 of 1234 gives 61700 / 1234 = 50, and a question
        // never answered gives 0 without dividing.
        final int correctAnswerPercent = mFlashcardMetaDataAsset.num_answered > 0 ? Math.round(mFlashcardMetaDataAsset.num_answered_correctly * 100f / mFlashcardMetaDataAsset.num_answered) : 0;
        holder.correct_answer_value.setText(mContext.getString(R.string.question_info_correct_answer_x, correctAnswerPercent));
    }

    /**
     * An inner class so its click handler can call toggleQuestion on this adapter.
     */
    class ToggleQuestionViewHolder extends RecyclerView.ViewHolder {
        ImageView statusIconView;
        TextView statusTextView;
        TextView toggleTextView;
        int initialBottomPadding;

        ToggleQuestionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> toggleQuestion());

            statusIconView = itemView.findViewById(R.id.status_icon);
            statusTextView = itemView.findViewById(R.id.status_text);
            toggleTextView = itemView.findViewById(R.id.toggle_text);

            // The padding is recorded before any bind changes it, so bindToggleItem can restore it
            // when the holder is reused after being expanded.
            initialBottomPadding = itemView.getPaddingBottom();
        }
    }

    /**
     * Shows or hides the question card of this flashcard.
     */
    private void toggleQuestion() {
        Debug.v();

        // Toggle the collapsed state.
        mQuestionCollapsed = !mQuestionCollapsed;

        // Insert or remove the question card view at the question index of this adapter.
        if (mQuestionCollapsed) {
            Debug.v("Removing question and status");
            // The flag is flipped before notifying, so getItemCount already matches the removal or
            // insertion at position 2. The answers below shift by one on their own.
            notifyItemRemoved(getQuestionIndex());
            Analytics.getInstance().trackEvent(R.string.event_tapped_hide_question, mAnalyticsProperties);
        } else {
            Debug.v("Inserting question and status");
            notifyItemInserted(getQuestionIndex());
            Analytics.getInstance().trackEvent(R.string.event_tapped_show_question, mAnalyticsProperties);
        }
        // Change the text and icon of the toggle button.
        notifyItemChanged(getQuestionIndex() - 1);
    }

    private int getRationaleItemPosition() {
        // The rationale directly follows the last answer. This position is used only when
        // hasRationaleView is true.
        return getAnswersItemOffset() + getAnswersItemCount();
    }

    private boolean hasRationaleView() {
        // The row exists only when at least one of the three texts is non-empty. Associated assets
        // or the rating bar alone do not create it.
        return !TextUtils.isEmpty(mFlashcardAsset.getRationale()) || !TextUtils.isEmpty(mFlashcardAsset.getKeyTakeaway()) || !TextUtils.isEmpty(mFlashcardAsset.getExamTip());
    }

    private static class RationaleHolder extends RecyclerView.ViewHolder {
        RationaleCard keyTakeaway;
        RationaleCard examTip;
        RationaleCard explanation;
        LinearLayout additionalContent;
        TextView contentCount;
        TextView seeAll;
        RatingBar ratingBar;
        View improve;

        RationaleHolder(View itemView) {
            super(itemView);
            keyTakeaway = itemView.findViewById(R.id.key_takeaway);
            examTip = itemView.findViewById(R.id.exam_tip);
            explanation = itemView.findViewById(R.id.explanation);
            additionalContent = itemView.findViewById(R.id.additional_content);
            contentCount = itemView.findViewById(R.id.content_count);
            seeAll = itemView.findViewById(R.id.see_all);
            ratingBar = itemView.findViewById(R.id.rating);
            improve = itemView.findViewById(R.id.improve);
        }
    }

    private int getDiscussionHeaderItemPosition() {
        // The discussion header follows the rationale row, or the last answer when there is no
        // rationale.
        return getRationaleItemPosition() + (hasRationaleView() ? 1 : 0);
    }

    private int getDiscussionItemCount() {
        // With no data this is 0. A collapsed discussion has just the header, and an expanded one
        // has the header plus every visible comment.
        return (mDiscussionData != null) ? (mDiscussionData.isExpanded ? 1 + mDiscussionData.getVisibleCommentsCount() : 1) : 0;
    }

    private int getDiscussionItemOffset() {
        return getDiscussionHeaderItemPosition() + 1;
    }

    /**
     * Walks the comments as a flat list: each top-level comment, then its replies if it is
     * expanded. With P1 expanded with two replies and P2 collapsed, relative positions 0 to 3 map
     * to P1, P1's first reply, P1's second reply and P2, and 4 gives null. Positions line up only
     * if getVisibleCommentsCount counts the same rows.
     */
    private DiscussionAsset getDiscussionItem(int adapterPosition, int positionOffset) {
        int childCount = 0;
        for (DiscussionAsset parentAsset : mDiscussionData.discussionAssets) {
            if ((adapterPosition - positionOffset) == childCount) {
                return parentAsset;
            } else {
                childCount++;
                if (parentAsset.isExpanded) {
                    if (childCount + parentAsset.replies.size() > (adapterPosition - positionOffset)) {
                        return parentAsset.replies.get((adapterPosition - positionOffset) - childCount);
                    }
                    childCount += parentAsset.replies.size();
                }
            }
        }
        return null;
    }

    /**
     * Updates provided list of Discussions, rebinds Header, adds/removes/rebinds Discussion Items
     *
     * @param discussionData  provided list of discussion assets.
     * @param commentListener listener for comment actions.
     */
    public void updateDiscussions(@Nullable DiscussionViewModel.DiscussionData discussionData, @Nullable CommentListener commentListener) {
        // The header position does not depend on the discussion data, so it is read before the
        // swap. The old count must also be read before mDiscussionData changes.
        final int headerPosition = getDiscussionHeaderItemPosition();
        final int oldCount = getDiscussionItemCount();
        mDiscussionData = discussionData;
        mCommentListener = commentListener;
        final int newCount = getDiscussionItemCount();
        int difference = (newCount - oldCount);
        // Rows present before and after are rebound and the difference is inserted or removed
        // after them. Going from no data (0) to a collapsed discussion (1) inserts the header.
        // Going from 4 rows to 2 rebinds 2 and removes the last 2.
        if (difference > 0) {
            notifyItemRangeChanged(headerPosition, oldCount);
            notifyItemRangeInserted(headerPosition + oldCount, difference);
        } else if (difference < 0) {
            notifyItemRangeChanged(headerPosition, newCount);
            notifyItemRangeRemoved(headerPosition + newCount, -difference);
        } else {
            notifyItemRangeChanged(headerPosition, oldCount);
        }
        // The footer position is computed with the new data, so it points at the footer's current
        // position.
        notifyItemChanged(getItemCount() - 1); // Update bottom padding
    }

    /**
     * onRequestAddComment serves three uses: a new top-level comment (a fresh flashcard-linked
     * asset and the tapped view), a reply (the parent comment and no view), and an edit (the
     * comment, isEdit true). onDeleteComment comes from the comment menu.
     */
    public interface CommentListener {
        void onRequestAddComment(@NonNull DiscussionAsset discussion, boolean isEdit, @Nullable View commentRow);

        void onDeleteComment(@NonNull DiscussionAsset discussion);
    }

    /**
     * Set by updateDiscussions and called by the header and comment click handlers.
     */
    private CommentListener mCommentListener;

    private class DiscussionHeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final TextView commentCount;
        private final TextView addComment;
        private final View sortContainer;
        private final TextView filterName;

        DiscussionHeaderHolder(@NonNull View itemView) {
            super(itemView);
            commentCount = itemView.findViewById(R.id.comment_count);
            addComment = itemView.findViewById(R.id.add_comment);
            sortContainer = itemView.findViewById(R.id.sort_container);
            filterName = itemView.findViewById(R.id.filter_name);
        }

        @Override
        public void bind() {
            // Handle comment count
            final int count = mDiscussionData.discussionAssets.size();
            // The count covers top-level comments only, not their replies. The singular string is
            // used when it is exactly 1.
            commentCount.setText(mContext.getString(count == 1 ? R.string.x_comment : R.string.x_comments, count));
            commentCount.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, mDiscussionData.isExpanded ? R.drawable.icon_arrow_drop_up : R.drawable.icon_arrow_drop_down, 0);
            commentCount.setOnClickListener(v -> {
                // The position and visible count are read before the flag flips, because the count
                // after flipping could differ. With the header at 7 and 3 comments, expanding
                // inserts 8 to 10 and rebinds the footer at 11. Collapsing removes 8 to 10 and
                // rebinds 8, where the footer now sits.
                final int position = getBindingAdapterPosition();
                final int discussionCount = mDiscussionData.getVisibleCommentsCount();
                mDiscussionData.isExpanded = !mDiscussionData.isExpanded;
                if (mDiscussionData.isExpanded){
                    notifyItemRangeInserted(position + 1, discussionCount);
                    notifyItemChanged(discussionCount + position + 1); // Update bottom margin
                } else {
                    notifyItemRangeRemoved(position + 1, discussionCount);
                    notifyItemChanged(position + 1);
                }
                // The header rebinds itself to switch the arrow and show or hide the add and sort
                // controls.
                notifyItemChanged(position);

                Analytics.getInstance().trackEvent(R.string.event_hide_show_comments, Utils.getFlashcardEventProperties(mContext, mFlashcardAsset));
            });

            // Handle add comment button
            addComment.setVisibility(mDiscussionData.isExpanded ? View.VISIBLE : View.GONE);
            addComment.setOnClickListener(v -> {
                // A new top-level comment is built as a flashcard-linked discussion, with the
                // tapped button passed along.
                final DiscussionAsset discussionAsset = new DiscussionAsset();
                discussionAsset.setResourceType("flashcard");
                discussionAsset.setResourceId(mFlashcardAsset.getId());
                mCommentListener.onRequestAddComment(discussionAsset, false, v);
            });

            // Handle filter sort
            filterName.setText(mDiscussionData.selectedSortType);
            sortContainer.setVisibility(mDiscussionData.isExpanded ? View.VISIBLE : View.GONE);
            sortContainer.setOnClickListener(v -> {
                final ArrayList<String> options = DiscussionViewModel.DiscussionData.sSortOptions;
                // The filter dialog opens with the current sort option preselected.
                final BaseDialogFragment filterOptionsDialog = FilterDialogFragment.newInstance(options, options.indexOf(mDiscussionData.selectedSortType));
                filterOptionsDialog.setOnDismissListener(result -> {
                    // Only a String result changes anything. After sorting, the number of rows is
                    // unchanged, so rebinding the visible comments after the header is enough.
                    if (result instanceof String) {
                        mDiscussionData.selectedSortType = (String) result;
                        mDiscussionData.sort();
                        notifyItemRangeChanged(getBindingAdapterPosition() + 1, mDiscussionData.getVisibleCommentsCount());
                        filterName.setText(mDiscussionData.selectedSortType);
                    }
                });
                filterOptionsDialog.show((FragmentActivity) mContext);
            });
        }
    }

    private class DiscussionItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final ImageView hltUserIcon;
        private final TextView name;
        private final ImageView moreOptions;
        private final TextView message;
        private final TextView reply;
        private final TextView time;
        private final TextView voteCount;
        private final View upvote;
        private final View downvote;
        private final TextView numReplies;
        private final View userBg;
        private final View dividerLine;
        /**
         * Each holder has its own single-thread executor, so its rating loads run one at a time
         * and off the UI thread.
         */
        private final ExecutorService executor;

        DiscussionItemHolder(@NonNull View itemView) {
            super(itemView);
            hltUserIcon = itemView.findViewById(R.id.hlt_user_icon);
            name = itemView.findViewById(R.id.name);
            moreOptions = itemView.findViewById(R.id.more_options);
            message = itemView.findViewById(R.id.message);
            reply = itemView.findViewById(R.id.reply);
            time = itemView.findViewById(R.id.time);
            voteCount = itemView.findViewById(R.id.vote_count);
            upvote = itemView.findViewById(R.id.upvote);
            downvote = itemView.findViewById(R.id.downvote);
            numReplies = itemView.findViewById(R.id.number_replies);
            userBg = itemView.findViewById(R.id.user_bg);
            dividerLine = itemView.findViewById(R.id.sub_level_divider_line);
            executor = Executors.newSingleThreadExecutor();
        }

        @Override
        public void bind() {
            // A position that maps to no comment leaves the holder showing its previous content.
            final DiscussionAsset discussionItem = getDiscussionItem(getBindingAdapterPosition(), getDiscussionItemOffset());
            if (discussionItem == null) {
                return;
            }

            // RatingStateLoader compares this tag with its comment's id before touching the views.
            itemView.setTag(discussionItem.getId()); // Used to set asynchronous data correctly when ViewHolder is reused

            // Clear image download in case this ViewHolder was reused
            Picasso.get().cancelRequest(hltUserIcon);
            hltUserIcon.setVisibility(View.GONE);
            if (discussionItem.isHLTUser()) {
                final String url = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.admin_discussion_icon), null);
                if (!TextUtils.isEmpty(url)) {
                    hltUserIcon.setVisibility(View.VISIBLE);
                    Picasso.get().load(url).into(hltUserIcon);
                }
            }

            // The highlight background marks comments written by the active user.
            userBg.setVisibility(discussionItem.getUserId() == UserHelper.getActiveUser(mContext) ? View.VISIBLE : View.GONE);
            name.setText(discussionItem.getDisplayName());
            message.setText(discussionItem.getMessage());

            moreOptions.setOnClickListener(v -> {
                showMoreOptionsMenu(v, discussionItem);
            });
            final String formattedTime = Utils.getTimeRelativeToNow(mContext, discussionItem.getCreatedAt());
            time.setText(formattedTime);

            // Save vote when Upvote or Downvote button is submitted
            View.OnClickListener onVoteListener = (v) -> saveRating(discussionItem, v.isSelected(), v.getId() == upvote.getId());
            upvote.setOnClickListener(onVoteListener);
            downvote.setOnClickListener(onVoteListener);

            // A rateable id of 0 means the rating state has not been loaded yet. Loaded states are
            // drawn at once, without adding the local vote again.
            if (discussionItem.getRatingState().getRateableId() == 0) { // Not loaded
                // Load the rating state off the UI thread
                executor.submit(new RatingStateLoader(mContext, discussionItem));
            } else {
                updateRatingUI(discussionItem, false);
            }

            if (discussionItem.isTopLevel) {
                renderTopLevelComment(discussionItem);
            } else {
                renderReply();
            }
        }

        /**
         * Top-level comments get a reply button aimed at themselves and, when they have replies, a
         * show/hide toggle labelled with the reply count.
         */
        private void renderTopLevelComment(@NonNull DiscussionAsset parentComment) {
            dividerLine.setVisibility(View.GONE);
            reply.setVisibility(View.VISIBLE);
            reply.setOnClickListener(v -> {
                mCommentListener.onRequestAddComment(parentComment, false, null);
            });

            final int count = parentComment.replies.size();
            if (count > 0) {
                if (parentComment.isExpanded) {
                    numReplies.setText(mContext.getString(R.string.hide_replies_x, count));
                    numReplies.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_up, 0);
                } else {
                    numReplies.setText(mContext.getString(R.string.show_replies_x, count));
                    numReplies.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_down, 0);
                }
                numReplies.setVisibility(View.VISIBLE);
                numReplies.setOnClickListener(v -> {
                    // The current binding position is passed because earlier insertions or
                    // removals may have moved this row since it was bound.
                    toggleDiscussion(mContext, parentComment, getBindingAdapterPosition());
                });
            } else {
                numReplies.setVisibility(View.GONE);
                numReplies.setText(null);
                numReplies.setOnClickListener(null);
            }
        }

        private void renderReply() {
            // Replies show the sub-level divider and hide the reply and replies controls.
            dividerLine.setVisibility(View.VISIBLE);
            reply.setVisibility(View.GONE);
            reply.setOnClickListener(null);
            numReplies.setVisibility(View.GONE);
            numReplies.setText(null);
        }

        private void showMoreOptionsMenu(@NonNull View view, @NonNull DiscussionAsset item) {
            final PopupMenu popup = new PopupMenu(mContext, view);
            final Menu menu = popup.getMenu();
            popup.getMenuInflater().inflate(R.menu.menu_discussions_more_options, menu);
            // One group is made visible: the active user's own options for their comments, or the
            // peer options for anyone else's.
            menu.setGroupVisible((item.getUserId() == UserHelper.getActiveUser(mContext)) ? R.id.user_comment_options : R.id.peer_options, true);
            popup.setOnMenuItemClickListener(menuItem -> {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.edit) {
                    mCommentListener.onRequestAddComment(item, true, null);
                    return true;
                } else if (itemId == R.id.delete) {
                    mCommentListener.onDeleteComment(item);
                    return true;
                } else if (itemId == R.id.report) {
                    // A report opens a support email. Its body holds the product's report message
                    // (or a default), the quoted comment, a request for more information and app
                    // and device details, and its subject names the product and comment id.
                    final String messageSubstring = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.comment_reported_message), mContext.getString(R.string.report_comment));
                    final String messageBody = String.format(Locale.getDefault(),
                            "<p>%s</p><p>\"%s\"</p><p>%s</p><br><br>%s",
                            messageSubstring,
                            item.getMessage(),
                            mContext.getString(R.string.include_additional_info),
                            Utils.getAppAndDeviceInfo(mContext));
                    new Utils.SupportEmailIntentBuilder((Activity) mContext)
                            .setSubject(mContext.getString(R.string.comment_reported, App.getInstance(mContext).getProductName(), item.getId()))
                            .setBody(messageBody)
                            .startIntent();

                    Analytics.getInstance().trackEvent(R.string.event_report_user_comment, Utils.getFlashcardEventProperties(mContext, mFlashcardAsset));
                    return true;
                }
                // Items not handled here return false so the menu treats them as unconsumed.
                return false;
            });
            popup.show();
        }

        /**
         * Converts a stored rating into its effect on the vote count: none gives 0, 1 gives +1,
         * and any other value gives -1.
         */
        private Integer getRatingImpact(@Nullable Integer rating) {
            if (rating == null) {
                return 0;
            } else if (rating != 1) {
                return -1; // Down vote
            } else {
                return 1; // Up vote
            }
        }

        /**
         * The old vote is taken off the count before saving, and updateRatingUI then adds the
         * effect of whatever rating the state holds afterwards. For example, a count of 10 with a
         * stored rating of 1 drops to 9 here, and if the state then holds an unsynced rating other
         * than 1, the count ends at 8.
         */
        private void saveRating(@NonNull DiscussionAsset discussion, boolean isSelected, boolean isUpvote) {
            Debug.v("Save rating to discussion id %d", discussion.getId());

            // Remove the previous vote from the local count
            final int impact = getRatingImpact(discussion.getRatingState().getRating());
            discussion.setVoteCount(discussion.getVoteCount() - impact);

            CategoryAsset categoryAsset = null;
            // A category id of 0 skips the lookup, and the rating is saved with a null category
            // name.
            if (mFlashcardAsset.getCategoryId() != 0) {
                categoryAsset = AssetHelper.loadCategory(mContext.getContentResolver(), mFlashcardAsset.getCategoryId(), false, false);
            }
            final Integer rating = RatingHelper.getNewUpDownRating(isSelected, isUpvote);
            RatingHelper.saveUpDownRating(mContext, discussion, rating, isUpvote, mFlashcardAsset.getCategoryId(), (categoryAsset != null) ? categoryAsset.getName() : null);

            updateRatingUI(discussion, true);
        }

        private void updateRatingUI(@NonNull DiscussionAsset discussion, boolean applyLocalVote) {
            // Update UI to reflect the RatingState of the discussion
            final RatingState ratingState = discussion.getRatingState();
            final Integer rating = ratingState.getRating();

            // The local vote is added only when requested and the state is not yet synced. Synced
            // states are shown with the count as it stands.
            if (applyLocalVote && !ratingState.isSynced()) {
                discussion.setVoteCount(discussion.getVoteCount() + getRatingImpact(rating));
            }

            RatingHelper.updateUpDownRatingUI(upvote, downvote, rating);
            voteCount.setText(String.valueOf(discussion.getVoteCount()));
        }

        /**
         * Loads a comment's rating state on the holder's executor and applies it on the main
         * thread through a Handler on the main looper.
         */
        private class RatingStateLoader implements Runnable {
            Context context;
            DiscussionAsset discussionAsset;
            Handler handler = new Handler(mContext.getMainLooper());

            RatingStateLoader(@NonNull Context context, @NonNull DiscussionAsset discussionAsset) {
                this.context = context;
                this.discussionAsset = discussionAsset;
            }

            @Override
            public void run() {
                // Fetch rating state data off the UI thread as it contains a database call.
                final RatingState ratingState = AssetHelper.loadRatingStateForAssetId(context.getContentResolver(), discussionAsset, "updown");

                // Handle updating data on UI thread
                handler.post(() -> {
                    // If the holder now shows another comment, the result is dropped and the asset
                    // stays unloaded, so a later bind loads it again.
                    if (discussionAsset.getId() == (int) itemView.getTag()) { // Still displaying same discussion
                        discussionAsset.setRatingState(ratingState);
                        final boolean applyLocalVote = true;
                        updateRatingUI(discussionAsset, applyLocalVote);
                    }
                });
            }
        }
    }

    /**
     * The expanded flag is flipped before notifying, so getItemCount and getDiscussionItem already
     * reflect the change. With the parent at 8 and 2 replies, expanding inserts 9 and 10, and
     * collapsing removes them.
     */
    private void toggleDiscussion(@NonNull Context context, @NonNull DiscussionAsset parent, int parentAdapterPosition) {
        Debug.v("position: %d, isTopLevel: %b, isExpanded: %b", parentAdapterPosition, parent.isTopLevel, parent.isExpanded);
        // Toggle expanded state of the replies
        parent.isExpanded = !parent.isExpanded;

        final int childItemStartAdapterPosition = parentAdapterPosition + 1;
        final int childItemsCount = parent.replies.size();
        if (parent.isExpanded) {
            Debug.v("Inserting items");
            notifyItemRangeInserted(childItemStartAdapterPosition, childItemsCount);

            Analytics.getInstance().trackEvent(R.string.event_viewed_replies, Utils.getFlashcardEventProperties(context, mFlashcardAsset));
        } else {
            Debug.v("Removing items");
            notifyItemRangeRemoved(childItemStartAdapterPosition, childItemsCount);
        }

        // Update the parent comment
        notifyItemChanged(parentAdapterPosition);
    }
}
