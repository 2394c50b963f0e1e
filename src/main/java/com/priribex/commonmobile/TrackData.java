/*
 * Holds one track's descriptive and technical metadata and converts it between the forms the app
 * passes around: a MediaStore cursor row, a MediaBrowserCompat media item whose extras bundle
 * carries everything beyond title and album, and a JSON object string. The media item and JSON
 * forms both store the location as MediaLocation's JSON array. Writers leave out optional fields
 * that are null, and readers fall back to defaults or nulls for entries that are absent.
 */
package com.priribex.commonmobile;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppUtils;
import app.support.BundleBuilder;

public class TrackData {
    /**
     * Defaults hold until a constructor or fromCursor overwrites them; location starts with a null
     * source.
     */
    MediaLocation location = new MediaLocation(null, "");
    long databaseId = -1L;
    String title = "";
    String album = "";
    String artist = "";

    /**
     * Null means no genres; the bundle and JSON writers then omit the entry.
     */
    String[] genres = null;

    String composer = "";
    String year = "";

    String imageUrl = "";
    String sourceId;
    String mime = "";
    Long cachedId = null;

    int sampleRateHz = 0;
    int bitrateKbps = 0;
    int channelCount = 0;
    /**
     * Duration in milliseconds, as the MediaStore DURATION column supplies it.
     */
    long durationMilli = 0;

    TrackData() {}

    TrackData(TrackSource locationType, String locationPath) {
        location = new MediaLocation(locationType, locationPath);
    }

    /**
     * Decodes a media item written by toMediaItem: the media id must be MediaLocation JSON, and
     * title and subtitle must be non-null. Without extras only location, title and album are set.
     * Missing extras keys give Bundle defaults, so an item whose empty imageUrl was skipped on
     * writing comes back with imageUrl null rather than empty.
     */
    TrackData(MediaBrowserCompat.MediaItem item) throws JSONException {
        location = new MediaLocation(item.getMediaId());
        MediaDescriptionCompat desc = item.getDescription();

        title = desc.getTitle().toString();
        album = desc.getSubtitle().toString();

        Bundle bundle = desc.getExtras();
        if (bundle == null)
            return;

        databaseId = bundle.getLong("TrackData.DatabaseId");
        artist = bundle.getString("TrackData.Artist");
        imageUrl = bundle.getString("TrackData.ImageURL");
        genres = bundle.getStringArray("TrackData.Genres");
        composer = bundle.getString("TrackData.Composer");
        year = bundle.getString("TrackData.Year");
        sampleRateHz = bundle.getInt("TrackData.SampleRateHz");
        bitrateKbps = bundle.getInt("TrackData.BitrateKbps");
        channelCount = bundle.getInt("TrackData.ChannelCount");
        durationMilli = bundle.getLong("TrackData.DurationMilli");
    }

    /**
     * Decodes toJson output. identifier, databaseID, title, album, artist and the four technical
     * numbers are required and throw if absent; imageUrl, genres, composer and year keep their
     * defaults when missing.
     */
    TrackData(String fromJson) throws JSONException {
        JSONObject jObject = new JSONObject(fromJson);

        location = new MediaLocation(jObject.getString("identifier"));
        databaseId = jObject.getLong("databaseID");
        title = jObject.getString("title");
        album = jObject.getString("album");
        artist = jObject.getString("artist");
        if (jObject.has("imageUrl"))
            imageUrl = jObject.getString("imageUrl");

        if (jObject.has("genres")) {
            JSONArray jsonArray = jObject.getJSONArray("genres");
            genres = new String[jsonArray.length()];
            for (int index = 0; index < jsonArray.length(); index++)
                genres[index] = jsonArray.getString(index);
        }

        if (jObject.has("composer"))
            composer = jObject.getString("composer");

        if (jObject.has("year"))
            year = jObject.getString("year");

        sampleRateHz = jObject.getInt("sampleRateHz");
        bitrateKbps = jObject.getInt("bitrateKbps");
        channelCount = jObject.getInt("channelCount");
        durationMilli = jObject.getLong("durationMilli");
    }

    /**
     * Returns null for a null or closed cursor, or a position moveToPosition rejects. fromCursor
     * is told not to close, so the cursor is closed at most once, here, including on the early
     * return.
     */
    static TrackData fromCursorPosition(Cursor c, int pos, boolean closeCursor) {
        TrackData OUT = null;

        if ((c == null) || c.isClosed()) {
            if (closeCursor)
                AppUtils.closeQuietly(c);

            return null;
        }

        if (c.moveToPosition(pos))
            OUT = TrackData.fromCursor(c, false);

        if (closeCursor)
            AppUtils.closeQuietly(c);

        return OUT;
    }

