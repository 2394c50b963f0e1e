/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.priribex.commonmobile;

public abstract class BaseModel {
}
