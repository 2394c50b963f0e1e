package com.priribex.commonmobile;

/**
 * Receives a decoder's source opening and opened, and the start and stop of its recording with
 * the folder and file name.
 */
public interface SourceListener {
	void onOpening(SeekController decoder);
	void onOpened(SeekController decoder);

	void onRecordingStopped(SeekController decoder, String folder, String fileName);
	void onRecordingStarted(SeekController decoder, String folder, String fileName);
}
