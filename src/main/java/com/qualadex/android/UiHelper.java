package com.qualadex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CardState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.Taggable;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Static helpers that bind library, card, attachment and answer models to views. Most of them
 * expect reused views and reset or overwrite what an earlier bind left behind.
 */
public class UiHelper {

    /**
     * Adds a title and description to text views for an asset.
     *
     * @param assetDescription the asset description to add to text views
     * @param titleView        the text view for the asset title to update
     * @param descriptionView  the text view for the asset description to update
     */
    public static void addAssetDescription(@NonNull AssetDescription assetDescription,
                                           @Nullable TextView titleView,
                                           @Nullable TextView descriptionView) {
        addTitleAndDescription(assetDescription.getDisplayTitle(), assetDescription.getDisplayDescription(), titleView, descriptionView);
    }

    /**
     * Adds a content source text view for an asset.
     *
     * @param context           the current context
     * @param assetDescription  the asset description to use
     * @param sourceHolderView  the content source holder
     * @param sourceImageView   the content source image view
     * @param sourceNameTextView the content source name text view
     */
    public static void addContentSource(@NonNull Context context,
                                        @NonNull AssetDescription assetDescription,
                                        @NonNull View sourceHolderView,
                                        @NonNull ImageView sourceImageView,
                                        @NonNull TextView sourceNameTextView) {
        // The holder is hidden and the image cleared first because the views may be reused.
        // Without this, a row with no content source would show the previous row's source.
        sourceHolderView.setVisibility(View.GONE);

        Picasso.get().cancelRequest(sourceImageView);
        sourceImageView.setImageDrawable(null);

        String assetSourceName = assetDescription.getContentSourceName();
        if (!TextUtils.isEmpty(assetSourceName)) {
            String assetSourceImage = assetDescription.getContentSourcePreviewUrl();
            Picasso.get().load(assetSourceImage).into(sourceImageView);
            sourceNameTextView.setText(assetSourceName);

            // Set click listener to open content source
            sourceHolderView.setVisibility(View.VISIBLE);
            // The listener reads the source name and id when clicked. Context must be an Activity,
            // or the cast throws when the user taps.
            sourceHolderView.setOnClickListener(v -> {
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setName(assetDescription.getContentSourceName());
                navigationItemAsset.setNavigationDestination("internal_content_source");
                navigationItemAsset.setResourceId(assetDescription.getContentSourceId());

                FragmentFactory.setFragment((Activity) context, navigationItemAsset);
            });
        }
    }

