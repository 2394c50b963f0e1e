/*
 * Robolectric tests that drive playback through the app's own screens and check the media
 * session's state against the texts shown in the player bar, the now-playing screen, the queue and
 * the notification. Each test begins with start or playTwoFromTheStart, taps or clicks views, and
 * then waits with until until the session state and the on-screen titles agree, because playback
 * moves on the engine's own threads. The helpers state, shown and playing read the session through
 * MediaActivity's controller and read the view tree of the activity's window, so they need the
 * activity to be running. The notification and lock-screen controls are checked through the same
 * player bar.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/** The playback jobs from the app's start (AppScreens). */
public class PlaybackJobsTest extends AppScreens {

    /**
     * Before the session has posted any state, the controller returns null; that case maps to
     * STATE_NONE so the waits can compare ints instead of failing.
     */
    private int state() {
        PlaybackStateCompat state = MediaActivity.getMediaController(activity).getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /** The text of the view with that id on screen, or "" when none shows. */
    private String shown(int id) {
        // Every text found under the id is joined, so a single match gives its own text. Two
        // matches would run together, as "Two" and "Three" give "TwoThree", which no title check
        // accepts.
        return String.join("", texts(activity.getWindow().getDecorView(), id));
    }

    /** Until the title shows in the view with that id and the service plays. */
    private void playing(int id, String title) throws InterruptedException {
        // Both conditions must hold in the same poll, so a title that shows while the service is
        // not yet playing does not end the wait.
        until(() -> title.equals(shown(id)) && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /** Taps the row of that title in the list on screen. */
    private void tapRow(String title) throws InterruptedException {
        // The tap waits until the title is among the rows' genre texts, so it is not tried before
        // the list has filled in.
        until(() -> texts(activity.getWindow().getDecorView(), R.id.genre).contains(title));
        tap(text(title));
    }

    /** From the app's start, taps Two's row and waits until it plays with its title in the player bar. */
    private void playTwoFromTheStart() throws Exception {
        // Country "de" lists One, Two and Three in rank order, which the next and previous steps
        // below rely on.
        start("de");
        tapRow("Two");
        playing(R.id.titleText, "Two");
    }

    /** The title of the list's highlighted row. */
    private static String highlighted(ViewGroup list) {
        // Only the visible children are scanned. The method returns the genre text of the first
        // row whose background colour is exactly 0xFF111111, or null when no row matches, and a
        // waiting caller keeps polling on null. Every row background must be a ColorDrawable, or
        // the cast throws.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == 0xFF111111) return texts(list.getChildAt(i), R.id.genre).get(0);
        return null;
    }

    @Test
    public void aTappedRowPlaysItsStationWithItsTitleInThePlayerBar() throws Exception {
        playTwoFromTheStart();
        // The album line carries the station's genre, which is Rock for Two.
        assertEquals("Rock", shown(R.id.albumText));
        // The test also waits for sound: the RMS of the speaker's last buffer at
        // DecoderAndDspTest.RATE must pass 1000, so a session that reports playing while the
        // speaker stays silent fails.
        until(() -> DecoderAndDspTest.rms(PlaybackEngineTest.Speaker.last(DecoderAndDspTest.RATE), 0) > 1000);
    }

    @Test
    public void thePlayerBarAndTheNowPlayingScreenPlayPauseAndStepThroughTheList() throws Exception {
        playTwoFromTheStart();
        // The player bar's button toggles pause and then play, and next and previous then step
        // along the rank order One, Two, Three.
        click(R.id.playPauseButton);
        until(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        click(R.id.playPauseButton);
        playing(R.id.titleText, "Two");
        click(R.id.nextButton);
        playing(R.id.titleText, "Three");
        click(R.id.previousButton);
        playing(R.id.titleText, "Two");
        // This opens the now-playing screen, whose controls use their own ids (textTitle,
        // buttonNext), and the same steps must work there.
        click(R.id.playerBar);
        click(R.id.buttonNext);
        playing(R.id.textTitle, "Three");
        click(R.id.buttonPrevious);
        playing(R.id.textTitle, "Two");
        click(R.id.buttonPlayPause);
        until(() -> state() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void theNowPlayingScreenShowsTheStationWithItsLogoAndMovesWithTheAudioUntilBack() throws Exception {
        // Two's logo is pointed at a file under the test stations' base before the app starts, so
        // the now-playing screen has a logo to load.
        ServiceMainTest.update("Two", "LogoUrl", stations.base + "logos/one.png");
        playTwoFromTheStart();
        click(R.id.playerBar);
        assertEquals("Two", shown(R.id.textTitle));
        assertEquals("Rock", shown(R.id.textAlbum));
        View visualizer = view(R.id.visualizer), amplitude = view(R.id.amplitudeViewer);
        // The views' private buffers are read by reflection. The wait below needs at least one bar
        // above 1, at least two sample chunks, and an RMS above 1000 in the newest chunk.
        float[] bars = ReflectionHelpers.getField(visualizer, "barHeights");
        List<short[]> strip = ReflectionHelpers.getField(amplitude, "samples");
        until(() -> IntStream.range(0, bars.length).anyMatch(i -> bars[i] > 1) && strip.size() > 1 && DecoderAndDspTest.rms(strip.get(strip.size() - 1), 0) > 1000);
        // The visualizer is drawn into an offscreen bitmap, and pixel (2, 2) must be mostly green:
        // green must exceed twice red plus twice blue, so (0, 200, 50) passes because 200 > 100.
        Bitmap drawn = Bitmap.createBitmap(visualizer.getWidth(), visualizer.getHeight(), Bitmap.Config.ARGB_8888);
        until(() -> {
            visualizer.draw(new Canvas(drawn));
            int corner = drawn.getPixel(2, 2);
            return Color.green(corner) > 2 * Color.red(corner) + 2 * Color.blue(corner);
        });
        click(R.id.buttonBack);
        // After back, the now-playing title is gone while the player bar still shows Two, so
        // leaving the screen does not stop the station.
        until(() -> shown(R.id.textTitle).isEmpty() && shown(R.id.titleText).equals("Two"));
    }

    @Test
    public void theHeartsOnARowAndOnTheNowPlayingScreenToggleAFavouriteThatTheFavouritesTabListsAndPlays() throws Exception {
        start("de");
        ViewGroup list = view(R.id.recycler_view);
        until(() -> texts(list, R.id.genre).size() == 3);
        // This taps the heart (flag) of the second row, which is Two in rank order.
        tap(list.getChildAt(1).findViewById(R.id.flag));
        // The tab strip is scrolled to its end so that the favourites tab is on screen, and
        // run(300) lets the scroll settle before the tap.
        view(R.id.mainTabs).scrollTo(1000, 0);
        run(300);
        tap(text(context.getString(R.string.favourites)));
        View pager = view(R.id.viewPager), window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Each poll draws the whole window and checks that the pager is on its fourth page, three
        // widths in; for a pager 480 pixels wide that is scrollX 1440.
        until(() -> {
            window.draw(new Canvas(screen));
            return pager.getScrollX() == 3 * pager.getWidth();
        });
        tapRow("Two");
        playing(R.id.titleText, "Two");
        click(R.id.playerBar);
        // The heart on the now-playing screen removes the favourite again, so after back the
        // favourites tab lists no rows.
        click(R.id.buttonFavourite);
        click(R.id.buttonBack);
        until(() -> texts(activity.getWindow().getDecorView(), R.id.genre).isEmpty());
    }

    @Test
    public void theQueueListsTheTappedListHighlightsTheCurrentRowAndPlaysATappedRow() throws Exception {
        playTwoFromTheStart();
        click(R.id.playerBar);
        click(R.id.buttonQueue);
        ViewGroup queue = view(R.id.queueList);
        // The queue must list the tapped list in order and highlight the playing row, both in the
        // same poll.
        until(() -> texts(queue, R.id.genre).equals(Arrays.asList("One", "Two", "Three")) && "Two".equals(highlighted(queue)));
        tap(text("Three"));
        until(() -> "Three".equals(highlighted(queue)));
        playing(R.id.textTitle, "Three");
    }

    /** The notification's action at that index. */
    private Notification.Action action(int index) {
        // This reads the first of the active notifications. As the test uses it, action 1 toggles
        // play and pause and action 2 steps to the next station.
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification().actions[index];
    }

    @Test
    public void theNotificationsButtonsAndTheLockScreensControlsDriveThePlayerBar() throws Exception {
        playTwoFromTheStart();
        until(() -> action(1).getIcon().getResId() == DrawableIds.pause);
        // a start that came before onPrepared, as a fast one can: the icon still follows the play state
        PlaybackListener2 engineEvents = ReflectionHelpers.getField(service.get(), "playbackListener");
        // onPrepared is called by hand with the current player's stream info, reached through the
        // private fields playback and currentPlayer.
        engineEvents.onPrepared(ReflectionHelpers.<TrackPlayer>getField(ReflectionHelpers.getField(service.get(), "playback"), "currentPlayer").getStreamInfo());
        until(() -> action(1).getIcon().getResId() == DrawableIds.pause);
        // Clearing the recorded starts makes the next started service the one sent by the action's
        // PendingIntent. Its intent is then delivered to the service controller, because the
        // shadow context only records the start.
        shadowOf(context).clearStartedServices();
        action(2).actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 1);
        playing(R.id.titleText, "Three");
        // A new controller over the service's session token drives the session the way lock-screen
        // controls do.
        MediaControllerCompat.TransportControls lockScreen = new MediaControllerCompat(context, service.get().getSessionToken()).getTransportControls();
        lockScreen.skipToPrevious();
        playing(R.id.titleText, "Two");
        lockScreen.pause();
        // Pausing must both reach the session and switch the notification's button icon back to
        // play.
        until(() -> state() == PlaybackStateCompat.STATE_PAUSED && action(1).getIcon().getResId() == DrawableIds.play);
    }
}
