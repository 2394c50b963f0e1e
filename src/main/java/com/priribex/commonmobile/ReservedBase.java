/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.priribex.commonmobile;

abstract public class ReservedBase {

}
