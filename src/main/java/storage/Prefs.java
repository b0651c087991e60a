/*
 * Static helpers over one private SharedPreferences file. getString returns null for an absent
 * key, and putString stores through apply(), which updates memory at once and writes to disk
 * asynchronously.
 */
package storage;

import android.content.Context;

/**
 * 本地键值缓存（SharedPreferences），用于保存Token等。
 */
public abstract class Prefs {
    private static final String NAME = "smart_speech_sdk";

    /** 不存在时返回null */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
