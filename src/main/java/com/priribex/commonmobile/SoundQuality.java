/*
 * Lists the sound quality choices offered to the user, each with a label resource id and a numeric
 * level, and builds their display labels.
 */
package com.priribex.commonmobile;

import android.content.Context;

public enum SoundQuality
{
    GOOD(StringIds.good, 5),
    BETTER(StringIds.better, 3),
    BEST(StringIds.best, 2);

    int labelResId;
    int level;

    SoundQuality(int labelResId, int level) {
        this.labelResId = labelResId;
        this.level = level;
    }

    /**
     * Labels come back in declaration order, so index i matches values()[i] and can be mapped back
     * to a constant.
     */
    static String[] getLabels(Context context)
    {
        final SoundQuality[] qualities = SoundQuality.values();

        final String[] items = new String[qualities.length];

        for(int i = 0; i < qualities.length; i++) items[i] = context.getString(qualities[i].labelResId);

        return items;
    }
}
