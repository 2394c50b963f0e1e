/*
 * Names drawable ids for artwork, favourite, record and repeat states; three of them reuse
 * drawables that DrawableIds also names.
 */
package com.priribex.commonmobile;

/**
 * Drawable ids, as R.drawable.
 */
public abstract class IconIds {
    public static final int defaultArtwork = R.drawable.artwork;
    public static final int iconFavouriteOff = R.drawable.favourite_off;
    public static final int iconFavouriteOn = R.drawable.favourite_on;
    public static final int iconRecordOff = R.drawable.record_off;
    public static final int iconRecordOn = R.drawable.record_on;
    /**
     * The three repeat ids cover repeat all, off and one.
     */
    public static final int repeatAll = R.drawable.repeat_all;
    public static final int repeatOff = R.drawable.repeat_off;
    public static final int repeatOne = R.drawable.repeat_one;
}
