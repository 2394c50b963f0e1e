/*
 * Exercises two custom seek bars with synthetic touches: a pan bar whose reported value is centred
 * on zero, and an arc-shaped boost dial. Each test records listener callbacks as strings and
 * compares the whole sequence, so an extra or missing callback fails.
 */
package widgets;

import static com.priribex.commonmobile.controls.ControlsTest.layout;
import static com.priribex.commonmobile.controls.ControlsTest.touch;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh instance for each test keeps this list empty at the start of each test.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void panBarShowsTheStoredPanAndReportsOnlyTheUsersTouches() {
        PanSeekBar pan = new PanSeekBar(app, null);
        pan.setListener(new PanSeekBar.PanListener() {
            @Override
            public void onTouchUp(PanSeekBar view) {
                calls.add("up " + view.getProgress());
            }

            @Override
            public void onTouchDown(PanSeekBar view) {
                calls.add("down");
            }

            @Override
            public void onProgressChanged(PanSeekBar view, long progress) {
                calls.add("change " + progress);
            }
        });
        // The listener is already set, yet the expected list begins with the first touch, so
        // setProgress reports no change.
        pan.setProgress(0.5f);
        layout(pan, 400, 40);
        assertEquals(50, pan.getProgress());

        // Down at x = 100 of 400 reports -50 and x = 201 reports 0, while getProgress runs 0 to
        // 100; the up at 500 adds no change entry, yet onTouchUp already reads 100.
        touch(pan, MotionEvent.ACTION_DOWN, 100, 20);
        touch(pan, MotionEvent.ACTION_MOVE, 201, 20);
        touch(pan, MotionEvent.ACTION_UP, 500, 20);

        // Within 2dp of the centre the thumb snaps to it; past the end it stops there
        assertEquals(List.of("down", "change -50", "change 0", "up 100"), calls);
        // A resize (a turn of the screen) keeps the touched place
        layout(pan, 800, 40);
        assertEquals(100, pan.getProgress());
    }

    @Test
    public void boostDialTakesTheAngleOfTheTouchAndAnimatesToASetValue() {
        BoostSeekBar dial = new BoostSeekBar(app, null);
        layout(dial, 200, 200);
        dial.setListener(new SeekBarListener() {
            @Override
            public void onStartTracking(AbstractSeekBar bar, boolean fromUser) {
                calls.add("start");
            }

            @Override
            public void onProgressChanged(AbstractSeekBar bar, boolean fromUser) {
                calls.add(String.valueOf(bar.getProgressInfo().getProgressPercentage()));
            }

            @Override
            public void onStopTracking(AbstractSeekBar bar, boolean cancelled, boolean fromUser) {
                calls.add("stop " + cancelled + " " + fromUser);
            }
        });

        // The arc opens at the bottom: left end 0, top 0.5, right end 1
        touch(dial, MotionEvent.ACTION_DOWN, 100, 0);
        // Top reads 0.5 and right-middle 0.83, so a quarter turn is a third of the range and the
        // arc spans 270 degrees; (170, 180) lies about 139 degrees clockwise from the top, past
        // the right end at 135, so it clamps to 1.0.
        touch(dial, MotionEvent.ACTION_MOVE, 200, 100);
        touch(dial, MotionEvent.ACTION_MOVE, 170, 180);
        touch(dial, MotionEvent.ACTION_UP, 30, 180);
        assertEquals(List.of("start", "0.5", "0.83", "1.0", "stop false true"), calls);
        // The up at (30, 180) lies past the left end and adds no progress entry, yet the dial then
        // reads 0.
        assertEquals(0, dial.getProgress());

        dial.setAnimationDuration(100, false);
        dial.setValue(0.25f, true);
        // The check runs only after the main looper has advanced the full 100 ms animation
        // duration.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(25, dial.getProgress());
    }
}
