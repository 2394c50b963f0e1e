/*
 * Holds one radio channel row and the static queries over the RadioChannel table. Channel and
 * genre queries are limited to the country code stored in preferences under
 * CommonApplication.country. They also take an optional title substring filter and a caller-chosen
 * sort column. Each channel's genres are stored as a JSON array string, which getGenreCounts
 * parses to build a cursor of per-genre channel counts and getGenres parses for a single channel.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;

import app.support.Preferences;
import app.support.SupportUtils;

public class RadioChannel {

  public int channelId;
  public String title;
  public String countryCode;
  public int rank;
  public String genreJsonArray;
  public String streamUrl;
  public String logoUrl;

  /**
   * Reads the cursor's current row by column name, so column order in the query does not matter;
   * the caller positions the cursor first.
   */
  public RadioChannel(Cursor radioChannelCursor) {
    channelId = radioChannelCursor.getInt(radioChannelCursor.getColumnIndex("Id"));
    title = radioChannelCursor.getString(radioChannelCursor.getColumnIndex("Title"));
    countryCode = radioChannelCursor.getString(radioChannelCursor.getColumnIndex("CountryCode"));
    rank = radioChannelCursor.getInt(radioChannelCursor.getColumnIndex("Rank"));
    genreJsonArray = radioChannelCursor.getString(radioChannelCursor.getColumnIndex("GenreJsonArray"));
    streamUrl = radioChannelCursor.getString(radioChannelCursor.getColumnIndex("StreamUrl"));
    logoUrl = radioChannelCursor.getString(radioChannelCursor.getColumnIndex("LogoUrl"));
  }

  public static Cursor queryChannels(Context context, String searchQuery, String sortColName, boolean isSortAsc) {
    // The country filter comes first, so its argument is first in queryArgs.
    String sql = String.format(Locale.US, "Select * From %s Where %s = ?", "RadioChannel", "CountryCode");
    String sortWay = "ASC";
    if( ! isSortAsc ) {
      sortWay = "DESC";
    }

    ArrayList<String> queryArgs = new ArrayList<>();
    queryArgs.add(((String) Preferences.get(context, CommonApplication.country)));

    // A null or empty search adds no title filter; otherwise the title must contain the text
    // anywhere, e.g. jazz becomes %jazz%.
    if(searchQuery != null && searchQuery.length() > 0) {
      sql = String.format(Locale.US, "%s and %s Like ?", sql, "Title");
      searchQuery = "%" + searchQuery + "%";
      queryArgs.add(searchQuery);
    }
    // sortColName and the direction are spliced in as text, so sortColName must name a
    // RadioChannel column; COLLATE NOCASE ignores ASCII case when ordering.
    sql = String.format(Locale.US, "%s Order By %s COLLATE NOCASE %s", sql, sortColName, sortWay);

    final String[] argArray = new String[queryArgs.size()];
    final SQLiteDatabase db = AppDbHelper.getDatabase(context);
    return db.rawQuery(sql, queryArgs.toArray(argArray));
  }

  public static String[] getCountryCodes(Context context) {
    Cursor cursor = null;
    try {
      // Distinct codes in ascending order; the array is sized from the row count, so every slot
      // gets filled.
      String sql = String.format(Locale.US, "Select Distinct %s From %s Order By %s", "CountryCode", "RadioChannel", "CountryCode");
      cursor = AppDbHelper.getDatabase(context).rawQuery(sql, null);
      String[] countryCodes = new String[cursor.getCount()];

      int idx = 0;
      while(cursor.moveToNext()) {
        countryCodes[idx] = cursor.getString(0);
        idx++;
      }

      return countryCodes;
    }
    catch (Exception e) {
      // On any failure the error is logged and an empty array is returned; either way the cursor
      // is closed in finally.
      AppUtils.log.error(e);
    }
    finally {
      SupportUtils.closeQuietly(cursor);
    }
    return new String[0];
  }

  static Cursor getGenreCounts(Context context, String searchQuery) {
    final ArrayList<GenreCount> genreCounts = new ArrayList<>();

    final String sql = String.format(Locale.US, "Select %s From %s Where %s=?", "GenreJsonArray", "RadioChannel", "CountryCode");

    final SQLiteDatabase db = AppDbHelper.getDatabase(context);
    final Cursor cursor = db.rawQuery(sql, new String[] { ((String) Preferences.get(context, CommonApplication.country)) });

    // DISTINCT each genres of the country
    while(cursor.moveToNext()) {
      try {
        String jsonArray = cursor.getString(0);
        JSONArray array = new JSONArray(jsonArray);
        for(int i = 0; i < array.length(); i++) {
          String genre = array.getString(i);
          // Case-sensitive substring match; an empty searchQuery matches every genre.
          if(genre.contains(searchQuery)) {
            GenreCount foundGenre = null;
            // Linear search over the genres seen so far; a genre listed twice in one channel's
            // array is counted twice.
            for(int j = 0; j < genreCounts.size(); j++) {
              if (genreCounts.get(j).name.equals(genre)) {
                foundGenre = genreCounts.get(j);
                foundGenre.count++;
                break;
              }
            }
            if(foundGenre == null) {
              genreCounts.add(new GenreCount(genre, 1));
            }
          }
        }

      }
      catch (Exception e) {
        // A row whose text is not a valid JSON array is logged and skipped; the other rows still
        // count.
        AppUtils.log.error(e);
      }
    }
    SupportUtils.closeQuietly(cursor);

    // Orders by upper-cased name so case does not change the order, e.g. jazz sorts before Pop.
    Collections.sort(genreCounts, new Comparator() {
      @Override
      public int compare(Object genreCounts1, Object genreCounts2) {
        return compareByName((GenreCount) genreCounts1, (GenreCount) genreCounts2);
      }

      public int compareByName(GenreCount genreCount1, GenreCount genreCount2) {
        return(genreCount1.name.toUpperCase()).compareTo(genreCount2.name.toUpperCase());
      }
    });

    String[] columnNames = { "Name", "ChannelCount" };
    // Each row holds a genre name and how many entries listed it, e.g. arrays [Jazz, Pop] and
    // [Jazz] give Jazz 2 and Pop 1.
    MatrixCursor genreMatrixCursor = new MatrixCursor(columnNames);
    for(int i = 0; i < genreCounts.size(); i++) {
      GenreCount genreCount = genreCounts.get(i);
      genreMatrixCursor.addRow(new Object[] { (genreCount.name), (genreCount.count) });
    }

    return genreMatrixCursor;
  }

  static Cursor queryChannelsByGenre(Context context, String genre, String searchQuery, String sortColName, boolean isSortAsc) {
    // Argument order follows the placeholders: genre pattern, then country, then the optional
    // title.
    String sql = String.format(Locale.US, "Select * From %s Where %s Like ? And %s = ?", "RadioChannel", "GenreJsonArray", "CountryCode");
    String sortWay = "ASC";
    if( ! isSortAsc ) {
      sortWay = "DESC";
    }

    ArrayList<String> queryArgs = new ArrayList<>();


    // Matches the genre as a substring of the stored JSON text, so Rock also matches a channel
    // listing Punk Rock.
    queryArgs.add("%" + genre + "%");
    queryArgs.add(((String) Preferences.get(context, CommonApplication.country)));

    if(searchQuery != null && searchQuery.length() > 0) {
      sql = String.format(Locale.US, "%s And %s Like ?", sql, "Title");
      searchQuery = "%" + searchQuery + "%";
      queryArgs.add(searchQuery);
    }
    sql = String.format(Locale.US, "%s Order By %s COLLATE NOCASE %s", sql, sortColName, sortWay);

    final String[] argArray = new String[queryArgs.size()];
    final SQLiteDatabase db = AppDbHelper.getDatabase(context);
    return db.rawQuery(sql, queryArgs.toArray(argArray));
  }


  /**
   * StreamUrl is UNIQUE, so at most one row matches. The constructor reads the row at the first
   * position; with no row the result is null. The cursor is closed either way.
   */
  static RadioChannel findByStreamUrl(Context context, String streamUrl) {
    String sql = String.format(Locale.US, "Select * From %s Where %s = ?", "RadioChannel", "StreamUrl");
    final SQLiteDatabase db = AppDbHelper.getDatabase(context);
    Cursor cursor = db.rawQuery(sql, new String[] { streamUrl });
    final RadioChannel radioChannel = cursor.moveToFirst() ? new RadioChannel(cursor) : null;
    cursor.close();
    return radioChannel;
  }

  /**
   * Parses this channel's genre JSON; on any parse error it logs and returns null, so callers must
   * handle null.
   */
  String[] getGenres() {
    try {
      JSONArray array = new JSONArray(genreJsonArray);
      String[] genres = new String[array.length()];
      for(int i = 0; i < array.length(); i++) {
        String genre = array.getString(i);
        genres[i] = genre;
      }
      return genres;
    }
    catch (Exception e) {
      AppUtils.log.error(e);
    }
    return null;
  }

  public static String createTableSql() {
    // IF NOT EXISTS makes a repeat run on an existing table do nothing; StreamUrl is UNIQUE, which
    // findByStreamUrl relies on, and Rank defaults to 0.
    final String sql = String.format (
      Locale.US, "CREATE TABLE IF NOT EXISTS %s " +
        "(%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s INTEGER NOT NULL DEFAULT (0), %s TEXT NOT NULL, %s TEXT NOT NULL UNIQUE, " +
        "%s TEXT NOT NULL, %s TEXT NOT NULL)", "RadioChannel", "Id", "Title", "Rank", "GenreJsonArray", "StreamUrl",
      "CountryCode", "LogoUrl"
    );
    return sql;
  }

  /**
   * Mutable tally used by getGenreCounts: name is the genre text, and count grows by one per
   * matching entry.
   */
  static class GenreCount {
    String name;
    int count;

    GenreCount(String name, int count) {
      this.name = name;
      this.count = count;
    }
  }


}
