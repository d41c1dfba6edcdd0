package com.qualadex.android;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qualadex.android.model.ResponseData;

/**
 * Turns backend JSON into models. Only fields marked @Expose are read or written; the rest of a
 * model is filled locally.
 */
public final class AssetFactory {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private AssetFactory() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Parses one object; null or empty input gives null.
     */
    @Nullable
    public static <T> T createAssetFromResponse(@NonNull Class<T> cls, @Nullable String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GSON.fromJson(json, cls);
    }

    /**
     * Parses a JSON array of objects into ResponseData.assets; null or empty input gives no assets.
     */
    @NonNull
    public static <T> ResponseData<T> createAssetsFromResponse(@NonNull Class<T> cls, @Nullable String json) {
        ResponseData<T> responseData = new ResponseData<>();
        if (!TextUtils.isEmpty(json)) {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                for (JsonElement item : array) {
                    responseData.assets.add(GSON.fromJson(item, cls));
                }
            }
        }
        return responseData;
    }
}
