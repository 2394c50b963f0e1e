/*
 * Maps rows of the SQLite table TableTrackList to objects and wraps reads and writes keyed by the
 * pair (TrackSource enum name, TrackId path). createTableSql makes that pair UNIQUE with ON
 * CONFLICT FAIL, so a second insert for the same key fails and insertTrack returns false.
 * FavouriteMilli holds the time a track was marked favourite, with 0 meaning not favourite.
 * isFavourite and queryTracks test it with > 0. setFavourite finds the row first, then inserts or
 * updates it. The update helpers return the number of rows changed, which is 0 when no row matches
 * or an exception is logged.
 */
package com.priribex.commonmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.support.AppsSupportUtils;

import java.util.ArrayList;
import java.util.Locale;

class TrackRecord {

    /**
     * Composite key rebuilt from the TrackSource and TrackId columns.
     */
    MediaLocation trackKey;
    /**
     * 0 means not a favourite; otherwise the System.currentTimeMillis() at which it was set.
     */
    long favouriteMilli;
    int playCount;
    long playedOnMilli;
    String samples;
    String soundPresetValue;


    /**
     * Reads from the cursor's current row by column name. TrackSource.valueOf throws if the stored
     * name matches no enum constant, and findTrack catches that.
     */
    TrackRecord(Cursor cursor) {
        trackKey = new MediaLocation(
                TrackSource.valueOf(cursor.getString(  cursor.getColumnIndex("TrackSource") ) ),
                cursor.getString(  cursor.getColumnIndex("TrackId") ) );
        favouriteMilli = cursor.getLong(  cursor.getColumnIndex("FavouriteMilli") );
        playCount = cursor.getInt(  cursor.getColumnIndex("PlayCount") );
        playedOnMilli = cursor.getLong(  cursor.getColumnIndex("PlayedOnMilli") );
        samples = cursor.getString(  cursor.getColumnIndex("Samples") );
        soundPresetValue = cursor.getString(  cursor.getColumnIndex("SoundPresetValue") );
    }



    /**
     * Returns only the first matching row, and the unique key allows at most one. Returns null
     * when there is no row or it cannot be parsed.
     */
    static TrackRecord findTrack(Context context, MediaLocation key) {
        SQLiteDatabase db = AppDbHelper.getDatabase(context);
        String query = String.format(Locale.US,"Select * From %s Where %s = ? and %s = ?",
                "TableTrackList", "TrackSource", "TrackId");
        Cursor cursor = db.rawQuery(query, new String[]{key.source.name(),key.path} );
        TrackRecord returnVal = null;
        if(cursor != null && !cursor.isClosed()) {
            if(cursor.moveToFirst()) {
                try {
                    returnVal = new TrackRecord(cursor);
                }
                catch(Exception e) { AppUtils.log.error(e); }
            }
            // Closed only inside this branch, after the row has been copied into fields.
            AppsSupportUtils.closeQuietly(cursor);
        }
        return returnVal;
    }
    /**
     * Returns favourites whose source is any of the given sources. Example with two sources:
     * "Select * From TableTrackList Where (TrackSource = ? or TrackSource = ?) and FavouriteMilli
     * > 0 Order By <orderBy> COLLATE NOCASE <order>". With no sources the filter is only
     * "FavouriteMilli > 0". orderBy is inserted as text, not bound, so it must be a column name.
     * The caller owns and must close the returned cursor.
     */
    static Cursor queryTracks(Context context, String orderBy, AppDbHelper.SortOrder order, TrackSource... sources ) {
        ArrayList<String> srcValues = new ArrayList<>();
        StringBuilder queryString = new StringBuilder("Select * From TableTrackList");
        StringBuilder whereCriteria = new StringBuilder(" Where ");
        for(int i = 0; i < sources.length; i++) {
            if(i == 0) {
                whereCriteria.append("(");
            }
            else {
                whereCriteria.append(" or ");
            }
            whereCriteria.append(String.format(Locale.US,"%s = ?", "TrackSource"));
            srcValues.add(sources[i].name());
            // The closing parenthesis is added after the last source, so the OR group stays
            // separate from the AND.
            if(i == sources.length-1) {
                whereCriteria.append(") and ");
            }
        }
        whereCriteria.append(String.format(Locale.US,"%s > 0", "FavouriteMilli"));
        queryString.append( whereCriteria )
                .append( String.format(Locale.US," Order By %s COLLATE NOCASE %s",orderBy,order.name()) );
        String [] params = new String[srcValues.size()];
        return AppDbHelper.getDatabase(context)
                .rawQuery(queryString.toString(), srcValues.toArray(params) );
    }



