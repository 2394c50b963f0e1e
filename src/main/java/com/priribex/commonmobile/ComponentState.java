/*
 * Enumerates five component states, declared in order from NOTHING to DESTROYED.
 */
package com.priribex.commonmobile;

public enum ComponentState {
	NOTHING,
	INITIALISED,
	WORKING,
	DESTROYING,
	DESTROYED
}
