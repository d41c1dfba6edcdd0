/*
 * Converts a set of integer ids to and from a JSON array for Gson; getType supplies the generic
 * type to register the adapter under. Writing turns each id into a number element and a null set
 * into []. Reading collects each element's int value, so duplicates collapse: [3,3,7] reads as
 * {3,7}.
 */
package com.qualadex.android.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;

/**
 * A set of ids as a JSON array of numbers, e.g. [3,7]. Null or a non-array reads as an empty set.
 */
public class IntegerHashSetSerializer implements JsonSerializer<HashSet<Integer>>, JsonDeserializer<HashSet<Integer>> {

    /**
     * An anonymous TypeToken subclass keeps HashSet<Integer> available at runtime, which a plain
     * class literal cannot express because of erasure.
     */
    public static Type getType() {
        return new TypeToken<HashSet<Integer>>() {
        }.getType();
    }

    @Override
    public JsonElement serialize(HashSet<Integer> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        if (src != null) {
            // HashSet has no fixed order, so the array may list the ids in any order.
            for (Integer id : src) {
                array.add(new JsonPrimitive(id));
            }
        }
        return array;
    }

    @Override
    public HashSet<Integer> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        HashSet<Integer> set = new HashSet<>();
        if (json != null && json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                // getAsInt throws on an element that is not a number, and that exception leaves
                // this method, failing the whole read.
                set.add(element.getAsInt());
            }
        }
        return set;
    }
}
