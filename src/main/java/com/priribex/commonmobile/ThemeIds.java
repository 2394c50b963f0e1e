package com.priribex.commonmobile;

/**
 * Theme ids: appTheme is R.style.AppTheme, pinned to its number.
 */
public abstract class ThemeIds {
    public static final int appTheme = ResourceIds.appTheme;
}
