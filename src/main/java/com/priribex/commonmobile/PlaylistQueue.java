/*
 * Keeps the play queue that PlayQueueDb.loadQueue returns as an open cursor, along with a current
 * position and a count of tracks played since the last load. loadQueue must run first: until a
 * cursor is loaded, getCount returns 0 and every lookup by index returns null. getTrack turns a
 * cursor row into a MediaLocation. getTrackInfos turns a run of rows into media items, looking up
 * radio channels or local track rows for names and images. getNextIndex and getPreviousIndex work
 * out where playback moves next from currentIndex, playCount and the repeat-mode preference.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import app.support.AppUtils;
import support.FileUtils;
import app.support.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistQueue extends ContextWrapper {

    /**
     * Owned by this object: loadQueue closes the old cursor before replacing it, and closeCursor
     * releases the current one.
     */
    private Cursor cursor = null;
    /**
     * Holds the positions 0 to count-1 in order, rebuilt on each load and shuffled when the
     * shuffle preference is ON.
     */
    private ArrayList shuffleOrder = new ArrayList();
    private int currentIndex = -1;
    /**
     * Counts the tracks made current since the last load; with repeat OFF, getNextIndex stops once
     * this reaches the queue length.
     */
    private int playCount = 0;

    PlaylistQueue(Context context) {
        super(context.getApplicationContext());
    }

    synchronized void closeCursor() {
        AppUtils.closeQuietly(cursor);
    }

    synchronized MediaLocation getTrack(int index, boolean makeCurrent) {
        if (index < 0 || index >= getCount()) {
            return null;
        } else {
            if (makeCurrent) {
                currentIndex = index;
                // For example, with 3 rows, loadQueue(0) sets this to 1 and two more calls with
                // makeCurrent bring it to 3, so getNextIndex(false) with repeat OFF then returns
                // -1.
                playCount++;
            }
            cursor.moveToPosition(index);
            String trackId = cursor.getString(cursor.getColumnIndex("TrackId"));
            // valueOf throws if the stored source text is not one of the TrackSource constant
            // names.
            TrackSource trackSource = TrackSource.valueOf(cursor.getString(cursor.getColumnIndex("TrackSource")));
            return new MediaLocation(trackSource, trackId);
        }
    }

    synchronized List getTrackInfos(Context context, int startingFrom, int max) {
        int count = getCount();

        List list = new ArrayList();
        // Walks forward from startingFrom until max items are collected or the last row is passed;
        // for example, with 5 rows, startingFrom 3 and max 10, it returns the items for rows 3 and
        // 4.
        while (true) {
            MediaLocation queueEntry = getTrack(startingFrom, false);
            TrackSource source = queueEntry.source;
            if (source == TrackSource.INTERNET_RADIO) {
                RadioChannel channel = RadioChannel.findByStreamUrl(context, queueEntry.path);
                TrackData descriptor = new TrackData();
                descriptor.location = queueEntry;
                descriptor.databaseId = channel.channelId;
                descriptor.title = channel.title;
                descriptor.imageUrl = channel.logoUrl;
                descriptor.genres = channel.getGenres();
                list.add(descriptor.toMediaItem());
            } else if (source == TrackSource.LOCAL_DISK) {
                // Uses the first row of the folder query as the track's details; if there is no
                // row, a bare entry titled with the file's base name takes its place.
                TrackData descriptor = TrackData.fromCursorPosition(MediaQuery.queryTracksInFolder(context, queueEntry.path), 0, true);
                if (descriptor == null) {
                    descriptor = new TrackData(queueEntry.source, queueEntry.path);
                    descriptor.title = FileUtils.getBaseName(new File(queueEntry.path));
                }
                list.add(descriptor.toMediaItem());
            }
            if (list.size() == max) {
                break;
            }
            startingFrom++;
            if (startingFrom == count) {
                break;
            }
        }
        return list;
    }

    synchronized int getCount() {
        if (cursor != null && !cursor.isClosed()) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * fromUser always moves one step forward; otherwise the repeat preference decides. ALL steps
     * forward, ONE repeats the current index, and OFF returns -1 once every track has been played.
     * Stepping past the end wraps to 0, so with 3 rows and currentIndex 2 the result is 0.
     */
    int getNextIndex(boolean fromUser) {
        RepeatMode repeatMode = RepeatMode.valueOf((String) Preferences.getValue(this, PrefKeys.repeatMode));
        int count = getCount();
        int index;
        if (fromUser) {
            index = currentIndex + 1;
        } else {
            if (repeatMode == RepeatMode.ALL) {
                index = currentIndex + 1;
            } else if (repeatMode == RepeatMode.ONE) {
                index = currentIndex;
            } else if (repeatMode == RepeatMode.OFF) {
                if (playCount >= count) {
                    return -1;
                }
                index = currentIndex + 1;
            } else {
                return -1;
            }
        }
        if (index >= count) {
            index = 0;
        }
        return index;
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Wraps backwards: with 4 rows and currentIndex 0 the result is 3; with an empty queue it is
     * -1.
     */
    int getPreviousIndex() {
        int count = getCount();
        int index = currentIndex - 1;
        if (index < 0) {
            index = count - 1;
        }
        return index;
    }

    synchronized void loadQueue(int focusIndex) {
        Cursor cursor = PlayQueueDb.loadQueue(this);
        // A closed cursor leaves the queue exactly as it was, including the old cursor and index.
        if (cursor.isClosed()) {
            return;
        }
        AppUtils.closeQuietly(this.cursor);
        this.cursor = cursor;
        // A negative focus clears the position. A focus inside the queue counts that track as
        // already played. A focus past the end leaves both currentIndex and playCount unchanged.
        if (focusIndex < 0) {
            currentIndex = -1;
            playCount = 0;
        } else if (focusIndex < cursor.getCount()) {
            currentIndex = focusIndex;
            playCount = 1;
        }
        shuffleOrder = new ArrayList(this.cursor.getCount());
        for (int index = 0; index < this.cursor.getCount(); index++) {
            shuffleOrder.add(index);
        }
        ShuffleMode shuffleMode = ShuffleMode.valueOf((String) Preferences.getValue(this, PrefKeys.shuffleMode));
        if (shuffleMode == ShuffleMode.ON) {
            Collections.shuffle(shuffleOrder);
        }
    }
}
