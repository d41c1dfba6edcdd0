package com.qualadex.android;

/**
 * Media attachments: which of them the app can show.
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
}
