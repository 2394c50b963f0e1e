/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.priribex.commonmobile;

public abstract class ReservedBaseZero {

}
