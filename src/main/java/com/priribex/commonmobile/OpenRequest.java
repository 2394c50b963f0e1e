/*
 * Describes a media item to open: where its list came from (a folder or a typed library cursor),
 * its position and index, its size and display name, whether to start playing, and the resolved
 * MediaLocation. Each constructor fills location differently. The folder form always builds a
 * local-disk path, and the library form resolves it from the cursor row according to the type. The
 * last form leaves both source and location null.
 */
package com.priribex.commonmobile;

import android.database.Cursor;

import support.FileUtils;

import java.io.File;

public class OpenRequest {
	MediaLocation location;

	/**
	 * Holds either a folder path with type Folder, or a library type together with its cursor.
	 */
	static class Source {
		LibraryType type;
		Cursor cursor;
		String folder;

		private Source(String folder) {
			this.type = LibraryType.Folder;
			this.folder = folder;
		}

		private Source(LibraryType source, Cursor cursor) {
			this.type = source;
			this.cursor = cursor;
		}
	}

	String name = "";
	Source source = null;
	long size;

	int position, index;
	boolean startPlay;

	OpenRequest(String folder, Cursor cursor, int position, int index, long size, boolean startPlay) {
		source = new Source(folder);
		// An out-of-range position falls back to row 0, so the cursor needs at least one row. Column
		// 0 must hold the file name.
		if (!cursor.moveToPosition(position)) {
			cursor.moveToPosition(0);
		}

		String filename = cursor.getString(0);
		// name is only the file's base name, while location below keeps the absolute path of the
		// same folder and file.
		name = FileUtils.getBaseName(new File(folder, filename));

		this.position = position;
		this.index = index;
		this.size = size;
		this.startPlay = startPlay;
		this.location = new MediaLocation(TrackSource.LOCAL_DISK, new File(folder, filename).getAbsolutePath());
	}

	OpenRequest(LibraryType type, Cursor cursor, int position, int index, long size, boolean startPlay, String name) {
		source = new Source(type, cursor);

		this.position = position;
		this.index = index;
		this.size = size;
		this.startPlay = startPlay;
		this.name = name;

		// For Favourite, location stays null if position is out of range.
		if (type == LibraryType.Favourite) {
			if (cursor.moveToPosition(position)) {
				TrackRecord tr = new TrackRecord(cursor);
				this.location = new MediaLocation(tr.trackKey.source, tr.trackKey.path);
			}
		} else if (type.isRadio()) {
			cursor.moveToPosition(position);
			this.location = new MediaLocation(TrackSource.INTERNET_RADIO,
			                                  cursor.getString(cursor.getColumnIndex("StreamUrl")));
		} else if (type == LibraryType.Folder) {
			cursor.moveToPosition(position);
			this.location = new MediaLocation(TrackSource.LOCAL_DISK, cursor.getString(0));
		}
	}

	OpenRequest(int position, int index, long size, boolean startPlay, String name) {
		this.position = position;
		this.index = index;
		this.size = size;
		this.startPlay = startPlay;
		this.name = name;
		location = null;
	}

}
