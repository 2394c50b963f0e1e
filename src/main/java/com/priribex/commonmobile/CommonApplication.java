/*
 * Base Application that stores a weak reference to itself on start, asks the Play services
 * provider installer to update the security provider, and holds app-wide state as statics. Each
 * Preferences field pairs a key string with a default value; FavouriteFragment, for example, reads
 * and writes topVisibleItemIndex through Preferences.get and Preferences.put with a Context. The
 * class also holds one shared SampleBuffer and two sleep-timer fields that live only in memory.
 */
package com.priribex.commonmobile;

import android.app.Application;

import app.support.Preferences;

import com.google.android.gms.security.ProviderInstaller;
import com.priribex.commonmobile.controls.SeekBarRectangular;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class CommonApplication extends Application {

    /**
     * Raw weak reference to the running Application; null until onCreate runs, and it does not
     * keep the Application alive.
     */
    static WeakReference appRef;

    public static Preferences gmailId = new Preferences("SiGMailID", "");
    public static Preferences lastUpdatedDbFileName = new Preferences("SiLastUpdatedDBFileName", "");
    public static Preferences country = new Preferences("SiCountry", "");
    public static Preferences vibrate = new Preferences("SiVibrate", true);
    public static Preferences fullScreenAdShownMilli = new Preferences("SiFullScreenAdShownMilli", 0L);
    public static Preferences channelSorting = new Preferences("SiChannelSorting", "Rank");

    /**
     * Default is every icon id written as a JSON array and then stored as its string form.
     */
    public static Preferences selectedBackImages = new Preferences("SiSelectedBackImages", AppUtils.toJsonArray(AppUtils.getIconIds()).toString());

    /**
     * The next three defaults all come from QualityLevel.BETTER, so the stored level, bitrate and
     * encoding option agree with each other on first run.
     */
    public static Preferences recordingQuality = new Preferences("SiRecordingQuality", QualityLevel.BETTER.name());
    public static Preferences selectedBitrate = new Preferences("SiSelectedBitrate", QualityLevel.BETTER.bitrate.name());
    public static Preferences selectedEncodingQuality = new Preferences("SiSelectedEncodingQuality", QualityLevel.BETTER.option.name());

    public static Preferences homeFolderItems = new Preferences("SiHomeFolderItems", "");
    /**
     * Default -1 lies outside the range of zero-based queue positions.
     */
    public static Preferences lastPlayedQueuePosition = new Preferences("SiLastPlayedQueuePosition", -1);
    public static Preferences lastPlayedTrackTitle = new Preferences("SiLastPlayedTrackTitle", "");
    public static Preferences selectedFragmentIndex = new Preferences("SiSelectedFragmentIndex", 0);
    /**
     * A JSON object stored as a string, keyed by library type name; FavouriteFragment adds a
     * "Favourite" entry holding its first visible row, for example {"Favourite":7}.
     */
    public static Preferences topVisibleItemIndex = new Preferences("SiTopVisibleItemIndex", new JSONObject().toString());

    public static Preferences soundPresetFilesCopied = new Preferences("SiSoundPresetFilesCopied", false);
    public static Preferences lastSelectedPresetName = new Preferences("SiLastSelectedPresetName", "Rock");
    public static Preferences deviceSpecificPreset = new Preferences("SiDeviceSpecificPreset", new JSONObject().toString());

    public static Preferences repeatMode = new Preferences("SiRepeatMode", RepeatMode.OFF.name());
    public static Preferences shuffleMode = new Preferences("SiShuffleMode", ShuffleMode.OFF.name());

    /**
     * Default 3000 ms, which is three seconds.
     */
    public static Preferences crossFadeDurationMilli = new Preferences("SiCrossFadeDurationMilli", 3000L);
    public static Preferences seekBarSampleType = new Preferences("SiSeekBarSampleType", SeekBarRectangular.DisplayMode.BAR.name());

    public static Preferences pan = new Preferences("SiPAN", 0.0f);
    public static Preferences lastAdShownMilli = new Preferences("SiLAS", 0L);
    public static Preferences alarmRequestedData = new Preferences("SiAlarmRequestedData", new JSONObject().toString());
    public static Preferences alarmRunningData = new Preferences("SiAlarmRunningData", new JSONObject().toString());

    public static final SampleBuffer sampleBuffer = new SampleBuffer();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the provider install, so the reference exists even if that install fails.
        appRef = new WeakReference(this);

        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception ex) {
            AppUtils.log.error(ex);
        }
    }

    /**
     * Plain statics with no Preferences backing, so both return to these values whenever the
     * process restarts.
     */
    public static long sleepTimerMilli = 0;
    public static boolean sleepTimerClosesApp = false;
}
