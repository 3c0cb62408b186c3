package com.galnotra.sdk.base.network;

import com.google.gson.Gson;

import org.json.JSONObject;

public final class JsonConverter {
    private static final Gson GSON = new Gson();

    private JsonConverter() {
    }

    /** The object Gson makes of the JSON; null for null input or a parse error. */
    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        if (json == null || clazz == null) {
            return null;
        }
        try {
            return GSON.fromJson(json.toString(), clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
