/*
 * Tests the SQLite data layer under Robolectric: channel search and genre counts through
 * RadioChannel, favourites through TrackRecord, and a play queue stored by PlayQueueDb and stepped
 * by PlaylistQueue, which reads the repeat mode from Preferences. setUp inserts four channels,
 * three of them for the "de" country that it then selects, so the queries can be checked against
 * known titles, ranks and genres.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.support.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Closes any database left open by an earlier test before the inserts below reopen it
        // through getDatabase.
        AppDbHelper.closeDatabase();
        addChannel(1, "Rock FM", 2, "[\"Rock\",\"Pop\"]", "de");
        addChannel(2, "Jazz One", 1, "[\"Jazz\"]", "de");
        addChannel(3, "rock classic", 3, "[\"Rock\"]", "de");
        // The only "fr" channel: queries for "de" must leave it out, while getCountryCodes still
        // lists "fr".
        addChannel(4, "Paris Rock", 1, "[\"Rock\"]", "fr");
        Preferences.set(context, CommonApplication.country, "de");
    }

    private void addChannel(int id, String title, int rank, String genres, String country) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Title", title);
        values.put("Rank", rank);
        values.put("GenreJsonArray", genres);
        values.put("StreamUrl", "http://127.0.0.1/" + id);
        values.put("LogoUrl", "");
        values.put("CountryCode", country);
        AppDbHelper.getDatabase(context).insert("RadioChannel", null, values);
    }

    private static String[] column(Cursor cursor, String name) {
        String[] values = new String[cursor.getCount()];
        // The array is sized from getCount, and moveToNext starts at the first row; the cursor is
        // closed here, so each query can be read only once.
        for (int i = 0; cursor.moveToNext(); i++) values[i] = cursor.getString(cursor.getColumnIndex(name));
        cursor.close();
        return values;
    }

    @Test
    public void channelsOfTheCountryAreSearchedByTitleAndSortedByRankOrTitle() {
        // "rock" matches titles ignoring case, and true sorts ascending: Rock FM (rank 2) before
        // rock classic (rank 3).
        assertArrayEquals(new String[]{"Rock FM", "rock classic"}, column(RadioChannel.queryChannels(context, "rock", "Rank", true), "Title"));
        // false sorts by title descending, ignoring case: "rock fm" after "rock classic"
        // alphabetically, so it comes first, then Jazz One.
        assertArrayEquals(new String[]{"Rock FM", "rock classic", "Jazz One"}, column(RadioChannel.queryChannels(context, "", "Title", false), "Title"));
        assertArrayEquals(new String[]{"de", "fr"}, RadioChannel.getCountryCodes(context));
    }

    @Test
    public void genresAreCountedAndListTheirChannels() {
        Cursor genres = RadioChannel.getGenreCounts(context, "");
        // Rock counts only channels 1 and 3, since the French Paris Rock is excluded; Pop comes
        // from channel 1 alone.
        assertArrayEquals(new String[]{"Jazz", "Pop", "Rock"}, column(genres, "Name"));
        // A second query, because column closed the first cursor.
        assertArrayEquals(new String[]{"1", "1", "2"}, column(RadioChannel.getGenreCounts(context, ""), "ChannelCount"));
        // false sorts rank descending here: rank 3 before rank 2.
        assertArrayEquals(new String[]{"rock classic", "Rock FM"}, column(RadioChannel.queryChannelsByGenre(context, "Rock", "", "Rank", false), "Title"));
        assertEquals("Jazz One", RadioChannel.findByStreamUrl(context, "http://127.0.0.1/2").title);
    }

    @Test
    public void favouritesAreSetListedAndUnset() {
        MediaLocation station = new MediaLocation(TrackSource.INTERNET_RADIO, "http://127.0.0.1/1");
        MediaLocation file = new MediaLocation(TrackSource.LOCAL_DISK, "/music/a.mp3");
        // The result is the count of rows changed: one.
        assertEquals(1, TrackRecord.setFavourite(context, station, true));
        TrackRecord.setFavourite(context, file, true);
        assertTrue(TrackRecord.isFavourite(context, station));
        assertEquals(2, TrackRecord.queryTracks(context, "FavouriteMilli", AppDbHelper.SortOrder.ASC, TrackSource.INTERNET_RADIO, TrackSource.LOCAL_DISK).getCount());

        assertEquals(1, TrackRecord.setFavourite(context, station, false));
        assertFalse(TrackRecord.isFavourite(context, station));
        // After the station is unset, only the local file's TrackId is listed.
        assertArrayEquals(new String[]{"/music/a.mp3"}, column(TrackRecord.queryTracks(context, "TrackId", AppDbHelper.SortOrder.ASC), "TrackId"));
    }

    private PlaylistQueue queueOf(int count) {
        ArrayList<MediaLocation> items = new ArrayList<>();
        for (int i = 0; i < count; i++) items.add(new MediaLocation(TrackSource.LOCAL_DISK, "/music/" + i + ".mp3"));
        // The return value is the number of items added, so every path must be accepted.
        assertEquals(count, PlayQueueDb.enqueueItems(context, items, false));
        PlaylistQueue queue = new PlaylistQueue(context);
        queue.loadQueue(0);
        return queue;
    }

    @Test
    public void queueStepsThroughItsTracksUnderTheRepeatModes() {
        PlaylistQueue queue = queueOf(3);
        // After reloading, the station sits at index 3, after the three files.
        assertEquals(1, PlayQueueDb.enqueueItems(context, new ArrayList<>(java.util.Collections.singletonList(new MediaLocation(TrackSource.INTERNET_RADIO, "http://127.0.0.1/1"))), true));
        queue.loadQueue(0);
        assertEquals(TrackSource.INTERNET_RADIO, queue.getTrack(3, false).source);
        assertEquals(3, queue.getPreviousIndex());

        // OFF stops once every track has played; a user skip still wraps around.
        for (int i = 1; i < 4; i++) queue.getTrack(queue.getNextIndex(false), true);
        // Under OFF, -1 means no next track once every track has played.
        assertEquals(-1, queue.getNextIndex(false));
        // true marks a user skip, which wraps to the first index.
        assertEquals(0, queue.getNextIndex(true));

        Preferences.set(context, CommonApplication.repeatMode, RepeatMode.ONE.name());
        // ONE repeats the current track at index 3, and ALL below wraps to 0.
        assertEquals(3, queue.getNextIndex(false));
        Preferences.set(context, CommonApplication.repeatMode, RepeatMode.ALL.name());
        assertEquals(0, queue.getNextIndex(false));

        // A user's skip counts as a play too: OFF still stops once the plays outnumber the tracks.
        Preferences.set(context, CommonApplication.repeatMode, RepeatMode.OFF.name());
        queue.getTrack(queue.getNextIndex(true), true);
        assertEquals(-1, queue.getNextIndex(false));

        // A list the queue takes nothing from (a genre list) adds nothing and returns 0.
        assertEquals(0, PlayQueueDb.enqueueCursor(context, LibraryType.AllGenres, RadioChannel.getGenreCounts(context, ""), true));
        queue.loadQueue(0);
        // Three files plus the station: the genre cursor added nothing.
        assertEquals(4, queue.getCount());
    }
}
