/*
 * Robolectric tests for the custom controls: the track seek bar, EqView and the V3d7View dial.
 * Each test gives a control a fixed size with layout, drives it with single-pointer events from
 * touch, and records listener callbacks as strings in calls, which is then compared in order with
 * the expected list. The seek bar drawing test renders into a bitmap and counts painted pixels in
 * one column. touch is public and static so other tests reuse it.
 */
package com.priribex.commonmobile.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.support.Preferences;

import com.priribex.commonmobile.CommonApplication;
import com.priribex.commonmobile.EffectType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import widgets.AbstractSeekBar;
import widgets.DialListener;
import widgets.SeekBarListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a one-pointer event at view coordinates with no meta state, down and event time both
     * now, and sends it straight to the view; it is recycled after since obtain takes it from a
     * shared pool.
     */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Measures with EXACTLY on both sides and lays out at the origin, so a view with no parent
     * gets the size the tests' touch coordinates are worked out against.
     */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void trackSeekBarReportsTheTouchedTimeAndHoldsOffPlaybackUpdatesWhileDragged() {
        // 300px wide over 120000 ms: x 75 is a quarter, 30000, and x 150 half, 60000, as the
        // expected entries show.
        SeekBarRectangular seekBar = new SeekBarRectangular(app, null);
        layout(seekBar, 300, 50);
        seekBar.setDuration(120000, false);
        seekBar.setListener(new SeekBarListener() {
            @Override
            public void onStartTracking(AbstractSeekBar bar, boolean fromUser) {
                calls.add("start " + fromUser + " " + bar.getProgress());
            }

            @Override
            public void onProgressChanged(AbstractSeekBar bar, boolean fromUser) {
                calls.add("change " + fromUser + " " + bar.getProgress());
            }

            @Override
            public void onStopTracking(AbstractSeekBar bar, boolean cancelled, boolean fromUser) {
                calls.add("stop " + cancelled + " " + fromUser + " " + bar.getProgress());
            }
        });

        touch(seekBar, MotionEvent.ACTION_DOWN, 75, 10);
        touch(seekBar, MotionEvent.ACTION_MOVE, 150, 10);
        assertTrue(seekBar.isUserSeeking());
        // A playback update while the finger is down: no entry appears for it and the stop still
        // reports 60000, so it is held off.
        seekBar.setProgressTime(90000, true);
        touch(seekBar, MotionEvent.ACTION_UP, 150, 10);
        assertFalse(seekBar.isUserSeeking());
        // After the lift a programmatic time gives a whole start, change and stop run with
        // fromUser false, all at 30000.
        seekBar.setProgressTime(30000, true);

        assertEquals(List.of("start true 30000", "change true 60000", "stop false true 60000",
                "start false 30000", "change false 30000", "stop false false 30000"), calls);
    }

    @Test
    public void eqViewSetsTheBandUnderTheFingerAndReportsTheLiftAsFinished() {
        EqView eq = new EqView(app, null);
        eq.setListener(new EqView.ValueChangeListener() {
            @Override
            public void onValueChanged(EqView view, boolean finished) {
                calls.add(view.getCurrentValue() + " " + finished);
            }
        });
        // Bands of 20px with 1px lines around the centre at y 200
        layout(eq, 100, 400);

        // Down 42px above the centre reads band 2. The move to 150 is still band 2 and reports
        // nothing; 201, one pixel below the centre, reads 0; -500, far above the view, reads 20;
        // the lift repeats 20 with finished true.
        touch(eq, MotionEvent.ACTION_DOWN, 50, 158);
        touch(eq, MotionEvent.ACTION_MOVE, 50, 150);
        touch(eq, MotionEvent.ACTION_MOVE, 50, 201);
        touch(eq, MotionEvent.ACTION_MOVE, 50, -500);
        touch(eq, MotionEvent.ACTION_UP, 50, -500);

        assertEquals(List.of("2 false", "0 false", "20 false", "20 true"), calls);
    }

    @Test
    public void eqViewReadsATouchWhereTheViewIsAfterItsContainerScrolled() {
        // A real activity window places the view on screen, and the idle lets its first layout
        // run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        EqView eq = new EqView(activity, null);
        container.addView(eq, new FrameLayout.LayoutParams(100, 400));
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
        eq.setListener((view, finished) -> calls.add(view.getCurrentValue() + " " + finished));

        // After scrolling, the event carries the on-screen y of the point 158px into the view; it
        // reads 2, as y 158 does unscrolled, so the reading follows where the view now sits.
        container.scrollTo(0, 100);
        int[] screen = new int[2];
        eq.getLocationOnScreen(screen);
        touch(eq, MotionEvent.ACTION_DOWN, 50, screen[1] + 158);

        assertEquals(List.of("2 false"), calls);
    }

    @Test
    public void trackSeekBarDrawsFewerSamplesThanColumnsAndATrackStartedBeforeItsDuration() throws Exception {
        // The display mode is read from preferences, so it is set before the seek bar is built.
        Preferences.set(app, CommonApplication.seekBarSampleType, SeekBarRectangular.DisplayMode.WAVE.name());
        SeekBarRectangular seekBar = new SeekBarRectangular(app, null);
        // 10px padding on each side of 320 leaves 300 columns, from x 10 to 309; column 3 of the
        // samples is x 13, the one checked below.
        seekBar.setPadding(10, 0, 10, 0);
        layout(seekBar, 320, 100);
        // Progress set while no duration has been given, the case the test name calls a track
        // started before its duration.
        seekBar.setProgressTime(0, true);
        // 100 full-scale samples over 300 columns: every third column
        seekBar.setSamples(new JSONObject().put("0", 100).put("1", new JSONArray(Collections.nCopies(100, 32767))).toString());

        // A bitmap the size of the layout; every one of its 100 rows must be painted in the
        // sampled column for a full-scale sample.
        Bitmap drawn = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888);
        seekBar.draw(new Canvas(drawn));
        int painted = 0;
        for (int y = 0; y < 100; y++) {
            if (Color.alpha(drawn.getPixel(10 + 3, y)) != 0) painted++;
        }
        assertEquals(100, painted);
    }

    @Test
    public void dialTurnsWithTheSwipeDirection() {
        // All three values at 0.5 with notify on but no listener yet, so nothing is recorded
        // before the gesture.
        V3d7View dial = new V3d7View(app, null);
        layout(dial, 1000, 1000);
        dial.setValues(0.5f, 0.5f, 0.5f, true);
        dial.setListener(new DialListener() {
            @Override
            public void onTouchStateChanged(V3d7View view, boolean fromUser) {
                calls.add("down");
            }

            @Override
            public void onTouchEnded(V3d7View view, boolean fromUser) {
                calls.add("up");
            }

            @Override
            public void onLevelChanged(V3d7View view, float normalized, boolean fromUser) {
                calls.add("virtual " + Math.round(normalized * 65));
            }

            @Override
            public void onPositionChanged(V3d7View view, boolean isLevel, float normalized, boolean fromUser) {
                calls.add((isLevel ? "level " : "spread ") + Math.round(normalized * 1000));
            }
        });

        // Virtual 3D: down turns the angle up, up turns it back
        touch(dial, MotionEvent.ACTION_DOWN, 500, 500);
        // The Virtual 3D value is recorded times 65 and rounded: 0.5 is 32.5, 10px down gives 34,
        // and the return to the start gives 33, 32.5 rounded.
        touch(dial, MotionEvent.ACTION_MOVE, 500, 510);
        touch(dial, MotionEvent.ACTION_MOVE, 500, 500);
        touch(dial, MotionEvent.ACTION_UP, 500, 500);
        // Reverb: down lowers the level, left narrows the spread; a move counts in its main direction
        dial.setControlsVirtual3D(false);
        touch(dial, MotionEvent.ACTION_DOWN, 500, 500);
        // Values are recorded times 1000: 10px down with 2px across lowers the level from 500 to
        // 498; the next 10px left takes the spread to 490, and 10px right brings it back to 500.
        touch(dial, MotionEvent.ACTION_MOVE, 502, 510);
        touch(dial, MotionEvent.ACTION_MOVE, 492, 508);
        touch(dial, MotionEvent.ACTION_MOVE, 502, 508);
        touch(dial, MotionEvent.ACTION_UP, 502, 508);

        assertEquals(List.of("down", "virtual 34", "virtual 33", "up",
                "down", "level 498", "spread 490", "spread 500", "up"), calls);
        // In reverb mode the dial gives ReverbLevel's index, although the last move changed the
        // spread.
        assertEquals(EffectType.ReverbLevel.index, dial.getFilterIndex());

        // Values set without notifying reach no listener
        calls.clear();
        dial.setValues(0.2f, 0.2f, 0.2f, false);
        assertEquals(List.of(), calls);
    }
}
