package com.priribex.commonmobile;

public enum RepeatMode {
	OFF(IconIds.repeatOff),
	ALL(IconIds.repeatAll),
	ONE(IconIds.repeatOne);

	/**
	 * Holds an IconIds drawable id given per constant.
	 */
	int iconRes;

	RepeatMode(int iconRes) {
		this.iconRes = iconRes;
	}
}
