package com.qualadex.android.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a 0 number or an empty string as JSON null, and any other value as it is.
 */
public class EmptyOrZeroValueAsJsonNullSerializer implements JsonSerializer<Object> {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null || "".equals(src) || (src instanceof Number && ((Number) src).doubleValue() == 0)) {
            return JsonNull.INSTANCE;
        }
        return context.serialize(src);
    }
}
