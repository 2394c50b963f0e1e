/*
 * Stores the play queue as rows of TableQueue, each pairing a unique PlayOrder position with a
 * track id and its source name. The enqueue methods either clear the queue or continue after the
 * highest PlayOrder from maxPlayOrder. They then insert rows in a transaction and return how many
 * went in. loadQueue reads the rows back in PlayOrder order, and createTableSql gives the schema
 * this numbering relies on.
 */
package com.priribex.commonmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Locale;

abstract class PlayQueueDb {

  static Cursor loadQueue(Context context) {
    // Rows come back in ascending PlayOrder; the cursor is returned open, and this method does not
    // close it.
    final String sql = String.format(Locale.US, "Select * From %s Order By %s", "TableQueue", "PlayOrder");
    final SQLiteDatabase database = AppDbHelper.getDatabase(context);
    return database.rawQuery(sql, null);
  }

  static int maxPlayOrder(Context context) {
    final String sql = String.format(Locale.US, "Select Max(%s) From %s", "PlayOrder", "TableQueue");
    final SQLiteDatabase database = AppDbHelper.getDatabase(context);
    final Cursor queueCursor = database.rawQuery(sql, null);

    // -1 is kept only when there is no cursor or no first row; callers add one to the result to
    // get the next position.
    int result = -1;
    if(queueCursor != null) {
      if(queueCursor.moveToFirst()) {
        //  NOTE 'column index zero' is MAX of PlayOrder
        result = queueCursor.getInt(0);
      }
      queueCursor.close();
    }
    return result;
  }

  static int enqueueCursor(Context context, LibraryType libraryType, Cursor sourceCursor, boolean append) {
    int enqueuedRow = 0;

    // A null, closed or empty source returns before clearing, so the existing queue stays as it
    // is.
    if(sourceCursor == null || sourceCursor.isClosed() || sourceCursor.getCount() == 0) {
      return 0;
    }

    // prepare enqueue
    int playOrder = -1;

    // Appending continues after the highest position: with a maximum of 4, the increment below
    // makes the first new row 5. Replacing clears the queue and starts from -1, so the first row
    // gets 0.
    if(append) {
      playOrder = maxPlayOrder(context);
    }
    else {
      // The clear is its own delete, run outside the transaction begun below.
      clearQueue(context);
    }

    final SQLiteDatabase database = AppDbHelper.getDatabase(context);

    // Begun before the try, so the finally block always ends a transaction that was begun.
    database.beginTransaction();

    try {
      // prepare source
      String sourceIdColumnName = null;
      TrackSource trackSource = null;

      // Picks which source column supplies TrackId: the file path for track lists, the stream URL
      // for radio, and the stored TrackId for favourites.
      if(libraryType.isAnyTrackList()) {
        sourceIdColumnName = MediaStore.Audio.Media.DATA;
        trackSource = TrackSource.LOCAL_DISK;
      }
      else if(libraryType.isRadio()) {
        sourceIdColumnName = "StreamUrl";
        trackSource = TrackSource.INTERNET_RADIO;
        // A favourites type that also reports as radio reads TrackId instead of StreamUrl.
        if (libraryType == LibraryType.Favourite) {
          sourceIdColumnName = "TrackId";
        }
      }
      else if(libraryType == LibraryType.Favourite) {
        sourceIdColumnName = "TrackId";
      }
      else {
        // Unsupported types insert nothing; the finally block still ends the transaction.
        return 0;
      }

      sourceCursor.moveToFirst();
      playOrder++;

      while (true) {

        // Favourites can mix sources, so each row's source is read from its TrackRecord rather
        // than fixed for the whole list.
        if (libraryType == LibraryType.Favourite) {
          // read from cursor
          TrackRecord record = new TrackRecord(sourceCursor);
          trackSource = record.trackKey.source;
        }

        // prepare value
        final ContentValues values = new ContentValues();
        values.put("PlayOrder", playOrder);
        values.put("TrackSource", trackSource.name());
        values.put("TrackId", sourceCursor.getString(sourceCursor.getColumnIndex(sourceIdColumnName)));

        //  insert
        database.insertOrThrow("TableQueue", null, values);
        enqueuedRow++;
        playOrder++;

        //  loop
        if( ! sourceCursor.moveToNext() ) {
          // cursor end
          break;
        }
      }
    }
    catch(Exception e) {
      // A failure stops the loop; rows inserted before it are still committed by the finally
      // block, and the returned count includes them.
      AppUtils.log.error(e);
    }
    finally {
      database.setTransactionSuccessful();
      database.endTransaction();
    }

    return enqueuedRow;
  }

