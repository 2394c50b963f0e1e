package com.priribex.commonmobile;

/**
 * AppUtils, with its log, under the name its callers use.
 */
public abstract class MobileUtils extends AppUtils
{
}
