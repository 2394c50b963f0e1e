package com.priribex.commonmobile;

/**
 * Layout ids, as R.layout.
 */
public abstract class LayoutXml {
    public static final int fragmentMain = R.layout.fragment_main;
}
