/*
 * Empty abstract base type that declares no members of its own.
 */
package com.priribex.commonmobile;

public abstract class ControlBase {
}
