package com.qualadex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.App;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the app.
 */
public final class Utils {

    private static final String KEY_DASHBOARD_NAME = "key_dashboard_name";
    /** A blank or a highlightable answer in a question: "{{n}}". */
    private static final Pattern BLANK_PATTERN = Pattern.compile("\\{\\{(\\d+)\\}\\}");

    private Utils() {
    }

    /**
     * Copies the dashboard name extra of one navigation item to another, so a screen opened from a
     * dashboard knows which dashboard it came from. Nothing is copied when either is null or the
     * source has no name.
     */
    public static void copyDashboardNameBundleExtra(@Nullable NavigationItemAsset from, @Nullable NavigationItemAsset to) {
        if (from != null && to != null && from.getExtraBundle().containsKey(KEY_DASHBOARD_NAME)) {
            to.getExtraBundle().putString(KEY_DASHBOARD_NAME, from.getExtraBundle().getString(KEY_DASHBOARD_NAME));
        }
    }

    /**
     * A count with a suffix for thousands and millions: 950, 1.2K, 3.4M (one decimal, dropped
     * when it is 0).
     */
    @NonNull
    public static String formatLongWithSuffix(long value) {
        if (Math.abs(value) < 1000) {
            return String.valueOf(value);
        }
        boolean millions = Math.abs(value) >= 1_000_000;
        double scaled = value / (millions ? 1_000_000d : 1000d);
        String number = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(Math.floor(scaled * 10) / 10);
        return number + (millions ? "M" : "K");
    }

