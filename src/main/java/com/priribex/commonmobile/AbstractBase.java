/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.priribex.commonmobile;

public abstract class AbstractBase {
}
