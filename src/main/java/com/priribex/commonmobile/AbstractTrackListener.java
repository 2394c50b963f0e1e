/*
 * Empty abstract base type with no members; subclasses supply all behaviour.
 */
package com.priribex.commonmobile;

public abstract class AbstractTrackListener {
}
