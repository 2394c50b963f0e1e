/*
 * Static helpers shared by the media screens: drawable id lists, JSON conversion,
 * removable-storage lookup, time formatting, volume clamping, row colouring and showing or hiding
 * the ad container. The methods don't depend on each other except through two links.
 * valueOrQuestionMarks delegates to valueOrDefault. loadBackImageIds and setTrackVolume report
 * failures through the shared static log, which must be set before they run.
 */
package com.priribex.commonmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import app.support.Preferences;

public abstract class AppUtils
{
    /**
     * Filled on the first call to getIconIds and kept for the life of the process; later calls
     * return the same list object.
     */
    private static ArrayList iconIds = new ArrayList();
    public static ArrayList getIconIds()
    {
        // The list is only filled while it is empty, so repeated calls don't append the nine ids
        // again.
        if (iconIds.size()==0)
        {
            iconIds.add(DrawableIds.icon1);
            iconIds.add(DrawableIds.icon2);
            iconIds.add(DrawableIds.icon3);
            iconIds.add(DrawableIds.icon4);
            iconIds.add(DrawableIds.icon5);
            iconIds.add(DrawableIds.icon6);
            iconIds.add(DrawableIds.icon7);
            iconIds.add(DrawableIds.icon8);
            iconIds.add(DrawableIds.icon9);
        }

        return iconIds;
    }

    /**
     * Stops the playback service before finishing the activity, so the service doesn't outlive the
     * screen that closes the app.
     */
    public static void stopAndFinish(Activity activity)
    {
        Intent intent = new Intent(activity, ServiceMain.class);
        activity.stopService(intent);
        activity.finish();
    }

    /**
     * Copies the elements in list order; an empty list gives an empty JSON array.
     */
    public static JSONArray toJsonArray(ArrayList list)
    {
        JSONArray jsonArray = new JSONArray();
        for(int i=0; i<list.size(); ++i)
        {
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }

    /**
     * Every catch block in these classes reports to this logger, so it must be non-null before any
     * of those paths run.
     */
    public static AppLogger log;

    /**
     * Returns the root of a removable volume, or an empty string when none is found. The first
     * pass scans the children of /storage. The second pass falls back to the app's per-volume
     * music directories.
     */
    public static String findExternalStoragePath(Context context)
    {
        String result = "";

        File storage = new File("/storage");
        File[] files = storage.listFiles();
        if (files!=null) {
            for (int i = 0; i < files.length; ++i) {
                if (files[i] == null) {
                    continue;
                }
                // The path is assigned before the test and cleared again on a miss, so a loop that
                // ends without a match leaves result empty.
                result = files[i].getAbsolutePath();
                // Skips the built-in and alias entries and any folder that can't be listed, such
                // as one without read access.
                if (!result.contains("emulated") && !result.contains("sdcard") && !result.contains("self") && new File(result).listFiles()!=null)
                {
                    break;
                }
                result = "";
            }
        }

        if (result.length()==0 && context!=null)
        {
            // Each secondary volume reports a directory deep inside itself; only its mount root is
            // wanted.
            files = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (files[i] == null || files[i].getAbsolutePath().contains("emulated")) {
                        continue;
                    }
                    // For a path such as /storage/VOLUME/Android/data/..., the split gives an
                    // empty first part, then "storage" and "VOLUME", so the candidate becomes
                    // /storage/VOLUME.
                    String[] parts = files[i].getAbsolutePath().split("/");
                    if (parts.length>=3)
                    {
                        String candidate = String.format(Locale.US, "/%s/%s", parts[1], parts[2]);
                        if (new File(candidate).listFiles()!=null)
                        {
                            return candidate;
                        }
                    }
                }
            }
        }

        return result;
    }


    public static String getMimeType(String extension)
    {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    /**
     * Reads the selected background image ids, stored as a JSON array string. If parsing or
     * casting fails, the exception is logged and the ids read so far are returned, possibly none.
     */
    public static ArrayList loadBackImageIds(Context context)
    {
        ArrayList list = new ArrayList();
        try
        {
            JSONArray jsonArray = new JSONArray((String) Preferences.getValue(context, CommonApplication.selectedBackImages));
            for(int i=0; i<jsonArray.length(); ++i)
            {
                list.add(jsonArray.getInt(i));
            }
            return list;
        }
        catch (Exception ex)
        {
            AppUtils.log.logException(ex);
        }
        return list;
    }


    /**
     * Uses hh:mm:ss from 3,599,001 ms upward and mm:ss below that. For example, 125,000 ms gives
     * "02:05" and 3,725,000 ms gives "01:02:05".
     */
    public static String formatDuration(long millis)
    {
        // The cut sits one second below an hour, so 3,599,500 ms already prints as "00:59:59"
        // rather than "59:59".
        if (millis> (60*60*1000-1000))
        {
            return String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }
        else
        {
            return String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }
    }

    static String valueOrQuestionMarks(String value)
    {
        return AppUtils.valueOrDefault(value, "???");
    }


    /**
     * Clamps volume to the range 0 to 1 before applying it; 1.5 becomes 1.0 and -0.2 becomes 0.0.
     * The clamped value is returned even when setVolume throws.
     */
    static float setTrackVolume(AudioTrack track, float volume)
    {
        if (volume>1) { volume = 1.0f; }
        else if (volume<0) { volume = 0.0f; }
        try
        {
            track.setVolume(volume);
        }
        catch (Exception ex)
        {
            AppUtils.log.logException(ex);
        }
        return volume;
    }


    /**
     * The active row gets a solid dark background. Other rows alternate between a translucent
     * black tint (alpha 0x35) on even numbers and full transparency on odd ones.
     */
    public static void highlightRow(View itemView, int rowNumber, int activeRowNumber)
    {
        if (rowNumber == activeRowNumber)
        {
            itemView.setBackgroundColor(Color.parseColor("#111111"));
        }
        else
        {
            itemView.setBackgroundColor(Color.parseColor(rowNumber % 2 == 0 ? "#35000000" : "#00000000"));
        }
    }


    /**
     * Treats null, whitespace-only and "<unknown>" in any letter case as missing and returns the
     * default in their place.
     */
    static String valueOrDefault(String value, String defaultValue)
    {
        if (value==null || value.trim().length()==0 || value.toLowerCase().equals("<unknown>"))
        {
            return defaultValue;
        }
        return value;
    }

    /**
     * Hides the ad container when BillingManager grants access and shows it otherwise. A null view
     * is ignored, but a non-null view must contain the container.
     */
    static void updateVisibility(View view)
    {
        if (view==null)
        {
            return;
        }

        View adContainer = view.findViewById(ViewIds.adContainer);
        boolean hasAccess = BillingManager.hasAccess(view.getContext());
        adContainer.setVisibility(hasAccess?View.GONE:View.VISIBLE);
    }
}