    /**
     * Adds a title and description to text views.
     *
     * @param title           the item title
     * @param description     the item description
     * @param titleView       the text view for the item title to update
     * @param descriptionView the text view for the item description to update
     */
    public static void addTitleAndDescription(@Nullable String title,
                                              @Nullable String description,
                                              @Nullable TextView titleView,
                                              @Nullable TextView descriptionView) {
        if (titleView != null) {
            // The title is set even when null, which clears a reused view.
            titleView.setText(title);
        }

        if (descriptionView != null) {
            // The description is hidden unless it is non-empty, and it is parsed as HTML with the
            // legacy mode.
            descriptionView.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(description)) {
                descriptionView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the difficulty level to an AssetDescription text view.
     *
     * @param assetDescription the asset description with the difficulty level to add
     * @param textView         the text view to update
     */
    private static void appendAssetDifficultyLevel(@NonNull AssetDescription assetDescription,
                                                   @NonNull TextView textView) {
        String difficultyLevel = assetDescription.getDifficultyLowerBoundLabel();

        if (!TextUtils.isEmpty(difficultyLevel)) {
            // The bullet separator is added only when the label already has text. For example, "3
            // items" becomes "3 items • Easy", and an empty label becomes just "Easy".
            String separator = TextUtils.isEmpty(textView.getText()) ? "" : " \u2022 ";
            difficultyLevel = separator + difficultyLevel;
            // This appends, so callers must set the label's text first. Otherwise a reused label
            // keeps adding levels.
            textView.append(difficultyLevel);
        }
    }

    /**
     * Displays a preview image for an attachment asset.
     *
     * @param context       the current context
     * @param imageView     the image view to display the preview image
     * @param item          the asset with the attachment to display
     * @param imagePadding  the padding to apply to the image view if no preview image is displayed
     * @param defaultUrl    the default URL for an asset
     */
    public static void displayAttachmentPreviewImage(@NonNull Context context,
                                                     @NonNull ImageView imageView,
                                                     @NonNull AttachmentAsset item,
                                                     int imagePadding,
                                                     @Nullable String defaultUrl) {
        // Determine default image
        @DrawableRes int defaultImage = 0;
        String contentType = item.getContentContentType();
        if (MediaHelper.isMediaTypeAudio(contentType)) {
            defaultImage = R.drawable.ic_asset_description_audio;
        } else if (MediaHelper.isMediaTypeVideo(contentType)) {
            defaultImage = R.drawable.ic_asset_description_video;
        } else if (MediaHelper.isMediaTypeImage(contentType)) {
            defaultImage = R.drawable.ic_asset_description_image;
        }

        // Display image with URL as default
        displayPreviewImage(context, imageView, item.getDisplayAttachmentUrl(), defaultImage, imagePadding, defaultUrl);
    }

    /**
     * Displays a preview image for a card asset.
     *
     * @param context       the current context
     * @param imageView     the image view to display the preview image
     * @param item          the asset with the attachment to display
     * @param imagePadding  the padding to apply to the image view if no preview image is displayed
     * @param defaultUrl    the default URL for an asset
     */
    public static void displayCardPreviewImage(@NonNull Context context,
                                               @NonNull ImageView imageView,
                                               @NonNull CardAsset item,
                                               int imagePadding,
                                               @Nullable String defaultUrl) {
        // Determine default image
        @DrawableRes int defaultImage = 0;
        switch (item.getAssetType()) {
            case "Attachment":
                // Cards of type "Attachment" must wrap an AttachmentAsset, or the cast throws.
                AttachmentAsset attachmentAsset = (AttachmentAsset) item.getAsset();
                String contentType = attachmentAsset.getContentContentType();
                // Unlike the attachment method, any attachment that is not audio or video falls
                // back to the image icon here. An asset type not listed below leaves defaultImage
                // at 0.
                if (MediaHelper.isMediaTypeAudio(contentType)) {
                    defaultImage = R.drawable.ic_asset_description_audio;
                } else if (MediaHelper.isMediaTypeVideo(contentType)) {
                    defaultImage = R.drawable.ic_asset_description_video;
                } else {
                    defaultImage = R.drawable.ic_asset_description_image;
                }
                break;
            case "Deck":
                defaultImage = R.drawable.ic_asset_description_series;
                break;
            case "Grouping":
                defaultImage = R.drawable.ic_asset_description_ics;
                break;
            case "LearningModule":
                defaultImage = R.drawable.ic_asset_description_lm;
                break;
            case "Topic":
                defaultImage = R.drawable.ic_asset_description_topic;
                break;
        }

        // Display image with URL as default
        displayPreviewImage(context, imageView, item.getFeaturedImageUrl(), defaultImage, imagePadding, defaultUrl);
    }

    /**
     * Displays a preview image for a deck asset.
     *
     * @param context       the current context
     * @param imageView     the image view to display the preview image
     * @param item          the asset with the attachment to display
     * @param imagePadding  the padding to apply to the image view if no preview image is displayed
     * @param defaultUrl    the default URL for an asset
     */
    public static void displayDeckPreviewImage(@NonNull Context context,
                                               @NonNull ImageView imageView,
                                               @NonNull DeckAsset item,
                                               int imagePadding,
                                               @Nullable String defaultUrl) {
        // Use ic_asset_description_series as default image
        @DrawableRes int defaultImage = R.drawable.ic_asset_description_series;

        // Display image with URL as default
        displayPreviewImage(context, imageView, item.getDisplayAttachmentUrl(), defaultImage, imagePadding, defaultUrl);
    }

    /**
     * Displays a preview image for a topic asset.
     *
     * @param context       the current context
     * @param imageView     the image view to display the preview image
     * @param item          the asset with the attachment to display
     * @param imagePadding  the padding to apply to the image view if no preview image is displayed
     * @param defaultUrl    the default URL for an asset
     */
    public static void displayTopicPreviewImage(@NonNull Context context,
                                                @NonNull ImageView imageView,
                                                @NonNull TopicAsset item,
                                                int imagePadding,
                                                @Nullable String defaultUrl) {
        // Use ic_asset_description_topic as default image
        @DrawableRes int defaultImage = R.drawable.ic_asset_description_topic;

        // Display image with URL as default
        displayPreviewImage(context, imageView, item.getDisplayAttachmentUrl(), defaultImage, imagePadding, defaultUrl);
    }

    /**
     * Displays a preview image for an asset.
     */
    private static void displayPreviewImage(@NonNull Context context,
                                            @NonNull ImageView imageView,
                                            @NonNull String assetUrl,
                                            @DrawableRes int defaultImage,
                                            int imagePadding,
                                            @Nullable String defaultUrl) {
        String imageToDisplay = Utils.getImagePathWithUrlAsDefault(context, assetUrl);
        // The padded, centred look is what the default icon uses. A successful load drops the
        // padding and switches to CENTER_CROP.
        imageView.setPadding(0, imagePadding, 0, imagePadding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Cancelling first stops an earlier load into this (possibly reused) view from landing
        // after the new image or default.
        Picasso.get().cancelRequest(imageView);

        if (TextUtils.isEmpty(imageToDisplay)) {
            // A non-empty defaultUrl means the drawable is left as it is, both here and on load
            // failure.
            if (TextUtils.isEmpty(defaultUrl)) {
                // Use default image
                imageView.setImageResource(defaultImage);
            }
        } else {
            Picasso.get()
                   .load(imageToDisplay)
                   .into(imageView, new Callback() {
                       @Override
                       public void onSuccess() {
                            imageView.setPadding(0, 0, 0, 0);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                       }

                       @Override
                       public void onError(Exception e) {
                           // A failed load falls back to the drawable default only under the same
                           // rule as an empty path. The padding and CENTER_INSIDE from before the
                           // load stay applied.
                           if (TextUtils.isEmpty(defaultUrl)) {
                               // Use default image
                               imageView.setImageResource(defaultImage);
                           }
                       }
                   });
        }
    }

    /**
     * Returns a count and category string for a deck type.
     *
     * @param context  the current context
     * @param deckType the deck type to display, e.g. "Articles" or "Episodes"
     * @param count    the number of items to display for the deck type
     * @return the count and category string for a deck type
     */
    public static String getDeckItemCountText(@NonNull Context context, String deckType, int count) {
        int stringResourceId;
        // deckType must not be null, because a switch on a null String throws
        // NullPointerException. "Standard" and any type not listed, such as "Duration", use the
        // generic item wording.
        switch (deckType) {
            case "Episodes":
                // Only a count of exactly 1 is singular, so 0 is plural. For example, 1 gives "1 "
                // plus the singular string, and 0 or 3 give the count plus the plural string.
                stringResourceId = (count == 1) ? R.string.deck_type_episode : R.string.deck_type_episodes;
                break;
            case "Articles":
                stringResourceId = (count == 1) ? R.string.deck_type_article : R.string.deck_type_articles;
                break;
            case "Standard":
            default:
                stringResourceId = (count == 1) ? R.string.deck_type_item : R.string.deck_type_items;
                break;
        }

        String countText = count + " ";
        countText += context.getString(stringResourceId);
        return countText;
    }

    /**
     * Renders a bookmark for an attachment item in the Playlist library.
     *
     * @param context         the current context
     * @param bookmarkLayout  the layout that contains the bookmark icon
     * @param tagParentLayout the parent layout that will contain the bookmark icon
     * @param item            the asset with the bookmark to render
     * @param baseAsset       the base asset item associated with the parent tag
     */
    public static void renderAttachmentBookmark(@NonNull Context context,
                                                @NonNull View bookmarkLayout,
                                                @NonNull View tagParentLayout,
                                                @NonNull AttachmentAsset item,
                                                @NonNull BaseAsset baseAsset) {
        bookmarkLayout.setVisibility(View.VISIBLE);
        bookmarkLayout.setSelected(item.isBookmarked());
        bookmarkLayout.setOnClickListener(v -> toggleBookmark(context, v, item, baseAsset));
    }

    /**
     * Renders the meta data for an attachment item in the Playlist library card UI.
     *
     * @param context                the current context
     * @param item                   the asset with the meta data to render
     * @param progressBar            the progress bar to update
     * @param metaDataLabel          the label that will contain the item meta data
     * @param iconImage              the icon image that will precede the item meta data
     * @param showRemainingTimeLabel true if the remaining time for an audio/video file should be displayed,
     *                               or false if the total duration of an audio/video file should be displayed
     * @param showDifficultyLevel    true if the difficulty level of the item should be displayed
     */
    public static void renderAttachmentMetaDataCardUI(@NonNull Context context,
                                                      @NonNull AttachmentAsset item,
                                                      @NonNull ProgressBar progressBar,
                                                      @NonNull TextView metaDataLabel,
                                                      @NonNull ImageView iconImage,
                                                      boolean showRemainingTimeLabel,
                                                      boolean showDifficultyLevel) {
        Debug.v();

        // Render meta data
        boolean isPlaying = renderProgressBar(item, progressBar);
        String contentType = item.getContentContentType();
        Debug.v("contentType: %s", contentType);
        if (MediaHelper.isMediaTypeAudio(contentType)) {
            // Display audio icon and duration
            Debug.v("audio");
            iconImage.setImageResource(R.drawable.ic_asset_description_audio);
            iconImage.setContentDescription("audio");
            String durationText = Utils.getAttachmentDurationProgressString(item);
            // "Remaining" wording is used only while progress is below 100 and the caller asked
            // for it. Otherwise the plain duration string is shown.
            if (showRemainingTimeLabel && isPlaying) {
                durationText = context.getString(R.string.x_remaining, durationText);
            }
            metaDataLabel.setText(durationText);
            metaDataLabel.setVisibility(View.VISIBLE);
        } else if (MediaHelper.isMediaTypeVideo(contentType)) {
            // Display video icon and duration
            Debug.v("video");
            iconImage.setImageResource(R.drawable.ic_asset_description_video);
            iconImage.setContentDescription("video");
            String durationText = Utils.getAttachmentDurationProgressString(item);
            if (showRemainingTimeLabel && isPlaying) {
                durationText = context.getString(R.string.x_remaining, durationText);
            }
            metaDataLabel.setText(durationText);
            metaDataLabel.setVisibility(View.VISIBLE);
        } else if (MediaHelper.isMediaTypeImage(contentType)) {
            // Display image icon
            Debug.v("image");
            iconImage.setImageResource(R.drawable.ic_asset_description_image);
            iconImage.setContentDescription("image");
            // The label text is cleared but its visibility is left as it was. A difficulty level
            // appended below then starts with no separator.
            metaDataLabel.setText(null);
        } else {
            // Hide meta data
            Debug.v("other generic type");
            metaDataLabel.setText(null);
            iconImage.setImageResource(0);
            iconImage.setContentDescription(null);
        }

        // Render difficulty level
        if (showDifficultyLevel) {
            appendAssetDifficultyLevel(item, metaDataLabel);
        }
    }

    /**
     * Renders the meta data for an attachment item in the Playlist library list UI.
     *
     * @param context       the current context
     * @param item          the asset with the meta data to render
     * @param progressBar   the progress bar to update
     * @param metaDataLabel the label that will contain the item meta data
     * @param iconImage     the icon image that will precede the item meta data
     */
    public static void renderAttachmentMetaDataListUI(@NonNull Context context,
                                                      @NonNull AttachmentAsset item,
                                                      @NonNull ProgressBar progressBar,
                                                      @NonNull TextView metaDataLabel,
                                                      @NonNull ImageView iconImage) {
        Debug.v();

        // Render meta data
        boolean isPlaying = renderProgressBar(item, progressBar);
        // The tint is cleared first so a reused view that last showed an audio/video row does not
        // tint the image arrow.
        iconImage.setImageTintList(null);
        String contentType = item.getContentContentType();
        Debug.v("contentType: %s", contentType);
        if (MediaHelper.isAttachmentMediaTypeAudioVideo(contentType)) {
            // Display icon and audio/video duration
            Debug.v("audio/video");
            iconImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary)));
            iconImage.setImageResource(isPlaying ? R.drawable.icon_play_filled : R.drawable.icon_play);
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setContentDescription("audio/video");
            metaDataLabel.setText(Utils.getAttachmentDurationProgressString(item));
            // Finished or unstarted media is dimmed to 40% opacity, and media still in progress is
            // shown at full opacity.
            metaDataLabel.setAlpha(isPlaying ? 1.0f : 0.4f);
            metaDataLabel.setVisibility(View.VISIBLE);
        } else if (MediaHelper.isMediaTypeImage(contentType)) {
            // Display image icon
            Debug.v("image");
            iconImage.setImageResource(R.drawable.icon_arrow_more);
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setContentDescription("image");
            metaDataLabel.setVisibility(View.GONE);
        } else {
            // Hide meta data
            Debug.v("other generic type");
            metaDataLabel.setVisibility(View.GONE);
            iconImage.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the meta data for a category asset item in the Playlist library categories UI.
     *
     * @param context        the current context
     * @param item           the asset with the meta data to render
     * @param metaDataLabel  the label that will contain the item meta data
     */
    private static void renderCategoryMetaData(Context context, CardAsset item, TextView metaDataLabel, boolean showDescription) {
        if (showDescription) {
            metaDataLabel.setText(item.getDescription());
            metaDataLabel.setVisibility(View.VISIBLE);
        } else {
            metaDataLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the meta data for a deck item in the Playlist library.
     *
     * @param context          the current context
     * @param item             the asset with the meta data to render
     * @param metaDataLabel    the label that will contain the item meta data
     * @param iconImageView    the icon image that will precede the item meta data
     * @param completionTime   the completion time of the deck
     * @param tintDeckMetaData true if the meta data should be tinted (for navigable deck content)
     */
    public static void renderDeckMetaData(@NonNull Context context,
                                          @NonNull DeckAsset item,
                                          @NonNull TextView metaDataLabel,
                                          @NonNull ImageView iconImageView,
                                          @Nullable Integer completionTime,
                                          boolean tintDeckMetaData) {
        iconImageView.setImageResource(tintDeckMetaData ? R.drawable.ic_asset_description_series : R.drawable.icon_arrow_more);
        metaDataLabel.setText(getDeckItemCountText(context, item.getDeckType(), item.getDeckCardCount()));
        metaDataLabel.setVisibility(View.VISIBLE);

        if (tintDeckMetaData) {
            appendAssetDifficultyLevel(item, metaDataLabel);
            // A completion time is appended only for "Duration" decks with a known time, for
            // example "12 items - " plus the approximate time string.
            if ("Duration".equals(item.getDeckType()) && completionTime != null) {
                metaDataLabel.append(" - " + minutesToApproximateTimeString(context, completionTime));
            }
        }
    }

    /**
     * Renders the meta data for a learning module or interactive case study item in the Playlist library.
     *
     * @param context       the current context
     * @param item          the asset with the meta data to render
     * @param metaDataLabel the label that will contain the item meta data
     * @param iconImage     the icon image that will precede the item meta data
     * @param tintIcon      true if the icon should be tinted (for navigable content)
     */
    public static void renderICSLMMetaData(@NonNull Context context,
                                           @NonNull CardAsset item,
                                           @NonNull TextView metaDataLabel,
                                           @NonNull ImageView iconImage,
                                           boolean tintIcon) {
        // Learning module and grouping cards must wrap an asset implementing CardState, or the
        // cast throws.
        CardState cardState = (CardState) item.getAsset();
        Debug.v("cardState: %s", cardState);
        // A completion time of 0 or less leaves the label's text and visibility as they were.
        if (cardState.getCompletionTime() > 0) {
            metaDataLabel.setText(minutesToApproximateTimeString(context, cardState.getCompletionTime()));
            metaDataLabel.setVisibility(View.VISIBLE);
        }

        iconImage.setImageResource(tintIcon ? cardState.getIcon() : R.drawable.icon_arrow_more);
        iconImage.setContentDescription(cardState.getCardLabel());
    }

    /**
     * Renders the meta data for all types of card items in the Playlist library.
     *
     * @param context               the current context
     * @param item                  the asset with the meta data to render
     * @param cardItemView          the view for the card item to update
     * @param titleLabel            the label that will contain the card item title
     * @param progressBar           the progress bar to update
     * @param metaDataLabel         the label that will contain the item meta data
     * @param alternateMetaDataLabel the alternate label for the item meta data
     * @param iconImage             the icon image that will precede the item meta data
     * @param bookmarkLayout        the layout that contains the bookmark icon
     * @param tagParentLayout       the parent layout that will contain the bookmark icon
     * @param stateHolder           the state view holder
     * @param stateIcon             the state icon view
     * @param stateLabel            the state label
     * @param showRemainingTimeLabel true if the remaining time for an audio/video file should be displayed,
     *                               or false if the total duration of an audio/video file should be displayed
     * @param showDifficultyLevel    true if the difficulty level of the item should be displayed
     */
    public static void renderMetaData(@NonNull Context context,
                                      @NonNull CardAsset item,
                                      @NonNull View cardItemView,
                                      @NonNull TextView titleLabel,
                                      @NonNull ProgressBar progressBar,
                                      @NonNull TextView metaDataLabel,
                                      @Nullable TextView alternateMetaDataLabel,
                                      @NonNull ImageView iconImage,
                                      @NonNull View bookmarkLayout,
                                      @NonNull ImageView tagParentLayout,
                                      @Nullable View stateHolder,
                                      @Nullable ImageView stateIcon,
                                      @Nullable TextView stateLabel,
                                      boolean showRemainingTimeLabel,
                                      boolean showDifficultyLevel) {
        switch (item.getAssetType()) {
            case "Attachment":
                Debug.v("attachment - audio video item");
                AttachmentAsset attachmentAsset = (AttachmentAsset) item.getAsset();
                // Attachments use the alternate label when the layout provides one, so their
                // duration can sit apart from the other cards' meta data.
                TextView dynamicMetaDataLabel = (alternateMetaDataLabel != null) ? alternateMetaDataLabel : metaDataLabel;
                renderAttachmentMetaDataCardUI(context, attachmentAsset, progressBar, dynamicMetaDataLabel, iconImage, showRemainingTimeLabel, showDifficultyLevel);
                renderAttachmentBookmark(context, bookmarkLayout, tagParentLayout, attachmentAsset, item);
                break;
            case "Category":
                // Category asset - show description if there is no difficulty level
                renderCategoryMetaData(context, item, metaDataLabel, !showDifficultyLevel);
                iconImage.setVisibility(View.GONE);
                // lock the category icon
                CategoryAsset categoryAsset = (CategoryAsset) item.getAsset();
                if (!categoryAsset.isPurchased()){
                    titleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_card, 0,0,0);
                }
                break;
            case "Deck":
                Debug.v("topics and decks - groups");
                DeckAsset deckAsset = (DeckAsset) item.getAsset();
                renderDeckMetaData(context, deckAsset, metaDataLabel, iconImage, item.getCompletionTime(), true);
                break;
            case "LearningModule":
            case "Grouping":
                // Grouping asset types may display a card or grouping as in the case of Progress
                if (!(item.getAsset() instanceof GroupingAsset) || !"Progress".equalsIgnoreCase(((GroupingAsset) item.getAsset()).getGroupingType())) {
                    // Render card
                    Debug.v("ics and lm");
                    renderICSLMMetaData(context, item, metaDataLabel, iconImage, true);

                    if (stateHolder != null && stateIcon != null && stateLabel != null) {
                        CardState cardState = (CardState) item.getAsset();
                        Debug.v("cardState: %s", cardState);
                        // State 0: not loaded yet
                        if (cardState.getState() == 0) {
                            new StatesLoader(context, cardItemView, stateHolder, stateIcon, stateLabel, cardState).start();
                        } else {
                            renderState(stateHolder, stateIcon, stateLabel, cardState);
                        }
                    }
                } else {
                    // Render grouping
                    Debug.v("Progress grouping");
                    metaDataLabel.setVisibility(View.GONE);
                    iconImage.setVisibility(View.GONE);
                    // Show lock icon if not purchased
                    if (!PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedFeatures.contains("Progress")) {
                        titleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_card, 0, 0, 0);
                    }
                }
                break;
            case "Topic":
                Debug.v("topic item - topic asset");
                TopicAsset topicAsset = (TopicAsset) item.getAsset();
                Debug.v("topicAsset: %s", topicAsset);
                renderTopicMetaData(context, topicAsset, metaDataLabel, iconImage, true);
                renderTopicBookmark(context, bookmarkLayout, tagParentLayout, topicAsset, item);
                break;
        }
    }

    /**
     * Renders the progress bar for an attachment item in the Playlist library.
     *
     * @param item        the asset with the progress bar to render
     * @param progressBar the progress bar to update
     * @return true if the progress value is less than 100%.
     */
    private static boolean renderProgressBar(@NonNull AttachmentAsset item,
                                             @NonNull ProgressBar progressBar) {
        // A null progress hides the bar and sets it to 0. A value below 100 counts as playing. For
        // example, 40 gives a visible bar and true, 100 gives a visible full bar and false, and
        // null gives a hidden bar and false.
        Integer progress = Utils.getAttachmentStateProgress(item);
        boolean isPlaying = progress != null && progress < 100;
        progressBar.setProgress((progress != null) ? progress : 0);
        progressBar.setVisibility((progress == null) ? View.GONE : View.VISIBLE);
        return isPlaying;
    }

    /**
     * Renders the state for a case study or learning module card item in the Playlist library.
     *
     * @param stateHolder holder view for state content
     * @param stateIcon   icon denoting state of card
     * @param stateLabel  label denoting state of card
     * @param cardState   the state of the card
     */
    private static <T extends BaseAsset> void renderState(@NonNull View stateHolder,
                                                          @NonNull ImageView stateIcon,
                                                          @NonNull TextView stateLabel,
                                                          @NonNull CardState cardState) {
        Debug.v("cardState: %s", cardState);
        int completionLabel = 0;
        // Only 2 (in progress) and 4 (completed) produce a label. Any other state leaves the
        // holder, icon and label as they were.
        switch (cardState.getState()) {
            case 2: // in-progress
                completionLabel = R.string.continue_button;
                break;
            case 4: // completed
                completionLabel = R.string.completed_button;
                break;
            default:
                break;
        }

        // State 1: new, state 4: completed
        if (completionLabel != 0 && 1 != cardState.getState()) {
            stateHolder.setVisibility(View.VISIBLE);
            // The state icon is shown only for completed cards; in-progress cards show just the
            // label.
            stateIcon.setVisibility((4 == cardState.getState() ? View.VISIBLE : View.GONE));
            stateLabel.setText(completionLabel);
        }
    }

    /**
     * Renders a bookmark for a topic item in the Playlist library.
     *
     * @param context         the current context
     * @param bookmarkLayout  the layout that contains the bookmark icon
     * @param tagParentLayout the parent layout that will contain the bookmark icon
     * @param item            the asset with the bookmark to render
     * @param baseAsset       the base asset item associated with the parent tag
     */
    public static void renderTopicBookmark(@NonNull Context context,
                                           @NonNull View bookmarkLayout,
                                           @NonNull View tagParentLayout,
                                           @NonNull TopicAsset item,
                                           @NonNull BaseAsset baseAsset) {
        bookmarkLayout.setVisibility(View.VISIBLE);
        bookmarkLayout.setSelected(item.isBookmarked());
        bookmarkLayout.setOnClickListener(v -> toggleBookmark(context, v, item, baseAsset));
    }

    /**
     * Renders the meta data for a topic item in the Playlist library.
     *
     * @param context        the current context
     * @param item           the asset with the meta data to render
     * @param metaDataLabel  the label that will contain the item meta data
     * @param iconImage      the icon image that will precede the item meta data
     * @param tintTopicIcon  true if the icon for the topic should be tinted (for navigable topic content)
     */
    public static void renderTopicMetaData(@NonNull Context context,
                                           @NonNull TopicAsset item,
                                           @NonNull TextView metaDataLabel,
                                           @NonNull ImageView iconImage,
                                           boolean tintTopicIcon) {
        iconImage.setImageResource(tintTopicIcon ? R.drawable.ic_asset_description_topic : R.drawable.icon_arrow_more);
        metaDataLabel.setText(getTopicTimeToRead(context, item));
        metaDataLabel.setVisibility(View.VISIBLE);

        if (tintTopicIcon) {
            appendAssetDifficultyLevel(item, metaDataLabel);
        }
    }

    /**
     * Sets a click listener to expand the rationale for an answer asset.
     *
     * @param context        the current context
     * @param multipleChoiceAnswerHolder the multiple choice answer holder
     * @param answerAsset    the answer with the expanded view to update
     */
    public static void setAnswerExpandClickListener(@NonNull Context context,
                                                    @NonNull MultipleChoiceAnswerHolder multipleChoiceAnswerHolder,
                                                    @NonNull AnswerAsset answerAsset) {
        // The listener is attached only when the expand arrow is visible. The non-animated
        // setExpandedContentVisibility sets that visibility, so it must run before this call.
        if (multipleChoiceAnswerHolder.answerRationaleExpand.getVisibility() == View.VISIBLE) {
            multipleChoiceAnswerHolder.answerHolder.setOnClickListener(v -> {
                // The flag is flipped before animating, because setExpandedContentVisibility reads
                // the target state from the answer.
                answerAsset.setExpanded(!answerAsset.isExpanded());
                setExpandedContentVisibility(context, multipleChoiceAnswerHolder, answerAsset, true);

                // Only expanding is logged; collapsing sends no event.
                if (answerAsset.isExpanded()) {
                    // Log Expanded Answer Choice Rationale
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put(context.getString(R.string.property_asset_id), String.valueOf(answerAsset.getId()));
                    properties.put(context.getString(R.string.property_answer_choice), answerAsset.getText());
                    Analytics.getInstance().trackEvent(R.string.event_expanded_answer_choice_rationale, properties);
                }
            });
        }
    }

    /**
     * Sets the state for an answer rationale view that is expanded or collapsed.
     *
     * @param answerRationaleView the text view for the answer rationale to update
     * @param isExpanded          true if the description should be expanded, or false if it should be
     *                            collapsed
     */
    private static void setAnswerRationaleState(@NonNull ContentSmartView answerRationaleView,
                                                boolean isExpanded) {
        // Collapsed means a single line, and expanded means no line limit.
        answerRationaleView.setMaxLines(isExpanded ? Integer.MAX_VALUE : 1);
    }

    /**
     * Shows the answer rationale view if it has text.
     *
     * @param answerRationaleView the answer rationale view to show
     * @return true if the rationale is visible
     */
    private static boolean setAnswerRationaleVisibility(@NonNull ContentSmartView answerRationaleView) {
        // Returns false without hiding the view, so an empty rationale keeps whatever visibility
        // it had.
        if (TextUtils.isEmpty(answerRationaleView.getText())) {
            return false;
        } else {
            answerRationaleView.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * Sets the visibility for an answer stat view.
     *
     * @param answerStat        the answer stat revealing the correctness of the entire question
     * @param isRationaleExpanded        true if the rationale should be expanded
     * @param hasAssetDescription true if the description is visible
     */
    private static void setAnswerStatVisibility(TextView answerStat, boolean isRationaleExpanded, boolean hasAssetDescription) {
        // A null stat or one with empty text is never touched. Otherwise it shows when the
        // rationale is expanded or when there is no rationale to expand at all.
        if (answerStat != null && !TextUtils.isEmpty(answerStat.getText())) {
            answerStat.setVisibility((isRationaleExpanded || !hasAssetDescription) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the visibility for the expanded content of an answer.
     *
     * @param multipleChoiceAnswerHolder the multiple choice answer holder
     * @param answerAsset the answer with the rationale and expanded view to update
     * @param isAnimated  true if the description should be expanded with animation, or false if it
     *                    should be expanded without animation
     */
    public static void setExpandedContentVisibility(@NonNull Context context,
                                                    @NonNull MultipleChoiceAnswerHolder multipleChoiceAnswerHolder,
                                                    @NonNull AnswerAsset answerAsset,
                                                    boolean isAnimated) {
        boolean isExpanded = answerAsset.isExpanded();

        if (isAnimated) {
            // The holder is pinned to its current pixel height so that it animates from there.
            // While the height is WRAP_CONTENT, changing the rationale's line count would resize
            // it at once, before the animation starts.
            final int startHeight = multipleChoiceAnswerHolder.answerHolder.getHeight();
            multipleChoiceAnswerHolder.answerHolder.getLayoutParams().height = startHeight;

            final int width = multipleChoiceAnswerHolder.answerRationaleView.getWidth();
            // Measuring at the exact current width with unspecified height gives the height the
            // text wants at its current line limit, whatever the holder's pinned height is.
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            int deltaHeight;
            if (isExpanded) {
                // When expanding, the rationale still shows one line, so its current height is the
                // collapsed height. After lifting the line limit, the measure below gives the full
                // height.
                deltaHeight = multipleChoiceAnswerHolder.answerRationaleView.getHeight();
                setAnswerRationaleState(multipleChoiceAnswerHolder.answerRationaleView, true);
                // Showing the stat before measuring means its height and margins are counted in
                // the expansion.
                setAnswerStatVisibility(multipleChoiceAnswerHolder.answerStat,true, true);
            } else {
                // When collapsing, the one-line height is measured first. The limit is then lifted
                // again so the text stays fully laid out while the holder shrinks. It is cut to
                // one line only in onAnimationEnd.
                setAnswerRationaleState(multipleChoiceAnswerHolder.answerRationaleView, false);
                multipleChoiceAnswerHolder.answerRationaleView.measure(widthSpec, heightSpec);
                deltaHeight = multipleChoiceAnswerHolder.answerRationaleView.getMeasuredHeight();
                setAnswerRationaleState(multipleChoiceAnswerHolder.answerRationaleView, true);
            }

            final boolean hasAssetDescription = multipleChoiceAnswerHolder.answerRationaleView.getVisibility() == View.VISIBLE;
            if (hasAssetDescription) {
                multipleChoiceAnswerHolder.answerRationaleView.measure(widthSpec, heightSpec);
                // In both directions the delta is full height minus one-line height. For example,
                // one line at 40 px and full text at 200 px give 160, and the holder animates 300
                // to 460 or 460 to 300.
                deltaHeight = multipleChoiceAnswerHolder.answerRationaleView.getMeasuredHeight() - deltaHeight;
            } else {
                // With no visible rationale nothing grows or shrinks except the answer stat below.
                deltaHeight = 0;
            }

            // The stat's height plus its top and bottom margins join the delta. When collapsing,
            // the stat is still visible here, so it is subtracted and is hidden only at the end of
            // the animation.
            if (multipleChoiceAnswerHolder.answerStat != null && multipleChoiceAnswerHolder.answerStat.getVisibility() == View.VISIBLE) {
                multipleChoiceAnswerHolder.answerStat.measure(widthSpec, heightSpec);
                ConstraintLayout.LayoutParams answerStatParams = (ConstraintLayout.LayoutParams) multipleChoiceAnswerHolder.answerStat.getLayoutParams();
                deltaHeight += multipleChoiceAnswerHolder.answerStat.getMeasuredHeight() + answerStatParams.topMargin + answerStatParams.bottomMargin;
            }

            int endHeight = startHeight + ((isExpanded) ? deltaHeight : -deltaHeight);
            ValueAnimator answerAnimation = ValueAnimator.ofInt(startHeight, endHeight);
            answerAnimation.addUpdateListener(animation -> {
                multipleChoiceAnswerHolder.answerHolder.getLayoutParams().height = (int) animation.getAnimatedValue();
                multipleChoiceAnswerHolder.answerHolder.requestLayout();
            });

            answerAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Collapsed content is cut to one line and the stat is hidden only once the
                    // holder has shrunk. Doing it earlier would pop the content out while the
                    // holder still has its old height.
                    if (!isExpanded) {
                        setAnswerRationaleState(multipleChoiceAnswerHolder.answerRationaleView, false);
                        setAnswerStatVisibility(multipleChoiceAnswerHolder.answerStat, false, true);
                    }

                    multipleChoiceAnswerHolder.answerRationaleExpand.setContentDescription(context.getString((isExpanded) ? R.string.answer_rationale_expanded : R.string.answer_rationale_collapsed));

                    // The holder goes back to WRAP_CONTENT so that later text or visibility
                    // changes size it naturally. Otherwise the last animated pixel height would
                    // stick.
                    multipleChoiceAnswerHolder.answerHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    multipleChoiceAnswerHolder.answerHolder.requestLayout();
                }
            });

            // The expand arrow points the other way (180 degrees) while expanded and rests at 0
            // when collapsed. The non-animated path uses the same angles.
            float degrees = (isExpanded) ? 180.0f : 0.0f;
            ObjectAnimator answerExpandAnimation = ObjectAnimator.ofFloat(multipleChoiceAnswerHolder.answerRationaleExpand, "rotation", degrees);

            AnimatorSet answerAnimationSet = new AnimatorSet();
            answerAnimationSet.playTogether(answerAnimation, answerExpandAnimation);
            answerAnimationSet.setDuration(context.getResources().getInteger(R.integer.animation_duration));
            answerAnimationSet.start();
        } else {
            // This path only ever shows the rationale. An empty rationale is left with the
            // visibility it already had, and the expand arrow is hidden instead.
            boolean hasAssetDescription = setAnswerRationaleVisibility(multipleChoiceAnswerHolder.answerRationaleView);
            setAnswerRationaleState(multipleChoiceAnswerHolder.answerRationaleView, isExpanded);
            setAnswerStatVisibility(multipleChoiceAnswerHolder.answerStat,isExpanded, hasAssetDescription);

            float degrees = (isExpanded) ? 180.0f : 0.0f;
            multipleChoiceAnswerHolder.answerRationaleExpand.setRotation(degrees);
            multipleChoiceAnswerHolder.answerRationaleExpand.setContentDescription(context.getString((isExpanded) ? R.string.answer_rationale_expanded : R.string.answer_rationale_collapsed));
            multipleChoiceAnswerHolder.answerRationaleExpand.setVisibility((hasAssetDescription) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the approximate time to read for a topic asset.
     *
     * @param context the current context
     * @param item    the topic with the time to read to render
     */
    @Nullable
    private static String getTopicTimeToRead(@NonNull Context context,
                                             @NonNull TopicAsset item) {
        // Null content returns null, which leaves the topic label empty.
        String timeToRead = null;
        if (item.getContent() != null) {
            String itemContent = Html.fromHtml(item.getContent(), Html.FROM_HTML_MODE_LEGACY).toString();
            StringTokenizer tokens = new StringTokenizer(itemContent);
            int wordCount = tokens.countTokens();
            // Words are whitespace-separated tokens of the HTML-stripped text at 200 words per
            // minute, rounded up. For example, 450 words gives 2.25, shown as 3. One word gives 1,
            // and empty content gives 0.
            int minutes = (int) Math.ceil((float) wordCount / 200);
            timeToRead = context.getString(R.string.approx_x_min_read, minutes);
        }

        return timeToRead;
    }

    /**
     * Returns an approximate time string built from the hours and minutes in the given minutes.
     * @param minutes total number of minutes
     * @return the approximate time string
     */
    private static String minutesToApproximateTimeString(@NonNull Context context, int minutes) {
        String approxTimeString = context.getString(R.string.approx);

        // show hrs if necessary
        int numHrs = minutes / 60;
        int numMins = minutes % 60;
        if (numHrs > 0) {
            approxTimeString += numHrs;
            approxTimeString += context.getString((numHrs > 1) ? R.string.approx_hrs : R.string.approx_hr);
        }

        // show mins if necessary
        if (numMins > 0) {
            if (numHrs > 0) {
                approxTimeString += " ";
            }
            approxTimeString += numMins;
            approxTimeString += context.getString((numMins > 1) ? R.string.approx_mins : R.string.approx_min);
        }

        // show none if necessary
        if (numHrs == 0 && numMins == 0) {
            approxTimeString += context.getString(R.string.approx_none);
        }

        return approxTimeString;
    }

    /**
     * Launches a selected asset with a tag.
     *
     * @param context     the current context
     * @param taggable    the taggable with the asset to display
     * @param assetTag    the parent tag with the tagged asset
     * @param favoriteTag the child tag
     */
    public static void startTaggableAsset(@NonNull Context context,
                                          @NonNull Taggable taggable,
                                          @NonNull TagAsset assetTag,
                                          @NonNull TagAsset favoriteTag,
                                          ArrayList<Taggable> taggables,
                                          @NonNull String parentContextTitle) {
        Debug.v();
        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_parent_tag), assetTag.getName());
        properties.put(context.getString(R.string.property_child_tag), favoriteTag.getName());
        properties.put(context.getString(R.string.property_asset_location), parentContextTitle);

        switch (taggable.getType()) {
            case "Attachment":
                final AttachmentAsset attachmentAsset = (AttachmentAsset) taggable;

                // Log Viewed Library Asset Properties - Playlist: Audio/Video
                properties.put(context.getString(R.string.property_asset_id), String.valueOf(attachmentAsset.getId()));
                properties.put(context.getString(R.string.property_asset_title), attachmentAsset.getName());
                properties.put(context.getString(R.string.property_asset_type), MediaHelper.getMediaTypeText(context, attachmentAsset.getContentContentType()));

                // Launch asset with the attachments among the taggables
                ArrayList<AttachmentAsset> attachmentAssets = new ArrayList<>();
                // Only attachment items in the list are passed to the player, in list order.
                // taggables must not be null for attachments.
                for (Taggable filterTaggable : taggables) {
                    if (filterTaggable instanceof AttachmentAsset) {
                        attachmentAssets.add((AttachmentAsset) filterTaggable);
                    }
                }

                MediaHelper.startMediaAttachments(context, attachmentAsset, attachmentAssets);
                break;
            case "Deck":
                final DeckAsset deckAsset = (DeckAsset) taggable;

                // Log Viewed Library Asset Properties - Deck
                properties.put(context.getString(R.string.property_asset_id), String.valueOf(deckAsset.getId()));
                properties.put(context.getString(R.string.property_asset_title), deckAsset.getTitle());
                properties.put(context.getString(R.string.property_asset_type), deckAsset.getType());

                // Launch asset with only one deck
                ArrayList<AssetDescription> assetDescriptions = new ArrayList<AssetDescription>() {{
                    add(deckAsset);
                }};

                FragmentFactory.startAssetDescriptionActivity(context, assetDescriptions, 0);
                break;
            case "Topic":
                final TopicAsset topicAsset = (TopicAsset) taggable;

                // Log Viewed Library Asset Properties - Topic
                properties.put(context.getString(R.string.property_asset_id), String.valueOf(topicAsset.getId()));
                properties.put(context.getString(R.string.property_asset_title), topicAsset.getTitle());
                properties.put(context.getString(R.string.property_asset_type), topicAsset.getType());

                // Launch topic
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("topic");
                navigationItemAsset.setResourceId(topicAsset.getId());

                // Topics require context to be an Activity, or the cast throws.
                FragmentFactory.setFragment((Activity) context, navigationItemAsset);
                break;
        }

        // The event is tracked after the launch and for every type. An unlisted type launches
        // nothing and logs only the tag and location properties.
        Analytics.getInstance().trackEvent(R.string.event_viewed_library_asset, properties);
    }

    /**
     * Toggles a bookmark for an asset.
     *
     * @param context   the current context
     * @param v         the bookmark view to update with the toggle state
     * @param syncable  the syncable asset with the bookmark to toggle
     * @param baseAsset the base asset item associated with the parent tag
     */
    private static void toggleBookmark(@NonNull Context context,
                                       @NonNull View v,
                                       @NonNull Syncable syncable,
                                       @Nullable BaseAsset baseAsset) {
        Debug.v();

        // Only attachments and topics are toggled. Any other Syncable leaves the state null, so
        // the view and stored bookmark are untouched.
        Boolean bookmarkState = null;
        if (syncable instanceof AttachmentAsset) {
            AttachmentAsset attachmentAsset = (AttachmentAsset) syncable;
            bookmarkState = attachmentAsset.isBookmarked();
            attachmentAsset.setBookmarked(!bookmarkState);
        } else if (syncable instanceof TopicAsset) {
            TopicAsset topicAsset = (TopicAsset) syncable;
            bookmarkState = topicAsset.isBookmarked();
            topicAsset.setBookmarked(!bookmarkState);
        }

        Debug.v("bookmarked: %s", bookmarkState);
        if (bookmarkState != null) {
            // The view shows the new state, while updateBookmarkState is passed the value from
            // before the toggle.
            v.setSelected(!bookmarkState);
            AssetHelper.updateBookmarkState(context, syncable, null, baseAsset, null, bookmarkState);
        }
    }

    /**
     * Loads the state of a case study, quiz grouping or learning module card off the main thread,
     * then posts the result back to be drawn. The item view is tagged with the card state so that
     * a result arriving after the view has been rebound to another card is dropped.
     */
    private static class StatesLoader extends Thread {
        Context context;
        View itemView;
        View statusHolder;
        CardState cardState;
        TextView statusText;
        ImageView statusIcon;

        /**
         * Handler() binds to the looper of the thread that builds this loader, not the one that
         * runs it. That must be the main thread so renderState runs where views may be touched,
         * and building a loader on a thread without a looper throws.
         */
        Handler handler = new Handler();

        StatesLoader(@NonNull Context context,
                     @NonNull View itemView,
                     @NonNull View statusHolder,
                     @NonNull ImageView statusIcon,
                     @NonNull TextView statusText,
                     @NonNull CardState cardState) {
            this.context = context;
            this.itemView = itemView;
            this.statusHolder = statusHolder;
            this.statusIcon = statusIcon;
            this.statusText = statusText;
            this.cardState = cardState;

            // The tag is written before the thread starts. The identity check that run() posts
            // compares against it, so rebinding the view to another card (which retags it) makes this
            // loader's result stale.
            itemView.setTag(cardState);
        }

        @Override
        public void run() {
            Debug.v();
            if (cardState instanceof GroupingAsset) {
                GroupingAsset groupingAsset = (GroupingAsset) cardState;
                // A grouping with a null type loads nothing, so its state stays as it was. Any
                // type other than "Quiz", known or not, goes to the case study loader.
                if (groupingAsset.getGroupingType() != null) {
                    switch (groupingAsset.getGroupingType()) {
                        case "Case Study":
                        default:
                            InteractiveCaseStudyHelper.loadCaseStudyInfo(context, groupingAsset);
                            break;
                        case "Quiz":
                            AssetHelper.loadQuizGroupingFlashcardsWithGroupingState(
                                    context, (QuizGroupingAsset) cardState);
                            break;
                    }
                }
            } else if (cardState instanceof LearningModuleAsset) {
                // Check for learning module progress
                LearningModuleAsset learningModuleAsset = (LearningModuleAsset) cardState;
                LearningModuleAsset learningModule = AssetHelper.loadLearningModuleAssetForCards(context.getContentResolver(), learningModuleAsset.getId());
                Debug.v("learningModule: %s", learningModule);
                // A null result or zero viewed items maps to 1 (new). Viewed equal to total maps
                // to 4 (completed), and anything else to 2 (in progress). For example, 5 of 5
                // gives 4, 3 of 5 gives 2, and 0 of 5 gives 1.
                if (learningModule != null && learningModule.getViewedItems() != 0) {
                    if (learningModule.getViewedItems() == learningModule.getTotalItems()) {
                        // completed
                        learningModuleAsset.setState(4);
                    } else {
                        // in-progress
                        learningModuleAsset.setState(2);
                    }
                } else {
                    // new
                    learningModuleAsset.setState(1);
                }
            }

            // Update view holder, unless it has been bound to another card by then
            handler.post(() -> {
                if (cardState == itemView.getTag()) {
                    renderState(statusHolder, statusIcon, statusText, cardState);
                }
            });
        }
    }
}
