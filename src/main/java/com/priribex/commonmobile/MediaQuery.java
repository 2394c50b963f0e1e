/*
 * Queries the device media store for audio files whose stored path starts with a given folder
 * path, sorted by that path.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.Locale;

abstract class MediaQuery
{
    static Cursor queryTracksInFolder(Context context, String folderPath){
        // Doubling each single quote keeps the path inside the quoted SQL literal built below.
        folderPath = folderPath.replaceAll("'", "''");

        // The doubled percent sign formats to one literal percent, so LIKE matches the folder
        // prefix.
        String where = String.format(Locale.US, "%s LIKE '%s%%'",
                MediaStore.Audio.Media.DATA, folderPath);

        return  context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                where, null, MediaStore.Audio.Media.DATA);
    }
}
