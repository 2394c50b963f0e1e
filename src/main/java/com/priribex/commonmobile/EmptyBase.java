/*
 * Declares an abstract class with no members, so it cannot be instantiated.
 */
package com.priribex.commonmobile;

public abstract class EmptyBase {
}
