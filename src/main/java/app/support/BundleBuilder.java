/*
 * Builds one Bundle through chained putValue calls; getBundle returns that live instance.
 */
package app.support;

import android.os.Bundle;

/**
 * Fills a Bundle in a chain, keeping each value's type.
 */
public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public BundleBuilder putValue(String key, Object value) {
        // Types are tested in this order; any other value must be a String or null, or the cast
        // throws ClassCastException.
        if (value instanceof Integer) bundle.putInt(key, (Integer) value);
        else if (value instanceof Long) bundle.putLong(key, (Long) value);
        else if (value instanceof Float) bundle.putFloat(key, (Float) value);
        else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
        else if (value instanceof String[]) bundle.putStringArray(key, (String[]) value);
        else bundle.putString(key, (String) value);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
