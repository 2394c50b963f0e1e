/*
 * Declares an abstract class with no members, so it adds no state or behaviour.
 */
package com.priribex.commonmobile;

public abstract class EmptyBase2 {
}
