package com.priribex.commonmobile;

/**
 * Keeps the given sample array by reference, along with count and timestamp as passed.
 */
public class PcmChunk {
	short[] samples;
	int count;
	long timestamp;

	PcmChunk(short[] samples, int count, long timestamp) {
		this.samples = samples;
		this.count = count;
		this.timestamp = timestamp;
	}
}
