package com.priribex.commonmobile;

/**
 * Compile-time constants, so their values are inlined into every caller.
 */
public abstract class ResourceIds {
    public static final int resIdFirst = 2131951625;
    public static final int resIdSecond = 2131951894;
}
