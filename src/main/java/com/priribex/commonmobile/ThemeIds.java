package com.priribex.commonmobile;

/**
 * Theme ids: resIdFirst is the app theme (R.style.AppTheme, pinned to this number).
 */
public abstract class ThemeIds {
    public static final int resIdFirst = ResourceIds.resIdFirst;
}
