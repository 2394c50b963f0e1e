/*
 * Robolectric tests of ServiceMain as a client sees it: a MediaBrowserCompat bound to the created
 * service, a MediaControllerCompat on its session, and a list that records session events. setUp
 * must run in order: stations, the Hls move, the fast-scroll receiver, Glide, then service
 * creation, binding and connection; tearDown disconnects the browser before it destroys the
 * service and the stations. Tests browse lists, send custom actions and then poll with until for
 * state, metadata or events, because the engine runs on its own threads.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.paging.PositionalDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.support.BundleBuilder;
import app.support.Preferences;

/**
 * The media service as the app joins it: browsed through MediaChildrenLoader over a
 * MediaBrowserCompat, driven and watched through a MediaControllerCompat, with PlaybackEngineTest's
 * stations (One, Two, Three of "de" on 127.0.0.1; Hls is moved to "fr").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {PlaybackEngineTest.Speaker.class, SessionService.class, SessionService.Controller.class})
public class ServiceMainTest {
    // This owns the test stations and their database, and its setUp and tearDown are called from
    // this class's own.
    private final PlaybackEngineTest stations = new PlaybackEngineTest();
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceMain> service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    // Each entry is {name, extras}, and every access locks the list.
    private final List<Object[]> events = new ArrayList<>();
    // This holds the last fast-scroll broadcast: extra "1" holds the labels and "2" the row
    // positions.
    private Intent fastScroll;
    // This holds the total count that the last browse reported.
    private int total;

    @Before
    public void setUp() throws Exception {
        stations.setUp();
        // Moving Hls to "fr" leaves only One, Two and Three under "de".
        update("Hls", "CountryCode", "fr");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fastScroll = intent;
            }
        }, new IntentFilter("BROADCAST_FAST_SCROLL_DATA"));
        // The app's screens start Glide on the main thread before anything plays; first started on
        // the engine's thread, Glide 4.11 can deadlock its application request manager.
        GlideAccess.getGlideRequests(context);
        service = Robolectric.buildService(ServiceMain.class).create();
        ComponentName name = new ComponentName(context, ServiceMain.class);
        // The shadow hands the service's own binder, for the browser interface, to any bindService
        // call for this component, so the browser can connect without a real bind.
        shadowOf(context).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(context, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        until(browser::isConnected);
        controller = new MediaControllerCompat(context, browser.getSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onSessionEvent(String event, Bundle extras) {
                synchronized (events) {
                    events.add(new Object[]{event, extras});
                }
            }
        });
    }

    @After
    public void tearDown() {
        browser.disconnect();
        service.destroy();
        stations.tearDown();
    }

    // This sets one column of the RadioChannel row with that title; a title that matches no row
    // changes nothing.
    static void update(String title, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        AppDbHelper.getDatabase(RuntimeEnvironment.getApplication()).update("RadioChannel", values, "Title=?", new String[]{title});
    }

    /** Runs the main looper, and lets the engine's threads run, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The loop polls at most 1500 times, each time advancing the main looper 20 ms and
        // sleeping 20 ms, so a wait fails after 30 s of looper time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The first page of a list, as a screen loads it; total is the count the service reports. */
    private List<String> browse(LibraryType type, String genre, String search, String sort) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // This asks for the first page, from position 0 with 20 items. The titles come back
        // through the callback, so the method waits for them, and a list that is really empty
        // would time out.
        new MediaChildrenLoader(browser, type, genre, search, sort, true).loadInitial(new PositionalDataSource.LoadInitialParams(0, 20, 20, false),
                new PositionalDataSource.LoadInitialCallback() {
                    @Override
                    public void onResult(List data, int position, int totalCount) {
                        for (Object item : data)
                            titles.add(((MediaBrowserCompat.MediaItem) item).getDescription().getTitle().toString());
                        total = totalCount;
                    }

                    @Override
                    public void onResult(List data, int position) {
                    }
                });
        until(() -> !titles.isEmpty());
        return titles;
    }

    /** Sends a screen's custom action; session events from before it are dropped. */
    private void action(String action, Object... keysAndValues) {
        synchronized (events) {
            events.clear();
        }
        BundleBuilder extras = new BundleBuilder();
        // Keys and values alternate; an odd count throws when the last key has no value.
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putValue((String) keysAndValues[i], keysAndValues[i + 1]);
        controller.getTransportControls().sendCustomAction(action, extras.getBundle());
    }

    /** Takes the first session event of that name since the last action. */
    private Bundle event(String name) throws InterruptedException {
        // The one-element array lets the lambda hand the match out. Removing the match from events
        // makes a later call wait for a new event of that name.
        Object[][] found = new Object[1][];
        until(() -> {
            synchronized (events) {
                for (Object[] event : events)
                    if (event[0].equals(name)) found[0] = event;
                return found[0] != null && events.remove(found[0]);
            }
        });
        return (Bundle) found[0][1];
    }

    private int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private String title() {
        MediaMetadataCompat metadata = controller.getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private void awaitPlaying(String title) throws InterruptedException {
        until(() -> title.equals(title()) && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /** Taps the station in the channel list sorted by rank. */
    private void play(String title) throws InterruptedException {
        List<String> list = browse(LibraryType.RadioAllChannels, "", "", "Rank");
        // The station is opened by its index in the rank-sorted list, which is 1 for Two: "0" is
        // the list type, "1" the index, "2" true and "3" the title.
        action("MESSAGE_TRACK_OPEN_1", "0", LibraryType.RadioAllChannels.name(), "1", list.indexOf(title), "2", true, "3", title);
        awaitPlaying(title);
    }

    private Notification notification() {
        // This reads the notification posted under the fixed id 3831001.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3831001);
    }

    @Test
    public void theCountrysChannelsBrowseByRankOrTitleWithSearchTextAndAFastScrollIndex() throws Exception {
        assertEquals(Arrays.asList("One", "Two", "Three"), browse(LibraryType.RadioAllChannels, "", "", "Rank"));
        assertEquals(3, total);
        // Browsing also broadcasts fast-scroll data, and by rank the labels are the rank numbers.
        assertEquals(Arrays.asList("1", "2", "3"), fastScroll.getSerializableExtra("1"));
        Preferences.set(context, PrefKeys.channelSorting, "Title");
        assertEquals(Arrays.asList("One", "Three", "Two"), browse(LibraryType.RadioAllChannels, "", "", "Title"));
        assertEquals(Arrays.asList("O", "T"), fastScroll.getSerializableExtra("1"));
        // By title the labels are first letters: O at row 0 and T at row 1, where Three starts.
        assertEquals(Arrays.asList(0, 1), fastScroll.getSerializableExtra("2"));
        // Search "t" keeps Three and Two, matching regardless of case, drops One, and sets total
        // to 2.
        assertEquals(Arrays.asList("Three", "Two"), browse(LibraryType.RadioAllChannels, "", "t", "Title"));
        assertEquals(2, total);

        // 23 channels by rank: every second row is numbered, 12 entries and not 23.
        for (int i = 4; i <= 23; i++) {
            // Each added station needs a rank, an empty genre array, a stream URL and country "de"
            // to join the same list.
            ContentValues values = new ContentValues();
            values.put("Title", "Station " + i);
            values.put("Rank", i);
            values.put("GenreJsonArray", "[]");
            values.put("StreamUrl", "http://127.0.0.1/more/" + i);
            values.put("LogoUrl", "");
            values.put("CountryCode", "de");
            AppDbHelper.getDatabase(context).insert("RadioChannel", null, values);
        }
        // Sorting is set back to Rank before this browse, because the earlier step saved Title.
        Preferences.set(context, PrefKeys.channelSorting, "Rank");
        browse(LibraryType.RadioAllChannels, "", "", "Rank");
        assertEquals(23, total);
        assertEquals(12, ((List<?>) fastScroll.getSerializableExtra("1")).size());
    }

    @Test
    public void theControllersTransportMovesThroughTheQueueAndUnpluggedHeadphonesPause() throws Exception {
        play("Two");
        controller.getTransportControls().pause();
        until(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        controller.getTransportControls().play();
        awaitPlaying("Two");
        controller.getTransportControls().skipToNext();
        awaitPlaying("Three");
        controller.getTransportControls().skipToPrevious();
        awaitPlaying("Two");
        // ACTION_AUDIO_BECOMING_NOISY, the broadcast for unplugged headphones, must pause
        // playback.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        until(() -> state() == PlaybackStateCompat.STATE_PAUSED);
    }

    /** Taps a notification button: the receiver starts the service with the button's action, which is handed to it. */
    private void press(int button) throws Exception {
        shadowOf(context).clearStartedServices();
        notification().actions[button].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow only records the started service, so its intent is run through onStartCommand
        // by hand with start id 1.
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 1);
    }

    private void mediaButton(int keyCode) throws Exception {
        // Only a key-down event is sent, addressed to this package.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName()).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    @Test
    public void notificationButtonsAndMediaButtonsWork() throws Exception {
        play("Two");
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        until(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // one step back, still paused
        until(() -> "One".equals(title()) && state() == PlaybackStateCompat.STATE_PAUSED);
        // After a second of real time and an idle, the player is still on One and paused, so
        // previous did not resume playback.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", title());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // Button 3 closes: the service tells the activity to close and stops itself.
        press(3);
        event("MESSAGE_CLOSE_ACTIVITY");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
