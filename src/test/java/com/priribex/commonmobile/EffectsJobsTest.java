package com.priribex.commonmobile;

import static com.priribex.commonmobile.DecoderAndDspTest.RATE;
import static com.priribex.commonmobile.DecoderAndDspTest.rms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priribex.commonmobile.controls.EqView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import app.support.Preferences;

/** The sound-effect and recording jobs from the app's start (AppScreens). */
public class EffectsJobsTest extends AppScreens {

    /** From the start, taps the station's row and waits until it plays and the player bar shows. */
    private void play(String title) throws Exception {
        start("de");
        until(() -> texts(activity.getWindow().getDecorView(), R.id.genre).contains(title));
        tap(text(title));
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        until(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && activity.findViewById(R.id.playerBar).isShown());
    }

    /** A finger down at that fraction of the view's width and height, moved down by twice that many pixels two at a time (0: a tap), and lifted. */
    private void touch(View view, float x, float y, int down) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int i = -1; i <= down + 1; i++)
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, i < 0 ? MotionEvent.ACTION_DOWN : i > down ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    at[0] + x * view.getWidth(), at[1] + y * view.getHeight() + 2 * Math.max(0, Math.min(i, down)), 0));
        run(300);
    }

    /** The playing track's own DSP on a second of a left-only tone of hz: the levels out on the left and on the right over the level in. */
    private double[] heard(double hz) {
        DSPManager dsp = ((PlaybackEngine) ReflectionHelpers.getField(service.get(), "playback")).getDspManager();
        short[] in = DecoderAndDspTest.tone(RATE, hz, 0), out = dsp.process(in, 0, in.length, 2);
        return new double[]{rms(out, 0) / rms(in, 0), rms(out, 1) / rms(in, 0)};
    }

    /** The effects screen's page, turned to by its title under the pager. */
    private View page(int position, int title) throws InterruptedException {
        tap(text(context.getString(title)));
        run(300);
        return ((RecyclerView) ((ViewGroup) view(R.id.pager)).getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Records for a while with the now-playing screen's button; returns the file the saved dialog names. */
    private File record() throws Exception {
        click(R.id.buttonRecord);
        until(() -> context.getString(R.string.recordingStarted).equals(ShadowToast.getTextOfLatestToast()));
        run(1500);
        click(R.id.buttonRecord);
        until(() -> dialog() != null);
        String[] saved = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString().split("\n");
        assertEquals(context.getString(R.string.recordingSaved), saved[0]);
        return new File(saved[1], saved[3].replace("FileName : ", ""));
    }

    @Test
    public void soundEffectsFromPresetTabsEffectsScreenAndPlayerButtonsReachThePlayingTrack() throws Exception {
        play("Two");
        // Rock at first, which lowers 1 kHz a little; the main screen's Flat tab leaves it as it is
        tap(text("Flat"));
        until(() -> Math.abs(heard(1000)[0] - 1) < 0.01);
        click(R.id.equalizerButton);
        touch(view(R.id.eq_1000), 0.5f, 0.05f, 0);
        until(() -> heard(1000)[0] > 1.5);
        touch(view(R.id.eq_gain), 0.5f, 0.95f, 0);
        until(() -> heard(30)[0] < 0.6);
        // 3D widens the left-only tone onto the right, and on the speaker shows the info dialog; dragging its dial down widens it more
        tap(page(0, R.string.string_v3d7).findViewById(R.id.on));
        until(() -> heard(1000)[1] > 0.1 && dialog() != null);
        click(R.id.closeButton);
        touch(page(0, R.string.string_v3d7), 0.5f, 0.3f, 20);
        until(() -> heard(1000)[1] > 0.3);
        // shown again (off and on), the dial goes on from there
        tap(page(0, R.string.string_v3d7).findViewById(R.id.on));
        tap(page(0, R.string.string_v3d7).findViewById(R.id.on));
        touch(page(0, R.string.string_v3d7), 0.5f, 0.3f, 2);
        assertTrue(heard(1000)[1] > 0.3);
        tap(page(1, R.string.string_reverb).findViewById(R.id.on));
        until(() -> heard(1000)[1] > 0.4);
        // a tap at a boost dial's middle sets 5/6 of its range
        tap(page(2, R.string.string_bass));
        until(() -> heard(30)[0] > 2);
        tap(page(3, R.string.string_treble));
        until(() -> heard(12000)[0] > 2);
        touch(page(4, R.string.string_pan), 0.9f, 0.5f, 0);
        until(() -> heard(1000)[0] < 0.3);
        click(R.id.buttonAdd);
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Mine");
        click(android.R.id.button1);
        until(() -> texts(view(R.id.tabLayout), View.NO_ID).contains("Mine"));
        assertTrue(Arrays.asList(EffectStore.listSoundNames(context)).contains("Mine"));
        click(R.id.buttonDelete);
        click(android.R.id.button1);
        assertFalse(Arrays.asList(EffectStore.listSoundNames(context)).contains("Mine"));
        // the first tab's preset, Classical, has neither 3D nor reverb
        until(() -> heard(1000)[1] == 0);
        back();
        // opened again on the first tab's preset, the sliders show its levels
        click(R.id.equalizerButton);
        until(() -> ((EqView) view(R.id.eq_16000)).getCurrentValue() == -4);
        back();
        click(R.id.playerBar);
        // the pan, saved on its own, holds on the next station
        click(R.id.buttonNext);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        until(() -> texts(activity.getWindow().getDecorView(), R.id.textTitle).contains("Three") && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(heard(1000)[0] < 0.3);
        click(R.id.buttonVirtual3D);
        until(() -> heard(1000)[1] > 0.1 && dialog() != null);
        click(R.id.closeButton);
        click(R.id.buttonReverb);
        until(() -> heard(1000)[1] > 0.4);
    }

    @Test
    public void thePlayingStationRecordsToAnMp3ThatTheSavedDialogNamesAndThatDecodes() throws Exception {
        play("Two");
        click(R.id.playerBar);
        File mp3 = record();
        assertTrue(mp3.getName(), mp3.getName().matches("\\d{4}(_\\d\\d){5}_Two\\.mp3"));
        short[] pcm = DecoderAndDspTest.decode(DecoderAndDspTest.open(context, mp3));
        assertEquals(1000, PlaybackEngineTest.frequency(Arrays.copyOfRange(pcm, pcm.length / 2, pcm.length / 2 + RATE / 2)), 20);
    }

    @Test
    public void theChosenRecordingQualityIsSavedAndTheNextRecordingUsesIt() throws Exception {
        play("Two");
        click(R.id.playerBar);
        click(R.id.buttonQuality);
        tap(((ViewGroup) view(R.id.qualitySelector)).getChildAt(1));
        // the popup's items carry no ids, so its listener is handed the "Good" item
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(QualityLevel.GOOD.ordinal()));
        click(R.id.okButton);
        assertEquals(Arrays.asList("GOOD", "_96", "GOOD"), Arrays.asList(Preferences.get(context, CommonApplication.recordingQuality),
                Preferences.get(context, CommonApplication.selectedBitrate), Preferences.get(context, CommonApplication.selectedEncodingQuality)));
        assertEquals(96, DecoderAndDspTest.open(context, record()).track.bitrateKbps);
    }
}
