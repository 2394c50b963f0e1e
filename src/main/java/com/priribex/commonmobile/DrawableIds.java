/*
 * Names drawable resource ids for callers, and several names point at the same resource. A nested
 * class holds the two value-button backgrounds.
 */
package com.priribex.commonmobile;

/**
 * Drawable ids, as R.drawable.
 */
public abstract class DrawableIds {
    public static final int appIcon = R.drawable.app_icon;
    /**
     * Same resource as defaultCover, so either name gives the same drawable.
     */
    public static final int artworkPlaceholder = R.drawable.artwork;
    public static final int close = R.drawable.close;
    public static final int defaultCover = R.drawable.artwork;
    public static final int disabledBackground = R.drawable.disabled_background;
    public static final int enabledBackground = R.drawable.enabled_background;
    public static final int genre_header_background = R.drawable.genre_header_background;
    /**
     * The off and on pair shares its resources with IconIds.iconFavouriteOff and iconFavouriteOn.
     */
    public static final int ic_favourite_off = R.drawable.favourite_off;
    public static final int ic_favourite_on = R.drawable.favourite_on;
    public static final int ic_permission_denied = R.drawable.permission_denied;
    public static final int ic_permission_granted = R.drawable.permission_granted;
    /**
     * icon1 to icon9 map one to one to the drawables with the same numbers.
     */
    public static final int icon1 = R.drawable.icon1;
    public static final int icon2 = R.drawable.icon2;
    public static final int icon3 = R.drawable.icon3;
    public static final int icon4 = R.drawable.icon4;
    public static final int icon5 = R.drawable.icon5;
    public static final int icon6 = R.drawable.icon6;
    public static final int icon7 = R.drawable.icon7;
    public static final int icon8 = R.drawable.icon8;
    public static final int icon9 = R.drawable.icon9;
    public static final int indicator = R.drawable.indicator;
    public static final int logo = R.drawable.dial_logo;
    public static final int next = R.drawable.next;
    /**
     * pause and pauseIcon share one resource, as do play and playIcon.
     */
    public static final int pause = R.drawable.pause;
    public static final int pauseIcon = R.drawable.pause;
    /**
     * The station drawable, also named Drawables.defaultLogo.
     */
    public static final int placeholderImage = R.drawable.station;
    public static final int play = R.drawable.play;
    public static final int playIcon = R.drawable.play;
    public static final int previous = R.drawable.previous;

    /**
     * Backgrounds of KeyValueView's value button. colorSelectorBackground is a plain colour, read back as
     * a ColorDrawable.
     */
    public abstract static class ValueButton {
        public static final int colorSelectorBackground = R.drawable.color_selector_background;
        public static final int contextMenuBackground = R.drawable.context_menu_background;
    }
}
