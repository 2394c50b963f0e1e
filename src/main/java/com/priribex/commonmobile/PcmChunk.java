package com.priribex.commonmobile;

/**
 * Keeps the given sample array by reference, with the offset of its first unwritten sample and
 * its timestamp.
 */
public class PcmChunk {
	short[] samples;
	int offset;
	long timestamp;

	PcmChunk(short[] samples, int offset, long timestamp) {
		this.samples = samples;
		this.offset = offset;
		this.timestamp = timestamp;
	}
}
