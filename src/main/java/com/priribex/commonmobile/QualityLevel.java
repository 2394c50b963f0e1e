/*
 * Recording quality presets, each with a label string id and a fixed Bitrate and SoundQuality.
 */
package com.priribex.commonmobile;

import android.content.Context;

public enum QualityLevel {
    GOOD(StringIds.qualityGood, Bitrate._96, SoundQuality.GOOD),
    BETTER(StringIds.qualityBetter, Bitrate._128, SoundQuality.BETTER),
    BEST(StringIds.qualityBest, Bitrate._192, SoundQuality.BEST),
    /**
     * CUSTOM carries no bitrate or option, so callers read those from saved preferences instead.
     */
    CUSTOM(StringIds.qualityCustom, null, null);

    int labelRes;
    Bitrate bitrate;
    SoundQuality option;

    QualityLevel(int labelRes, Bitrate rate, SoundQuality option) {
        this.labelRes = labelRes;
        this.bitrate = rate;
        this.option = option;
    }

    /**
     * Labels come out in declaration order, so index i matches values()[i].
     */
    static String[] getLabels(Context context) {
        final QualityLevel[] all = values();
        String[] retVal = new String[all.length];

        for ( int i = 0; i < all.length; i++ ) {
            retVal[i] = context.getString(all[i].labelRes);
        }

        return retVal;
    }
}
