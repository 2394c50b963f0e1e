/*
 * Holds two fixed integer identifiers as named constants.
 */
package com.priribex.commonmobile;

public abstract class ResourceIds {
    public static final int appTheme = 2131951625;
    public static final int alertDialogTheme = 2131951894;
}
