/*
 * Builds all the row's views in code in the constructor, seeding each control from the DaySchedule
 * before its listener is attached, then keeps the time and description texts in step through
 * showSchedule. The view itself is the single listener for clicks, check changes, seek-bar
 * releases and the time picker's result, and it tells the controls apart by identity or by tag.
 * The schedule is changed in place, so the owner reads the new values from it when it is told.
 */
package widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import app.support.AppUtils;

import com.priribex.commonmobile.DaySchedule;
import com.priribex.commonmobile.DrawableIds;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * One alarm row: its time, station and repeat days, an on/off switch, a delete button, a toggle
 * per weekday and the wake-up volume (schedule.weight). Each change is written to schedule and
 * reported: the switch as onEnabledChanged, a time picked by tapping the time and a weekday as
 * onTimeChanged, the volume as onUpdated, and the delete button as onDeleteClicked.
 */
public class AlarmView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, TimePickerDialog.OnTimeSetListener {
    public interface AlarmViewListener {
        void onAlarmCreated(AlarmView alarmView);

        void onEnabledChanged(AlarmView alarmView);

        void onDeleteClicked(AlarmView alarmView);

        void onEdited(AlarmView alarmView);

        void onTimeChanged(AlarmView alarmView);

        void onUpdated(AlarmView alarmView);

        FragmentManager getFragmentManager();
    }

    /**
     * Holds the caller's object by reference, so every edit here changes that same DaySchedule.
     */
    public DaySchedule schedule;
    private final AlarmViewListener listener;
    private final TextView timeText;
    private final TextView infoText;
    private final Switch enabledSwitch;
    private final ImageView deleteButton;

    public AlarmView(Context context, int alarmId, DaySchedule schedule, AlarmViewListener listener) {
        super(context);
        this.schedule = schedule;
        this.listener = listener;
        setOrientation(VERTICAL);
        int padding = AppUtils.dpToPx(8);
        setPadding(padding, padding, padding, padding);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        timeText = new TextView(context);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        timeText.setOnClickListener(this);
        // Zero width with weight 1 gives the time text all the width left after the switch and the
        // 40 dp delete button.
        top.addView(timeText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        enabledSwitch = new Switch(context);
        // Set before the listener is attached, so the starting state fires no onEnabledChanged.
        enabledSwitch.setChecked(schedule.enabled);
        enabledSwitch.setOnCheckedChangeListener(this);
        top.addView(enabledSwitch);
        deleteButton = new ImageView(context);
        deleteButton.setImageResource(DrawableIds.close);
        deleteButton.setOnClickListener(this);
        top.addView(deleteButton, new LayoutParams(AppUtils.dpToPx(40), AppUtils.dpToPx(40)));
        addView(top);

        infoText = new TextView(context);
        addView(infoText);

        // days[0] is Sunday, as in DaySchedule; the weekday names start at index 1 with Sunday
        LinearLayout days = new LinearLayout(context);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            ToggleButton day = new ToggleButton(context);
            day.setTextOn(names[i + 1]);
            day.setTextOff(names[i + 1]);
            day.setChecked(schedule.days[i]);
            // The tag carries the day index that onCheckedChanged uses to write schedule.days.
            day.setTag(i);
            day.setOnCheckedChangeListener(this);
            // Equal weights split the row's width into seven equal toggles.
            days.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(days);

        SeekBar volume = new SeekBar(context);
        volume.setMax(100);
        // Maps weight 0..1 to 0..100; for example, 0.375 gives round(37.5) = 38.
        volume.setProgress((int) Math.round(schedule.weight * 100));
        volume.setOnSeekBarChangeListener(this);
        addView(volume);

        showSchedule();
    }

    private void showSchedule() {
        // Always two digits each, 24-hour style: 7:05 shows as "07:05" whatever the picker's
        // format.
        timeText.setText(String.format(Locale.US, "%02d:%02d", schedule.hour, schedule.minute));
        infoText.setText(schedule.label + " - " + schedule.describe(getContext()));
    }

    @Override
    public void onClick(View view) {
        if (view == deleteButton) {
            listener.onDeleteClicked(this);
        } else {
            // Any click other than the delete button comes from the time text and opens a picker
            // that follows the device's 24-hour setting; its result comes back through onTimeSet.
            new TimePickerDialog(getContext(), this, schedule.hour, schedule.minute, DateFormat.is24HourFormat(getContext())).show();
        }
    }

    @Override
    public void onTimeSet(TimePicker picker, int hour, int minute) {
        schedule.hour = hour;
        schedule.minute = minute;
        showSchedule();
        listener.onTimeChanged(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The switch and all seven day toggles share this callback, and only the switch is matched
        // by identity.
        if (button == enabledSwitch) {
            schedule.enabled = checked;
            listener.onEnabledChanged(this);
        } else {
            // A weekday change refreshes the description and is reported as onTimeChanged; a
            // switch change refreshes no text.
            schedule.days[(Integer) button.getTag()] = checked;
            showSchedule();
            listener.onTimeChanged(this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Turns progress back into a fraction: 38 gives 0.38.
        schedule.weight = seekBar.getProgress() / 100d;
        listener.onUpdated(this);
    }
}
