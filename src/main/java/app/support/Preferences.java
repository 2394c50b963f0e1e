/*
 * Describes one setting by key and default, and reads or writes it through static methods sharing
 * one private SharedPreferences file. In both directions the default's runtime type picks the
 * typed getter or putter, so reads and writes of a setting agree on its type. getValue, put and
 * putValue simply forward to get and set.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A stored setting: its key and its default. Values are kept in the app's shared preferences with
 * the type of the default, so get returns a Boolean, Long, Integer, Float or String.
 */
public class Preferences {
    private final String key;
    private final Object defaultValue;

    public Preferences(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    private static SharedPreferences store(Context context) {
        // The same name and MODE_PRIVATE on every call, so all settings share one store.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, Preferences preference) {
        SharedPreferences store = store(context);
        Object def = preference.defaultValue;
        // Tested in the order Boolean, Long, Integer, Float; any other default, null included, is
        // read as a String.
        if (def instanceof Boolean) return store.getBoolean(preference.key, (Boolean) def);
        if (def instanceof Long) return store.getLong(preference.key, (Long) def);
        if (def instanceof Integer) return store.getInt(preference.key, (Integer) def);
        if (def instanceof Float) return store.getFloat(preference.key, (Float) def);
        return store.getString(preference.key, (String) def);
    }

    public static void set(Context context, Preferences preference, Object value) {
        SharedPreferences.Editor editor = store(context).edit();
        Object def = preference.defaultValue;
        if (def instanceof Boolean) editor.putBoolean(preference.key, (Boolean) value);
        else if (def instanceof Long) editor.putLong(preference.key, ((Number) value).longValue());
        else if (def instanceof Integer) editor.putInt(preference.key, ((Number) value).intValue());
        else if (def instanceof Float) editor.putFloat(preference.key, ((Number) value).floatValue());
        else editor.putString(preference.key, (String) value);
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        editor.apply();
    }

    public static Object getValue(Context context, Preferences preference) {
        return get(context, preference);
    }

    public static void put(Context context, Preferences preference, Object value) {
        set(context, preference, value);
    }

    public static void putValue(Context context, Preferences preference, Object value) {
        set(context, preference, value);
    }
}
