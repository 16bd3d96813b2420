/*
 * Reads and writes strings and Gson-serialized objects in the app's private soha_care preferences,
 * storing objects as JSON strings.
 */
package com.tormerex.sohacare2020.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PrefUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("soha_care", Context.MODE_PRIVATE);
    }

    /**
     * An absent key reads as an empty string, never null.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static <T> T getObject(Context context, String key, Class<T> type) {
        // Unlike getString, an absent key gives null here; a stored value that isn't JSON for the
        // type makes Gson throw.
        String json = prefs(context).getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void setObject(Context context, String key, Object value) {
        setString(context, key, new Gson().toJson(value));
    }
}
