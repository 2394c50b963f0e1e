/*
 * Identifies a playable item by a TrackSource plus a path string, and round-trips the pair through
 * a two-element JSON array that serves as a media id.
 */
package com.priribex.commonmobile;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaLocation {
    public TrackSource source;
    public String path;

    public MediaLocation(TrackSource source, String identifier) {
        this.source = source;
        this.path = identifier;
    }

    /**
     * Reads the array written by toJson: element 0 must name a TrackSource constant and element 1
     * is the path; any other shape throws.
     */
    public MediaLocation(String jsonString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        this.source = TrackSource.valueOf(jsonArray.getString(0));
        this.path = jsonArray.getString(1);
    }

    public boolean isSameAs(MediaLocation station) {
        if (station == null)
            return false;

        if ((station.source == this.source) && station.path.equals(this.path))
            return true;

        return false;
    }

    public String toJson() {
        return new JSONArray().put(this.source.name()).put(this.path).toString();
    }
}
