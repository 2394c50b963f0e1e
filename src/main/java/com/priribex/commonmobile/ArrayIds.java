package com.priribex.commonmobile;

/**
 * Array ids, as R.array.
 */
public abstract class ArrayIds {
    public static final int colors = R.array.colors;
}
