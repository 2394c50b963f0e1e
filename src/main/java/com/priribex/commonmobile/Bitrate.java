/*
 * Offers the fixed bitrates in Kbps, each with a display label such as "128 Kbps".
 */
package com.priribex.commonmobile;

import java.util.Locale;

public enum Bitrate {
	_96(96),
	_128(128),
	_192(192);

	String bitrateText;
	String label;
	int bitrate;

	Bitrate(int badgeBitrate) {
		bitrate = badgeBitrate;
		// Locale.US keeps the digits ASCII whatever the device locale.
		bitrateText = String.format(Locale.US, "%d", bitrate);
		label = bitrateText + " Kbps";
	}

	static String[] getLabels() {
		Bitrate[] rates = Bitrate.values();
		String[] labels = new String[rates.length];
		// Labels follow declaration order: "96 Kbps", "128 Kbps", "192 Kbps".
		for (int i = 0; i < rates.length; i++) labels[i] = rates[i].label;

		return labels;
	}
}
