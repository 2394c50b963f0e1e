package com.priribex.commonmobile;

public enum RepeatMode {
	OFF(IconIds.repeatOff),
	ALL(IconIds.repeatAll),
	ONE(IconIds.repeatOne);

	/**
	 * Despite its name, this is set from IconIds.
	 */
	int labelRes;

	RepeatMode(int labelRes) {
		this.labelRes = labelRes;
	}
}
