package com.priribex.commonmobile;

/**
 * Receives SeekController start and stop, and source path changes with the old and new path.
 */
public interface SourceListener {
	void onStart(SeekController player);
	void onStop(SeekController player);

	void onSourceChanged(SeekController player, String oldPath, String newPath);
	void onSourceUpdated(SeekController player, String oldPath, String newPath);
}
