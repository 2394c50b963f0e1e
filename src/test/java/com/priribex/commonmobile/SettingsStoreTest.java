/*
 * Robolectric tests for EffectStore's saved effect presets, DaySchedule's next trigger time, and
 * ChannelImporter's outcome as reported to its listener. Effect tests write through EffectStore
 * and then pick the preset to read back by setting lastSelectedPresetName in Preferences, so the
 * preference must be set before each load. Schedule tests compare nextTriggerMillis with times
 * built by at from the current clock, and import tests wait on the listener through runImport.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.support.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {
    /**
     * The Robolectric application, passed to every store, preference and database call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void presetIsSavedAndLoadedBack() {
        // One entry per EffectType but one, the length loadCurrentEffects returns; alternating
        // flags and levels of -5.5, -4.5 and so on make any swapped or shifted index fail the
        // comparison.
        EffectState[] effects = new EffectState[EffectType.values().length - 1];
        for (int i = 0; i < effects.length; i++) effects[i] = new EffectState(i % 2 == 0, i - 5.5f);
        assertTrue(EffectStore.saveSoundEffects(context, effects));

        // The load reads the preset named by this preference, so the default name is selected to
        // read back what was just saved.
        Preferences.set(context, CommonApplication.lastSelectedPresetName, EffectStore.defaultPresetName);
        EffectState[] loaded = EffectStore.loadCurrentEffects(context);
        assertEquals(effects.length, loaded.length);
        for (int i = 0; i < effects.length; i++) {
            assertEquals(effects[i].enabled, loaded[i].enabled);
            assertEquals(effects[i].level, loaded[i].level, 0f);
        }
    }

    /**
     * Milliseconds of the given day at hour:minute with seconds and milliseconds zeroed, built on
     * a clone so the caller's Calendar stays as it was.
     */
    private static long at(Calendar day, int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void oneOffAndRepeatingSchedulesFindTheirNextTime() {
        Calendar now = Calendar.getInstance();
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.HOUR_OF_DAY, 1);
        // No day is set, so the schedule is a one-off; an hour ahead means it fires at that time
        // on later's date, which is tomorrow when now is past 23:00.
        DaySchedule once = new DaySchedule(1, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), "", "");
        assertEquals(at(later, once.hour, once.minute), (long) once.nextTriggerMillis());

        Calendar earlier = (Calendar) now.clone();
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        // Moved to an hour ago. At 14:20 that is 13:20, already passed, so TomorrowOnly and
        // tomorrow at 13:20; at 00:30 it is 23:30, still ahead today, so TodayOnly, and earlier,
        // pushed a day, is today.
        once.hour = earlier.get(Calendar.HOUR_OF_DAY);
        once.minute = earlier.get(Calendar.MINUTE);
        earlier.add(Calendar.DATE, 1);
        assertEquals(now.get(Calendar.HOUR_OF_DAY) > 0 ? DaySchedule.RepeatMode.TomorrowOnly : DaySchedule.RepeatMode.TodayOnly, once.resolveMode());
        assertEquals(at(earlier, once.hour, once.minute), (long) once.nextTriggerMillis());

        // Every week on the day after tomorrow, and on today's weekday once today's time has passed.
        DaySchedule weekly = new DaySchedule(2, 3, 15, "", "");
        Calendar day = (Calendar) now.clone();
        day.add(Calendar.DATE, 2);
        // DAY_OF_WEEK runs from 1 for Sunday while days is indexed from 0, hence the minus one.
        weekly.days[day.get(Calendar.DAY_OF_WEEK) - 1] = true;
        assertEquals(DaySchedule.RepeatMode.EverySpecificDay, weekly.resolveMode());
        assertEquals(at(day, 3, 15), (long) weekly.nextTriggerMillis());

        // Today's weekday at the hour-ago time: past midnight's first hour that time has gone, so
        // the next trigger is seven days on; in the first hour it is 23:xx, still ahead today, so
        // zero days.
        DaySchedule today = new DaySchedule(3, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE), "", "");
        today.days[now.get(Calendar.DAY_OF_WEEK) - 1] = true;
        Calendar expected = (Calendar) now.clone();
        expected.add(Calendar.DATE, now.get(Calendar.HOUR_OF_DAY) > 0 ? 7 : 0);
        assertEquals(at(expected, today.hour, today.minute), (long) today.nextTriggerMillis());
    }

    /**
     * Returns the exception handed to onError, which may be null; only onError releases the latch,
     * so the import must end there within 10 seconds or the assertion fails.
     */
    private Exception runImport() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand back the value this method returns.
        final Exception[] reported = new Exception[1];
        ChannelImporter.importChannels(false, new ChannelImporter.ImportListener() {
            public void onFinished(int addedChannelsCount, ArrayList errors) {}
            public void onProgress(double percent) {}
            public Context getContext() { return context; }
            public void onStart() {}
            public void onSuccess() {}
            public void onError(Exception error) {
                reported[0] = error;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return reported[0];
    }

    @Test
    public void importerSkipsAnImportedAssetAndReportsOneItCannotRead() throws Exception {
        // A RadioChannel row put in place before the import, to be found again afterwards by its
        // stream URL.
        ContentValues values = new ContentValues();
        values.put("Id", 1);
        values.put("Title", "Kept");
        values.put("GenreJsonArray", "[]");
        values.put("StreamUrl", "http://127.0.0.1/1");
        values.put("LogoUrl", "");
        values.put("CountryCode", "de");
        AppDbHelper.closeDatabase();
        AppDbHelper.getDatabase(context).insert("RadioChannel", null, values);

        // The first run reports an exception, leaves lastUpdatedDbFileName empty and keeps the row
        // inserted above with its title.
        assertNotNull(runImport());
        assertEquals("", Preferences.get(context, CommonApplication.lastUpdatedDbFileName));
        assertEquals("Kept", RadioChannel.findByStreamUrl(context, "http://127.0.0.1/1").title);

        // With export_3.enc recorded as the last updated file, the run reaches onError with null,
        // that is, without an exception.
        Preferences.set(context, CommonApplication.lastUpdatedDbFileName, "export_3.enc");
        assertNull(runImport());
    }

    @Test
    public void anEffectChangedWhileTheSelectedPresetIsMissingIsSavedOverNeutralEffects() {
        // A logger proxy whose handler does nothing and returns null, set in place of AppUtils.log
        // for this test.
        AppUtils.log = (AppLogger) Proxy.newProxyInstance(AppLogger.class.getClassLoader(), new Class[]{AppLogger.class}, (proxy, method, args) -> null);
        // No preset carries this name; the update still succeeds and, as the load of the default
        // preset below shows, lands there with BassBoost on at 6, Virtual3D off and ReverbSpread
        // at its default.
        Preferences.set(context, CommonApplication.lastSelectedPresetName, "Deleted");
        assertTrue(EffectStore.updateSoundEffect(context, EffectType.BassBoost.index, true, 6f));
        Preferences.set(context, CommonApplication.lastSelectedPresetName, EffectStore.defaultPresetName);
        EffectState[] saved = EffectStore.loadCurrentEffects(context);
        assertEquals(EffectType.values().length - 1, saved.length);
        assertTrue(saved[EffectType.BassBoost.index].enabled);
        assertEquals(6f, saved[EffectType.BassBoost.index].level, 0f);
        assertFalse(saved[EffectType.Virtual3D.index].enabled);
        assertEquals(EffectType.ReverbSpread.defaultValue, saved[EffectType.ReverbSpread.index].level, 0f);
    }
}