    /**
     * Reads the cursor's current row as a local-disk track. DATA, _ID, TITLE, ALBUM, ARTIST and
     * DURATION are read unconditionally, while COMPOSER and YEAR only when present; any exception
     * while reading is logged and makes the result null. The finally block closes the cursor when
     * asked, even after a failure.
     */
    static TrackData fromCursor(Cursor c, boolean closeCursor) {
        TrackData OUT = null;

        try {
            if ((c == null) || c.isClosed())
                return null;

            OUT = new TrackData();

            OUT.location = new MediaLocation(TrackSource.LOCAL_DISK, c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
            OUT.databaseId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            OUT.title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            OUT.album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            OUT.artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));

            int index2 = c.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
            if (index2 >= 0)
                OUT.composer = c.getString(index2);

            index2 = c.getColumnIndex(MediaStore.Audio.Media.YEAR);
            // YEAR is read as an integer and stored as text, e.g. 1999 becomes "1999".
            if (index2 >= 0)
                OUT.year = Integer.toString(c.getInt(index2));

            OUT.durationMilli = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
        }
        catch (Exception e) {
            App.log.error(e);
            OUT = null;
        }
        finally {
            if (closeCursor)
                AppUtils.closeQuietly(c);
        }

        return OUT;
    }

    /**
     * Puts " | " only between entries, e.g. {"Rock", "Jazz"} gives "Rock | Jazz"; null or an empty
     * array gives "".
     */
    static String joinGenres(String[] strings) {
        String OUT = "";

        if (strings == null)
            return OUT;

        for (int index = 0; index < strings.length; index++) {
            OUT = OUT + strings[index];

            if (index < (strings.length - 1))
                OUT = OUT + " | ";
        }

        return OUT;
    }

    String getGenresText() {
        return joinGenres(this.genres);
    }

    /**
     * Writes the extras keys the MediaItem constructor reads; imageUrl is skipped when null or
     * empty, the other optional fields when null. The media id is the location's JSON, so the item
     * decodes back into a TrackData.
     */
    MediaBrowserCompat.MediaItem toMediaItem() {
        BundleBuilder bundle = new BundleBuilder();
        bundle.putValue("TrackData.DatabaseId", databaseId);
        bundle.putValue("TrackData.Artist", artist);

        if ((imageUrl != null) && imageUrl.length() > 0)
            bundle.putValue("TrackData.ImageURL", imageUrl);

        if (genres != null)
            bundle.putValue("TrackData.Genres", genres);

        if (composer != null)
            bundle.putValue("TrackData.Composer", composer);

        if (year != null)
            bundle.putValue("TrackData.Year", year);

        bundle.putValue("TrackData.SampleRateHz", sampleRateHz)
                .putValue("TrackData.BitrateKbps", bitrateKbps)
                .putValue("TrackData.ChannelCount", channelCount)
                .putValue("TrackData.DurationMilli", durationMilli);

        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                .setMediaId(location.toJson())
                .setTitle(title)
                .setSubtitle(album)
                .setExtras(bundle.getBundle())
                .build();

        MediaBrowserCompat.MediaItem out = new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        return out;
    }

    /**
     * Sample rate is shown in kHz to one decimal, e.g. 44100 Hz, 2 channels and 320 kbps give
     * "44.1KHz   :::   STEREO   :::   320Kbps"; a bitrate of 0 drops the last part, and any
     * channel count other than 1, including 0, reads STEREO.
     */
    String formatInfo() {
        if (bitrateKbps > 0)
            return String.format(Locale.US, "%.1fKHz   :::   %s   :::   %dKbps", (float) this.sampleRateHz / 1000.0f, (this.channelCount == 1) ? "MONO" : "STEREO", this.bitrateKbps);

        return String.format(Locale.US, "%.1fKHz   :::   %s", (float) this.sampleRateHz / 1000.0f, (this.channelCount == 1) ? "MONO" : "STEREO");
    }

    /**
     * Writes the keys the JSON constructor reads, with the location nested as its own JSON string.
     * JSONObject drops a key whose value is null, so a null imageUrl is absent too; any failure is
     * logged and null returned.
     */
    String toJson() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("identifier", this.location.toJson());
            jObject.put("databaseID", this.databaseId);
            jObject.put("title", this.title);
            jObject.put("album", this.album);
            jObject.put("artist", this.artist);
            jObject.put("imageUrl", this.imageUrl);

            if (this.genres != null) {
                JSONArray jsonArray = new JSONArray();
                for (int index = 0; index < this.genres.length; index++)
                    jsonArray.put(this.genres[index]);

                jObject.put("genres", jsonArray);
            }

            if (this.composer != null)
                jObject.put("composer", this.composer);

            if (this.year != null)
                jObject.put("year", this.year);

            jObject.put("sampleRateHz", this.sampleRateHz);
            jObject.put("bitrateKbps", this.bitrateKbps);
            jObject.put("channelCount", this.channelCount);
            jObject.put("durationMilli", this.durationMilli);

            return jObject.toString();
        }
        catch (Exception e) {
            App.log.error(e);
            return null;
        }
    }
}
