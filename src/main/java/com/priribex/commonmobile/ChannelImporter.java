/*
 * Imports radio channels in the background from an encrypted asset into the RadioChannel table.
 * importChannels hands a task to a TaskRunner. The task skips the work when a stored preference
 * shows this asset was already imported. Otherwise it decrypts the asset to a text file, replaces
 * every table row inside one transaction, and inserts one row per line. Results go back through
 * the ImportListener: onStart first, onSuccess after decryption, onProgress while lines are read,
 * onFinished with the count and per-line errors, and onError at the end.
 */
package com.priribex.commonmobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

import support.BackgroundTask;
import support.FileCrypto;
import support.IoUtils;
import app.support.Preferences;
import support.TaskRunner;

public abstract class ChannelImporter {
    /**
     * With force set, the channels are imported again even if this asset was already
     * imported.
     */
    static void importChannels(boolean force, ImportListener listener) {
        new TaskRunner(new ChannelImportTask(listener,force)).start();
    }

    /**
     * Every callback is invoked from inside doInBackground. getContext supplies the Context used
     * for preferences, assets, files and the database.
     */
    public interface ImportListener {
        /**
         * @param addedChannelsCount number of new channels added
         * @param errors list of errors occurred during import
         */
        void onFinished(int addedChannelsCount,
                        ArrayList errors);

        void onProgress(double percent);

        Context getContext();

        void onStart();

        /**
         * Receives null when a run ended without a recorded exception, including the
         * already-imported early exit, so a null argument does not mean failure.
         */
        void onError(Exception error);

        void onSuccess();
    }

    static class ChannelImportTask extends BackgroundTask {
        final ImportListener listener;
        final boolean force;

        ChannelImportTask(ImportListener listener, boolean force) {
            super();
            this.listener = listener;
            this.force = force;
        }

        @Override
        public Object doInBackground(Object... objects) {
            InputStream encryptedStream = null;
            listener.onStart();

            String dbFileName = (String) Preferences.get(listener.getContext(),CommonApplication.lastUpdatedDbFileName);
            // The import is skipped when the last imported file name matches this asset, unless
            // force is set. This path returns before the try, so no stream is opened.
            if (dbFileName.equals("export_3.enc") && !force) {
                listener.onError(null);
                return null;
            }
            Exception exception = null;
            try {
                Context context = listener.getContext();
                if (context == null) {
                    exception = new Exception("Context is NULL!");
                    // Returning here still runs the finally block, which reports this exception
                    // through onError.
                    return null;
                }

                AssetManager assets = context.getAssets();

                encryptedStream = assets.open("export_3.enc");

                File fileText = new File(context.getFilesDir(), "export.text");
                if (fileText.exists()) // delete previous output if any
                {
                    if (!fileText.delete()) {
                        exception = new Exception("fileText exists! But can't delete!");
                        return null;
                    }
                }

                //expect array size = 7 in following order:
                //  ID,Title,GenreJSON,RANK,StreamURL,LogoURL,CountryCode


                exception = FileCrypto.decryptToFile(encryptedStream, true, fileText, "YOUR_16_BYTE_KEY", null);
                if (exception != null) {
                    return null;
                }
                // Marks a successful decryption only; the database work below can still fail.
                listener.onSuccess();

                // A one-element array lets the anonymous callback increment a count that stays
                // readable after readLines returns.
                final int[] addedChannelsCount = {0};
                final ArrayList errors = new ArrayList();
                SQLiteDatabase database = AppDbHelper.getDatabase(context);
                database.beginTransaction();
                // Every row is deleted inside the same transaction, so the table is replaced, not
                // merged, and the change is committed only if the whole read succeeds.
                database.delete("RadioChannel",null,null);
                exception = FileCrypto.readLines(fileText, new FileCrypto.LineCallback() {
                    // Starts at 0, so the first processed line always reports progress.
                    long lastReportTime = 0;

                    @Override
                    public void onLine(String currentLine) {
                        // A failure on any line, such as malformed JSON, a missing field or a
                        // non-numeric id, is added to errors, and reading continues with the next
                        // line.
                        try {
                            JSONArray jsonArray = new JSONArray(currentLine);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("Id", jsonArray.getInt(0));
                            // Html.fromHtml decodes entities and markup in the title and genre
                            // text, so plain strings are stored.
                            contentValues.put("Title", Html.fromHtml(jsonArray.getString(1)).toString());
                            contentValues.put("GenreJsonArray", Html.fromHtml(jsonArray.getString(2)).toString());
                            contentValues.put("Rank", jsonArray.getInt(3));
                            contentValues.put("StreamUrl", jsonArray.getString(4));
                            contentValues.put("LogoUrl", jsonArray.getString(5));
                            contentValues.put("CountryCode", jsonArray.getString(6));

                            long returnValue = database.insert("RadioChannel", null, contentValues);
                            // insert returns -1 on failure, so this message always reads RowID =
                            // -1.
                            if (returnValue == -1) { //InsertFailed
                                errors.add(new Exception("Insert Failed " + "RowID = "+returnValue));
                            } else {
                                addedChannelsCount[0]++;
                            }

                            long timePassed;
                            // semantic of 2 subsequent calls < 300ms to listener.onProgress will be DISCARDED
                            timePassed = System.currentTimeMillis() - lastReportTime;
                            if (timePassed > 300) {
                                // Progress is the number of processed lines, successes plus
                                // errors, divided by a fixed 55,000. For example, 11,000 lines
                                // report 0.2, and the value goes above 1 if more lines than that
                                // are read.
                                listener.onProgress((double) (errors.size() + addedChannelsCount[0]) / 55_000);
                                lastReportTime = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            errors.add(e);
                        }
                    }
                });
                // A read that fails partway rolls back, so the old rows stay and the asset is not
                // marked imported; the finally block reports the exception.
                if (exception != null) {
                    database.endTransaction();
                    return null;
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                // The asset name is recorded only after a fully clean import, so an import with
                // any line error runs again next time even without force.
                if (errors.size() == 0) {
                    Preferences.put(listener.getContext(),CommonApplication.lastUpdatedDbFileName, "export_3.enc");
                }
                listener.onFinished(addedChannelsCount[0], errors);

            } catch (Exception e) {
                exception = e;
            } finally {
                IoUtils.closeQuietly(encryptedStream);
                // Runs after every path through the try, success included, and passes null when no
                // exception was set.
                listener.onError(exception);
            }
            return null;
        }
    }
}