  /**
   * Builds each TrackId by joining album and the first column with a slash, e.g. album /music/a
   * and file x.mp3 give /music/a/x.mp3.
   */
  static int enqueueLocalFiles(Context context, String album, MatrixCursor songCursor, boolean append) {
    int enqueuedRow = 0;

    int playOrder = 0;

    // There is no empty check here, so replacing with an empty cursor still clears the queue.
    if(append) {
      playOrder = maxPlayOrder(context) + 1;
    }
    else {
      clearQueue(context);
    }

    final SQLiteDatabase database = AppDbHelper.getDatabase(context);

    database.beginTransaction();

    // Each row has its own try, so a failed insert is logged and skipped while the rest continue
    // in the same transaction.
    for(int counter = 0; counter < songCursor.getCount(); counter++) {
      try {
        // move cursor
        songCursor.moveToPosition(counter);
        final ContentValues values = new ContentValues();
        values.put("PlayOrder", playOrder);
        // The position advances before the insert, so a failed row leaves a gap in PlayOrder
        // instead of its number being reused.
        playOrder++;
        values.put("TrackSource", TrackSource.LOCAL_DISK.name());
        values.put("TrackId", album + "/" + songCursor.getString(0));

        //  insert
        database.insertOrThrow("TableQueue", null, values);
        enqueuedRow++;
      }
      catch (Exception e) {
        AppUtils.log.error(e);
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();

    return enqueuedRow;
  }

  static int enqueueItems(Context context, ArrayList<MediaLocation> entryList, boolean append) {
    int enqueuedRow = 0;

    // An empty list returns before clearing, leaving the current queue intact.
    if(entryList.size() == 0) {
      return 0;
    }

    // check max playOrder
    int playOrder = -1;
    if(append) {
      playOrder = maxPlayOrder(context);
    }
    else {
      clearQueue(context);
    }

    final SQLiteDatabase database = AppDbHelper.getDatabase(context);

    try {
      playOrder++;
      database.beginTransaction();

      for(int counter = 0; counter < entryList.size(); counter++) {
        // Per-item failures are logged and skipped; because playOrder has already advanced, a
        // skipped item leaves a gap.
        try {
          // read from list
          MediaLocation item = entryList.get(counter);

          // prepare value
          final ContentValues values = new ContentValues();
          values.put("PlayOrder", playOrder);
          playOrder++;
          values.put("TrackId", item.path);
          values.put("TrackSource", item.source.name());

          //  insert
          database.insertOrThrow("TableQueue", null, values);
          enqueuedRow++;
        }
        catch(Exception e) {
          AppUtils.log.error(e);
        }
      }
      // Reached after the loop completes, since item errors are caught inside it.
      database.setTransactionSuccessful();
    }
    catch(Exception e) {
      AppUtils.log.error(e);
    }
    finally {
      database.endTransaction();
    }
    return enqueuedRow;
  }

  static int clearQueue(Context context) {
    // Deletes every row and returns the count that the delete reports.
    return AppDbHelper.getDatabase(context).delete("TableQueue", null, null);
  }

  static String createTableSql() {
    // PlayOrder is UNIQUE, so inserting a position already in use makes insertOrThrow throw, which
    // the enqueue methods catch and log.
    return String.format(
      Locale.US,
      "Create Table %s (%s INTEGER UNIQUE NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL)",
      "TableQueue", "PlayOrder", "TrackId", "TrackSource");
  }

}
