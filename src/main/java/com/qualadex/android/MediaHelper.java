package com.qualadex.android;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Media attachments: which of them the app can show, and opening them.
 */
public final class MediaHelper {

    private MediaHelper() {
    }

    /**
     * A selection on attachments.content_content_type keeping the types the app plays or shows:
     * audio, video, images and PDF documents.
     */
    public static String getCategoriesSupportedAttachmentsQuerySelection() {
        return "(attachments.content_content_type LIKE 'audio/%' OR attachments.content_content_type LIKE 'video/%'"
                + " OR attachments.content_content_type LIKE 'image/%' OR attachments.content_content_type='application/pdf')";
    }

    public static boolean isMediaTypeAudio(@Nullable String contentType) {
        return contentType != null && contentType.startsWith("audio/");
    }

    public static boolean isMediaTypeVideo(@Nullable String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }

    public static boolean isMediaTypeImage(@Nullable String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isAttachmentMediaTypeAudioVideo(@Nullable String contentType) {
        return isMediaTypeAudio(contentType) || isMediaTypeVideo(contentType);
    }

    /**
     * The kind of media a content type is, as analytics name it: audio, video, image, or
     * document for anything else.
     */
    @NonNull
    public static String getMediaTypeText(@NonNull Context context, @Nullable String contentType) {
        if (isMediaTypeAudio(contentType)) {
            return context.getString(R.string.media_type_audio);
        } else if (isMediaTypeVideo(contentType)) {
            return context.getString(R.string.media_type_video);
        } else if (isMediaTypeImage(contentType)) {
            return context.getString(R.string.media_type_image);
        }
        return context.getString(R.string.media_type_document);
    }

    /**
     * Opens the player on an audio or video attachment, with the playlist it belongs to when
     * given: the attachment travels in the item's extras ("key_extra_bundle_asset").
     */
    public static void startMediaAttachments(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset,
                                             @Nullable ArrayList<AttachmentAsset> attachmentAssets) {
        Debug.v("attachment: %s", attachmentAsset);
        if (!(context instanceof Activity)) {
            return;
        }
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination(isMediaTypeVideo(attachmentAsset.getContentContentType()) ? "video" : "audio");
        navigationItemAsset.setResourceId(attachmentAsset.getId());
        navigationItemAsset.setName(attachmentAsset.getDisplayTitle());
        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", attachmentAsset);
        FragmentFactory.setFragment((Activity) context, navigationItemAsset, attachmentAssets);
    }
}
