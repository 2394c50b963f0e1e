package com.priribex.commonmobile;

/**
 * CommonApplication's preference keys under the name their callers use.
 */
public abstract class PrefKeys extends CommonApplication {
}
