/*
 * Empty abstract base type with no members.
 */
package com.priribex.commonmobile;

public abstract class CoreBase {
}
