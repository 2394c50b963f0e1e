/*
 * Names four more drawable ids; defaultLogo shares the station drawable with
 * DrawableIds.placeholderImage, and favourite the favourite_on one.
 */
package com.priribex.commonmobile;

/**
 * Drawable ids, as R.drawable.
 */
public abstract class Drawables {
    public static final int defaultLogo = R.drawable.station;
    public static final int favourite = R.drawable.favourite_on;
    public static final int shuffleOff = R.drawable.shuffle_off;
    public static final int shuffleOn = R.drawable.shuffle_on;
}