    /**
     * An attachment's duration (milliseconds) as "m:ss", or "h:mm:ss" from an hour on.
     */
    @NonNull
    public static String getAttachmentDurationString(long durationMillis) {
        long seconds = durationMillis / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * How long ago a time (milliseconds) was, e.g. "5 minutes ago".
     */
    @NonNull
    public static String getTimeRelativeToNow(@NonNull Context context, long timeMillis) {
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * True when more than one answer of the flashcard is correct (select all that apply).
     */
    public static boolean hasMultipleCorrectAnswers(@NonNull FlashcardAsset flashcardAsset) {
        int correct = 0;
        for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
            correct += answerAsset.getCorrect() ? 1 : 0;
        }
        return correct > 1;
    }

    /**
     * Whether the user answered the flashcard correctly: the graded result of its state when
     * there is one, else whether exactly the correct answers are selected.
     */
    public static boolean isAnsweredCorrectly(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        if (flashcardAsset.getFlashcardState() != null && flashcardAsset.getFlashcardState().getCorrect() != null) {
            return flashcardAsset.getFlashcardState().getCorrect();
        }
        if (flashcardAsset.getAnswers().isEmpty()) {
            return false;
        }
        for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
            if (answerAsset.isSelected() != answerAsset.getCorrect()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The id of the drawable of that name, 0 when there is none.
     */
    public static int getResourceDrawableFromString(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The navigation item a deep link leads to. The link names the destination as its host and
     * the destination's resource id as its first path segment, any scheme:
     * "qualadex://flashcards/301", "qualadex://catalog". Null when the link names no destination
     * or its resource id is not a number.
     */
    @Nullable
    public static NavigationItemAsset getNavigationItemAssetFromUri(@NonNull Context context, @NonNull Uri uri) {
        String destination = uri.getHost();
        if (TextUtils.isEmpty(destination)) {
            return null;
        }
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination(destination);
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty()) {
            try {
                navigationItemAsset.setResourceId(Integer.parseInt(segments.get(0)));
            } catch (NumberFormatException e) {
                Debug.w("Deep link with a bad resource id: " + uri);
                return null;
            }
        }
        return navigationItemAsset;
    }

    /**
     * True when the navigation item opens the preferred dashboard, directly or as one of the
     * inner dashboards of a dashboard group.
     */
    public static boolean isPreferredDashboard(@NonNull NavigationItemAsset navigationItemAsset, int preferredDashboardId) {
        if (preferredDashboardId <= 0) {
            return false;
        }
        if ("dashboard".equals(navigationItemAsset.getNavigationDestination())) {
            return navigationItemAsset.getResourceId() == preferredDashboardId;
        }
        ArrayList<NavigationItemAsset> inner = navigationItemAsset.getExtraBundle().getParcelableArrayList("bundle_extra_inner_dashboards");
        if (inner != null) {
            for (NavigationItemAsset innerItem : inner) {
                if (isPreferredDashboard(innerItem, preferredDashboardId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The app's folder for downloaded images, made when missing; null when there is no storage.
     */
    @Nullable
    public static File getExternalStorageImageDirectory(@NonNull Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return null;
        }
        File directory = new File(base, "images");
        return directory.isDirectory() || directory.mkdirs() ? directory : null;
    }

    /**
     * Hides the soft keyboard that the view's window shows.
     */
    public static void hideKeyboard(@NonNull Context context, @Nullable View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the soft keyboard for the view, which has the focus.
     */
    public static void showKeyboard(@NonNull Context context, @NonNull View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opens the URL in a Custom Tab of the user's browser; the source says which screen opened it.
     */
    public static void openUrlInCustomTabs(@NonNull Context context, @NonNull String url, @Nullable String source) {
        Debug.v("url: %s, source: %s", url, source);
        try {
            new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            Debug.w(e);
        }
    }

    /**
     * The navigation item ids hidden from the active user when the user is on the tiered
     * subscription (classification id equal to the product var tiered_subscription_classification_id):
     * the product var tiered_hidden_navigation_item_ids, a comma-separated list. Empty otherwise.
     */
    @NonNull
    public static List<Integer> getHiddenNavItemIdsTieredUsers(@NonNull Context context) {
        List<Integer> hiddenIds = new ArrayList<>();
        int tieredClassificationId = AssetHelper.loadProductVar(context, context.getString(R.string.tiered_subscription_classification_id), 0);
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        if (tieredClassificationId > 0 && user != null && user.getClassificationId() == tieredClassificationId) {
            String ids = AssetHelper.loadProductVar(context, context.getString(R.string.tiered_hidden_navigation_item_ids), "");
            for (String id : TextUtils.split(ids, ",")) {
                try {
                    hiddenIds.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    Debug.w("Bad navigation item id: " + id);
                }
            }
        }
        return hiddenIds;
    }

    /**
     * True when both maps hold the same keys with the same values (both null counts as equal).
     */
    public static boolean hashMapEquals(@Nullable HashMap<String, Integer> first, @Nullable HashMap<String, Integer> second) {
        return Objects.equals(first, second);
    }

    /**
     * Concatenates the arrays in order.
     */
    @NonNull
    public static String[] mergeStringArrays(@NonNull String[][] arrays) {
        ArrayList<String> merged = new ArrayList<>();
        for (String[] array : arrays) {
            if (array != null) {
                Collections.addAll(merged, array);
            }
        }
        return merged.toArray(new String[0]);
    }

    /**
     * Marks as selected the answers whose ids the flashcard's state holds as its raw answer data
     * (a JSON array of answer ids). Without a state or such data nothing changes.
     */
    public static void restoreAnswerSelectionFromState(@NonNull FlashcardAsset flashcardAsset) {
        if (flashcardAsset.getFlashcardState() == null || TextUtils.isEmpty(flashcardAsset.getFlashcardState().getRawAnswerData())) {
            return;
        }
        int[] selectedIds;
        try {
            selectedIds = new Gson().fromJson(flashcardAsset.getFlashcardState().getRawAnswerData(), int[].class);
        } catch (Exception e) {
            Debug.w(e);
            return;
        }
        for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
            boolean selected = false;
            for (int id : selectedIds) {
                selected |= id == answerAsset.getId();
            }
            answerAsset.setSelected(selected);
        }
    }

    /**
     * Writes the bitmap as a PNG file; false when it could not be written.
     */
    public static boolean saveImage(@NonNull Bitmap bitmap, @NonNull String path) {
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            Debug.w(e);
            return false;
        }
    }

    /**
     * The SHA-1 digest of the text's UTF-8 bytes as 40 lowercase hex digits.
     */
    @NonNull
    public static String SHA1(@NonNull String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The calendar's date as ISO 8601 in its own time zone: "2024-05-01", with the time
     * "2024-05-01T14:03:09+02:00", and with milliseconds too "2024-05-01T14:03:09.250+02:00".
     */
    @NonNull
    public static String formatCalendarAsISO8601(@NonNull Calendar calendar, boolean includeTime, boolean includeMillis) {
        String pattern = includeTime ? (includeMillis ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX") : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Whether the active network goes over Wi-Fi.
     */
    public static boolean isWifiConnected(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    // ------------------------------------------------------------------------------------------------------
    // Flashcards
    // ------------------------------------------------------------------------------------------------------

    /**
     * The analytics properties naming a flashcard: its id, type and category.
     */
    @NonNull
    public static HashMap<String, String> getFlashcardEventProperties(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_asset_id), String.valueOf(flashcardAsset.getId()));
        properties.put(context.getString(R.string.property_asset_type), context.getString(R.string.value_question));
        properties.put(context.getString(R.string.property_category_id), String.valueOf(flashcardAsset.getCategoryId()));
        return properties;
    }

    /**
     * The category's place as HTML: its parent's name, then its own ("Pharmacology &gt; Cardiac
     * medications"); empty without a category.
     */
    @NonNull
    public static String generateCategoryPathString(@NonNull Context context, @Nullable CategoryAsset categoryAsset) {
        if (categoryAsset == null) {
            return "";
        }
        String path = TextUtils.htmlEncode(categoryAsset.getName() != null ? categoryAsset.getName() : "");
        if (categoryAsset.getParentCategoryId() > 0) {
            CategoryAsset parent = AssetHelper.loadCategory(context.getContentResolver(), categoryAsset.getParentCategoryId(), false, false);
            if (parent != null && parent.getName() != null) {
                path = TextUtils.htmlEncode(parent.getName()) + " &gt; " + path;
            }
        }
        return "<p>" + path + "</p>";
    }

    /**
     * The question of a cloze / dropdown flashcard as HTML: each blank "{{n}}" becomes its choice,
     * the answers whose correct_order is n. While answering, a blank is a link "cloze:n" showing the
     * selected choice (or a gap); in results it shows the selected choice, and the correct one after
     * it when they differ.
     */
    @NonNull
    public static String createClozeDropdownAnswers(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean selectable) {
        StringBuffer html = new StringBuffer();
        Matcher matcher = BLANK_PATTERN.matcher(flashcardAsset.getQuestion() != null ? flashcardAsset.getQuestion() : "");
        while (matcher.find()) {
            int blank = Integer.parseInt(matcher.group(1));
            AnswerAsset selected = null;
            AnswerAsset correct = null;
            for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
                if (answerAsset.getCorrectOrder() == blank) {
                    selected = answerAsset.isSelected() ? answerAsset : selected;
                    correct = answerAsset.getCorrect() ? answerAsset : correct;
                }
            }
            String replacement;
            if (selectable) {
                replacement = "<a href=\"cloze:" + blank + "\">[ " + (selected != null ? selected.getRawContent() : context.getString(R.string.cloze_select)) + " ]</a>";
            } else {
                replacement = "<b>" + (selected != null ? selected.getRawContent() : "___") + "</b>";
                if (correct != null && correct != selected) {
                    replacement += " (" + correct.getRawContent() + ")";
                }
            }
            matcher.appendReplacement(html, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(html);
        return html.toString();
    }

    /**
     * The question of a highlight flashcard as HTML: each "{{n}}" becomes the n-th answer's text
     * (from 1). While answering, it is a link "highlight:answerId", bold when selected; in results
     * it is wrapped in a span whose class says how it was answered.
     */
    @NonNull
    public static String createHighlightQuestion(@NonNull FlashcardAsset flashcardAsset, boolean selectable) {
        StringBuffer html = new StringBuffer();
        Matcher matcher = BLANK_PATTERN.matcher(flashcardAsset.getQuestion() != null ? flashcardAsset.getQuestion() : "");
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1)) - 1;
            String replacement = "";
            if (index >= 0 && index < flashcardAsset.getAnswers().size()) {
                AnswerAsset answerAsset = flashcardAsset.getAnswers().get(index);
                String text = answerAsset.getRawContent();
                if (selectable) {
                    text = answerAsset.isSelected() ? "<b>" + text + "</b>" : text;
                    replacement = "<a href=\"highlight:" + answerAsset.getId() + "\">" + text + "</a>";
                } else {
                    String cssClass = answerAsset.isSelected()
                            ? (answerAsset.getCorrect() ? "highlight-selected-correct" : "highlight-selected-incorrect")
                            : (answerAsset.getCorrect() ? "highlight-non-selected-correct" : "");
                    replacement = cssClass.isEmpty() ? text : "<span class=\"" + cssClass + "\">" + (answerAsset.isSelected() ? "<b>" + text + "</b>" : "<u>" + text + "</u>") + "</span>";
                }
            }
            matcher.appendReplacement(html, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(html);
        return html.toString();
    }

    /**
     * Bowtie answers by column, keyed "1" to "3": an answer's correct_order names its column.
     */
    @NonNull
    public static HashMap<String, ArrayList<AnswerAsset>> getAnswerMapForBowtie(@NonNull ArrayList<AnswerAsset> answerAssets) {
        HashMap<String, ArrayList<AnswerAsset>> answerMap = new HashMap<>();
        for (int column = 1; column <= 3; column++) {
            answerMap.put(String.valueOf(column), new ArrayList<>());
        }
        for (AnswerAsset answerAsset : answerAssets) {
            ArrayList<AnswerAsset> column = answerMap.get(String.valueOf(answerAsset.getCorrectOrder()));
            if (column != null) {
                column.add(answerAsset);
            }
        }
        return answerMap;
    }

    /**
     * The answers a bowtie column takes: two actions, one condition, two parameters.
     */
    public static int getNumRequiredAnswersForBowtieColumn(int column) {
        return column == 2 ? 1 : 2;
    }

    @StringRes
    public static int getBowtieTabStringRes(int column) {
        return column == 1 ? R.string.bowtie_tab_actions : column == 2 ? R.string.bowtie_tab_condition : R.string.bowtie_tab_parameters;
    }

    @StringRes
    public static int getBowtieColumnHeaderStringRes(int column) {
        return column == 1 ? R.string.bowtie_header_actions : column == 2 ? R.string.bowtie_header_condition : R.string.bowtie_header_parameters;
    }

    @StringRes
    public static int getBowtieColumnPlaceHolderStringRes(int column) {
        return column == 1 ? R.string.bowtie_placeholder_action : column == 2 ? R.string.bowtie_placeholder_condition : R.string.bowtie_placeholder_parameter;
    }

    // ------------------------------------------------------------------------------------------------------
    // Text and images
    // ------------------------------------------------------------------------------------------------------

    /**
     * The text without the white space (new lines from HTML paragraphs included) at its ends.
     */
    @NonNull
    public static CharSequence trim(@NonNull Spanned spanned) {
        int start = 0;
        int end = spanned.length();
        while (start < end && Character.isWhitespace(spanned.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(spanned.charAt(end - 1))) {
            end--;
        }
        return spanned.subSequence(start, end);
    }

    /**
     * A typeface of the family (the default when null) in the style, at the weight (100-900) where
     * the platform supports weights.
     */
    @NonNull
    public static Typeface createTypeface(@Nullable Typeface family, int weight, int style) {
        Typeface typeface = Typeface.create(family, style);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            typeface = Typeface.create(typeface, weight, (style & Typeface.ITALIC) != 0);
        }
        return typeface;
    }

    /**
     * The downloaded copy of an image when there is one (a file path), else its URL; null without
     * a URL.
     */
    @Nullable
    public static String getImagePathWithUrlAsDefault(@NonNull Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File directory = getExternalStorageImageDirectory(context);
        if (directory != null) {
            File file = new File(directory, SHA1(url));
            if (file.isFile()) {
                return Uri.fromFile(file).toString();
            }
        }
        return url;
    }

    /**
     * The preview image of an attachment: variant 1 is the small preview, any other the large
     * content image.
     */
    @Nullable
    public static String getImagePreviewUrl(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, int variant) {
        return getImagePathWithUrlAsDefault(context, variant == 1 ? attachmentAsset.getDisplayAttachmentUrl() : attachmentAsset.getLargeContentUrl());
    }

    // ------------------------------------------------------------------------------------------------------
    // Attachments
    // ------------------------------------------------------------------------------------------------------

    /**
     * How far the user has played an audio or video attachment, in percent (0 to 100); null when
     * it was never played or its duration is unknown.
     */
    @Nullable
    public static Integer getAttachmentStateProgress(@NonNull AttachmentAsset attachmentAsset) {
        Long position = attachmentAsset.getAttachmentState().getCurrentTimestampAsMillis();
        if (position == null || attachmentAsset.getDuration() <= 0) {
            return null;
        }
        return (int) Math.min(100, position * 100 / attachmentAsset.getDuration());
    }

    /**
     * The time left of an attachment being played (started, not finished), else its whole
     * duration, as getAttachmentDurationString writes it.
     */
    @NonNull
    public static String getAttachmentDurationProgressString(@NonNull AttachmentAsset attachmentAsset) {
        Integer progress = getAttachmentStateProgress(attachmentAsset);
        long duration = attachmentAsset.getDuration();
        if (progress != null && progress < 100) {
            duration -= attachmentAsset.getAttachmentState().getCurrentTimestampAsMillis();
        }
        return getAttachmentDurationString(duration);
    }

    /**
     * Opens an attachment: audio and video in the app's player (unless external is set), anything
     * else (images, documents) in the viewer the device has for its URL.
     */
    public static void openAttachment(@NonNull Context context, @NonNull AttachmentAsset attachmentAsset, boolean external) {
        Debug.v("attachment: %s, external: %b", attachmentAsset, external);
        if (!external && MediaHelper.isAttachmentMediaTypeAudioVideo(attachmentAsset.getContentContentType())) {
            MediaHelper.startMediaAttachments(context, attachmentAsset, null);
            return;
        }
        String url = !TextUtils.isEmpty(attachmentAsset.getUrl()) ? attachmentAsset.getUrl() : attachmentAsset.getLargeContentUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), attachmentAsset.getContentContentType());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Debug.w(e);
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Support and rating
    // ------------------------------------------------------------------------------------------------------

    /**
     * The app's version and the device, for support emails.
     */
    @NonNull
    public static String getAppAndDeviceInfo(@NonNull Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Debug.w(e);
        }
        return String.format(Locale.US, "<br><br>---<br>App: %s %s<br>Device: %s %s<br>Android: %s (API %d)",
                context.getPackageName(), version, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Opens the app's page in the store to rate it; fromPrompt tells the prompt asked first.
     */
    public static void requestAppRating(@NonNull Activity activity, boolean fromPrompt) {
        Debug.v("fromPrompt: %b", fromPrompt);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.share_store_url, activity.getPackageName()))));
        }
    }

    /**
     * An email to support (the product var support_email, else the app's support address), with
     * an HTML body.
     */
    public static class SupportEmailIntentBuilder {

        private final Activity mActivity;
        private String mSubject;
        private String mBody;

        public SupportEmailIntentBuilder(@NonNull Activity activity) {
            mActivity = activity;
            mSubject = activity.getString(R.string.support_email_subject, App.getInstance(activity).getProductName());
        }

        public SupportEmailIntentBuilder setSubject(String subject) {
            mSubject = subject;
            return this;
        }

        public SupportEmailIntentBuilder setBody(String body) {
            mBody = body;
            return this;
        }

        public void startIntent() {
            String address = AssetHelper.loadProductVar(mActivity, mActivity.getString(R.string.support_email), null);
            if (TextUtils.isEmpty(address)) {
                address = mActivity.getString(R.string.support_email_address);
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            if (mBody != null) {
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mBody, Html.FROM_HTML_MODE_LEGACY));
            }
            try {
                mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.email)));
            } catch (ActivityNotFoundException e) {
                Debug.w(e);
            }
        }
    }
}