    /**
     * A favourite is stamped with the current time, otherwise 0. SQLiteDatabase.insert returns -1
     * on failure, including a duplicate key.
     */
    static boolean insertTrack(Context context, MediaLocation key, boolean favourite, int playCount
            , long playedOnMilli, String samples, String soundPresetValue) {
        ContentValues cv = new ContentValues();
        cv.put( "TrackSource",key.source.name() );
        cv.put( "TrackId",key.path );
        cv.put( "FavouriteMilli",(favourite ? System.currentTimeMillis() : 0) );
        cv.put( "PlayCount", playCount );
        cv.put( "PlayedOnMilli",playedOnMilli );
        cv.put( "Samples",samples );
        cv.put( "SoundPresetValue",soundPresetValue );
        SQLiteDatabase db = AppDbHelper.getDatabase(context);
        long index = db.insert("TableTrackList", null, cv);
        return (index != -1);
    }
    /**
     * False when no row exists, when the stored time is 0, or when the query throws.
     */
    static boolean isFavourite(Context context, MediaLocation key) {
        boolean returnVal = false;
        Cursor cursor = null;
        try {
            String query = String.format("Select %s From %s Where %s = ? and %s = ?"
                    ,"FavouriteMilli","TableTrackList","TrackSource","TrackId");
            SQLiteDatabase db = AppDbHelper.getDatabase(context);
            cursor = db.rawQuery(query, new String[]{key.source.name(),key.path});
            returnVal = (cursor != null && cursor.moveToFirst()
                    && cursor.getLong(0) > 0);
        }
        catch(Exception e) {
            AppUtils.log.error(e);
        }
        finally {
            AppsSupportUtils.closeQuietly(cursor);
        }
        return returnVal;
    }
    /**
     * Stores playCount as given rather than adding to it, so the caller computes the new total.
     * Creates no row if the track is missing and returns 0.
     */
    static int updatePlayCount(Context context, MediaLocation key, int playCount, long playedOnMilli) {
        try {
            SQLiteDatabase db = AppDbHelper.getDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("PlayCount",playCount);
            cv.put("PlayedOnMilli",playedOnMilli);
            String whereClause = String.format("%s = ? and %s = ?"
                    ,"TrackSource","TrackId");
            return db.update("TableTrackList", cv, whereClause
                    , new String[]{key.source.name(),key.path});
        }
        catch(Exception e) { AppUtils.log.error(e); }
        return 0;
    }
    /**
     * Replaces the Samples text of an existing row only; returns 0 if there is no row.
     */
    static int updateSamples(Context context, MediaLocation key, String samples) {
        try {
            SQLiteDatabase db = AppDbHelper.getDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("Samples",samples);
            String whereClause = String.format("%s = ? and %s = ?"
                    ,"TrackSource","TrackId");
            return db.update("TableTrackList", cv, whereClause
                    , new String[]{key.source.name(),key.path});
        }
        catch(Exception e) { AppUtils.log.error(e); }
        return 0;
    }
    /**
     * A missing track gets a new row with a play count of 0 and null samples and preset, even when
     * favourite is false. Insert success gives 1; an update returns the rows changed.
     */
    public static int setFavourite(Context context, MediaLocation key, boolean favourite) {
        try {
            TrackRecord trackRecord = findTrack(context,key);
            if(trackRecord == null) {
                return (insertTrack(context, key, favourite, 0
                        , 0, null, null) ? 1 : 0);
            }
            else {
                SQLiteDatabase db = AppDbHelper.getDatabase(context);
                ContentValues cv = new ContentValues();
                cv.put("FavouriteMilli",(favourite ? System.currentTimeMillis() : 0));
                String whereClause = String.format("%s = ? and %s = ?"
                        ,"TrackSource","TrackId");
                return db.update("TableTrackList", cv, whereClause
                        , new String[]{key.source.name(),key.path});
            }
        }
        catch(Exception e) { AppUtils.log.error(e); }
        return 0;
    }

    /**
     * PlayedOnMilli, Samples and SoundPresetValue are nullable, which allows the nulls inserted by
     * setFavourite.
     */
    static String createTableSql(){
        return String.format(Locale.US,"Create Table %s ("
                +"%s TEXT NOT NULL, %s TEXT NOT NULL, %s BIGINT NOT NULL DEFAULT (0)"
                +", %s INTEGER NOT NULL DEFAULT (0), %s BIGINT, %s TEXT, %s TEXT"
                +", UNIQUE(%s, %s) ON CONFLICT FAIL)"
                , "TableTrackList", "TrackSource", "TrackId","FavouriteMilli"
                , "PlayCount", "PlayedOnMilli","Samples"
                , "SoundPresetValue", "TrackSource", "TrackId");
    }
}
