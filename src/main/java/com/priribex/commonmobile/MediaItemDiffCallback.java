package com.priribex.commonmobile;

import android.support.v4.media.MediaBrowserCompat;

import androidx.recyclerview.widget.DiffUtil;

/**
 * Two items are the same when their media ids are equal. Their contents match when their track
 * locations match.
 */
public class MediaItemDiffCallback extends DiffUtil.ItemCallback {

	/**
	 * Any failure while building either TrackData counts as a different item.
	 */
	public boolean isSameMedia(MediaBrowserCompat.MediaItem oldItem, MediaBrowserCompat.MediaItem newItem) {
		try {
			TrackData oldTrack = new TrackData(oldItem);
			TrackData newTrack = new TrackData(newItem);

			return oldTrack.location.isSameAs(newTrack.location);
		} catch (Exception e) {
			AppUtils.log.error(e);
			return false;
		}
	}

	@Override
	public boolean areContentsTheSame(Object oldItem, Object newItem) {
		return isSameMedia((MediaBrowserCompat.MediaItem)oldItem, (MediaBrowserCompat.MediaItem)newItem);
	}

	/**
	 * Throws NullPointerException if the old item's media id is null.
	 */
	public boolean hasSameMediaId(MediaBrowserCompat.MediaItem oldItem, MediaBrowserCompat.MediaItem newItem) {
		return oldItem.getMediaId().equals(newItem.getMediaId());
	}

	@Override
	public boolean areItemsTheSame(Object oldItem, Object newItem) {
		return hasSameMediaId((MediaBrowserCompat.MediaItem)oldItem, (MediaBrowserCompat.MediaItem)newItem);
	}
}
