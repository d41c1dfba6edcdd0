package com.qualadex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Small helpers shared by the app.
 */
public final class Utils {

    private static final String KEY_DASHBOARD_NAME = "key_dashboard_name";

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
}
