/*
 * Drives one AlarmView row through each control a user can touch, in a fixed order, and checks the
 * exact sequence of listener callbacks. Each callback appends a string built from the row's
 * schedule at that moment, so the list shows both which callback ran and what the schedule held.
 */
package widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;

import com.priribex.commonmobile.DaySchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlarmViewTest {
    /**
     * JUnit 4 makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void rowWritesEachChangeToItsScheduleAndReportsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onAlarmCreated and onEdited appear nowhere in the expected list, so building the row and
        // toggling a day fire neither; getFragmentManager returns null and the run still passes.
        AlarmView row = new AlarmView(activity, 7, new DaySchedule(7, 8, 0, "Jazz One", "http://127.0.0.1/2"), new AlarmView.AlarmViewListener() {
            public void onAlarmCreated(AlarmView v) { calls.add("created"); }
            public void onEnabledChanged(AlarmView v) { calls.add("enabled " + v.schedule.enabled); }
            public void onDeleteClicked(AlarmView v) { calls.add("delete"); }
            public void onEdited(AlarmView v) { calls.add("days " + v.schedule.days[1]); }
            public void onTimeChanged(AlarmView v) { calls.add("time " + v.schedule.hour + ":" + v.schedule.minute + " " + v.schedule.days[1]); }
            public void onUpdated(AlarmView v) { calls.add("volume " + v.schedule.weight); }
            public FragmentManager getFragmentManager() { return null; }
        });
        activity.setContentView(row);
        ViewGroup top = (ViewGroup) row.getChildAt(0);

        ((CompoundButton) top.getChildAt(1)).performClick();
        ((CompoundButton) ((ViewGroup) row.getChildAt(2)).getChildAt(1)).performClick();
        // The expected list holds a single 6:30 entry, so updateTime alone reports nothing; the
        // time reaches the schedule only on the positive button.
        top.getChildAt(0).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SeekBar volume = (SeekBar) row.getChildAt(3);
        // The bar needs a measured width for the touch to map onto; x = 100 on a 200 px bar is the
        // middle, which the listener reports as weight 0.5.
        volume.measure(0, 0);
        volume.layout(0, 0, 200, 40);
        long now = SystemClock.uptimeMillis();
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 20, 0));
        top.getChildAt(2).performClick();

        // The day toggle is reported through onTimeChanged, with days[1] already true, and the
        // enabled switch reports false after its click.
        assertEquals(List.of("enabled false", "time 8:0 true", "time 6:30 true", "volume 0.5", "delete"), calls);
    }
}
