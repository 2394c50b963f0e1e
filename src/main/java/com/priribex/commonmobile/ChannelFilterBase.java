/*
 * Declares an abstract base class that has no fields or methods of its own.
 */
package com.priribex.commonmobile;

public abstract class ChannelFilterBase {
}
