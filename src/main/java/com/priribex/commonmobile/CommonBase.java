/*
 * Declares an empty abstract base class with no members.
 */
package com.priribex.commonmobile;

public abstract class CommonBase {
}
