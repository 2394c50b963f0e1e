/*
 * Shows the user's alarms as a list of views and keeps two JSON maps in preferences in step with
 * the system AlarmManager. The requested map stores each alarm's schedule JSON under its id
 * string. The running map stores, per id, the trigger time of an alarm currently registered with
 * AlarmManager. View events go through alarmListener, which writes the requested map and then
 * calls the static scheduleAlarm or cancelAlarm, which keep the running map current. scheduleAlarm
 * refuses an id that is already running, so rescheduling must cancel first; restoreAlarms reuses
 * these static helpers with only a Context.
 */
package com.priribex.commonmobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.support.BackHandlingFragment;
import app.support.ClickableTimePickerDialog;
import support.LogUtils;
import app.support.Preferences;

import widget.AlarmView;

import com.priribex.support_library.XImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListFragment extends BackHandlingFragment implements View.OnClickListener
{
    private XImageView addAlarmButton;
    /**
     * The add button is the last child of this container; new alarm views are inserted at
     * childCount - 1 so it stays at the end.
     */
    private LinearLayout alarmContainer;

    /**
     * Receives the changes made through each AlarmView. Failures are logged and shown in a dialog
     * rather than propagated to the view.
     */
    private AlarmView.AlarmViewListener alarmListener = new AlarmView.AlarmViewListener()
    {
        @Override
        public void onAlarmCreated(AlarmView alarmView)
        {
            try
            {
                saveAlarmToPrefs(alarmView);
                // Saving comes before scheduling, so if scheduling fails (for example, the id is
                // already in the running map) the alarm stays stored, and the dialog reports it as
                // a save failure.
                scheduleAlarm(getActivity(), alarmView.schedule);
            }
            catch (Exception ex)
            {
                AppUtils.log.error(ex);
                new AlertDialog.Builder(alarmView.getContext()).setTitle(StringIds.errorTitle).setMessage(getString(StringIds.saveFailed) + "\n" + getString(StringIds.errorHint)).setPositiveButton(StringIds.ok, null).create().show();
            }
        }

        @Override
        public void onEnabledChanged(AlarmView alarmView)
        {
            try
            {
                saveAlarmToPrefs(alarmView);
                // A disabled alarm stays in the requested map with enabled false; only its
                // AlarmManager registration and its running entry are dropped.
                if (alarmView.schedule.enabled) scheduleAlarm(getActivity(), alarmView.schedule);
                else cancelAlarm(getActivity(), alarmView.schedule);
            }
            catch (Exception ex)
            {
                AppUtils.log.error(ex);
                // Unlike the other handlers, this one shows the raw exception text, which for a
                // duplicate schedule is the alarmAlreadyScheduled string.
                new AlertDialog.Builder(alarmView.getContext()).setTitle(StringIds.errorTitle).setMessage(ex.getMessage()).setPositiveButton(StringIds.ok, null).create().show();
            }
        }

        @Override
        public void onDeleteClicked(final AlarmView alarmView)
        {
            // Nothing is deleted until the user confirms; the negative button only closes the
            // dialog.
            new AlertDialog.Builder(alarmView.getContext()).setTitle(StringIds.deleteTitle).setMessage(StringIds.deleteMessage).setNegativeButton(StringIds.cancel, null)
                    .setPositiveButton(StringIds.delete, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        {
                            // The id is removed from both maps, so restoreAlarms no longer
                            // schedules it and generateAlarmId may hand it out again. In org.json,
                            // removing an absent key does nothing.
                            JSONObject alarmsObj = new JSONObject((String)Preferences.get(getContext(), PrefKeys.alarmRequestedData));
                            alarmsObj.remove(alarmView.schedule.getIdString());
                            Preferences.set(getContext(), PrefKeys.alarmRequestedData, alarmsObj.toString());
                        }
                        {
                            JSONObject alarmsObj = new JSONObject((String)Preferences.get(getContext(), PrefKeys.alarmRunningData));
                            alarmsObj.remove(alarmView.schedule.getIdString());
                            Preferences.set(getContext(), PrefKeys.alarmRunningData, alarmsObj.toString());
                        }
                        // This runs only if both preference writes succeeded; an exception before
                        // this point leaves the row on screen.
                        alarmContainer.removeView(alarmView);
                        cancelAlarm(getActivity(), alarmView.schedule);
                    }
                    catch (Exception ex)
                    {
                        AppUtils.log.error(ex);
                        new AlertDialog.Builder(alarmView.getContext()).setTitle(StringIds.errorTitle).setMessage(getString(StringIds.deleteFailed) + "\n" + getString(StringIds.errorHint)).setPositiveButton(StringIds.ok, null).create().show();
                    }
                }
            }).create().show();
        }

        @Override
        public void onEdited(AlarmView alarmView)
        {
            try
            {
                // Edits only rewrite the requested map; the alarm's existing AlarmManager
                // registration is left unchanged.
                saveAlarmToPrefs(alarmView);
            }
            catch (Exception ex)
            {
                AppUtils.log.error(ex);
                new AlertDialog.Builder(alarmView.getContext()).setTitle(StringIds.errorTitle).setMessage(getString(StringIds.saveFailed) + "\n" + getString(StringIds.errorHint)).setPositiveButton(StringIds.ok, null).create().show();
            }
        }

        @Override
        public void onTimeChanged(AlarmView alarmView)
        {
            try
            {
                saveAlarmToPrefs(alarmView);
                // Cancelling first clears the running entry. Without this, scheduleAlarm would
                // find the id still recorded and throw the already-scheduled error.
                cancelAlarm(getActivity(), alarmView.schedule);
                scheduleAlarm(getActivity(), alarmView.schedule);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                AppUtils.log.error(ex);
                new AlertDialog.Builder(alarmView.getContext()).setTitle(StringIds.errorTitle).setMessage(getString(StringIds.saveFailed) + "\n" + getString(StringIds.errorHint)).setPositiveButton(StringIds.ok, null).create().show();
            }
        }

        @Override
        public void onUpdated(AlarmView alarmView)
        {
            try
            {
                saveAlarmToPrefs(alarmView);
            }
            catch (Exception ex)
            {
                AppUtils.log.error(ex);
                new AlertDialog.Builder(alarmView.getContext()).setTitle(StringIds.errorTitle).setMessage(getString(StringIds.saveFailed) + "\n" + getString(StringIds.errorHint)).setPositiveButton(StringIds.ok, null).create().show();
            }
        }

        @Override
        public FragmentManager getFragmentManager()
        {
            // The fragment must be attached here, because getActivity() returns null once it is
            // detached.
            return getActivity().getSupportFragmentManager();
        }

        // Read-modify-write of the requested map: parses the stored string, replaces only this
        // id's entry with the current schedule JSON, and writes the whole map back.
        void saveAlarmToPrefs(AlarmView alarmView) throws JSONException
        {
            JSONObject alarmsObj = new JSONObject((String)Preferences.get(getContext(), PrefKeys.alarmRequestedData));
            alarmsObj.put(alarmView.schedule.getIdString(), alarmView.schedule.toJson());
            Preferences.set(getContext(), PrefKeys.alarmRequestedData, alarmsObj.toString());
        }
    };

    /**
     * Before VERSION_CODES.S exact alarms need no separate grant, so the method returns true. From
     * S on, AlarmManager reports whether the user allowed them. A null activity yields false.
     */
    static boolean canScheduleExactAlarms(Activity activity)
    {
        if (activity == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        else return true;
    }

    /**
     * Returns false only when no PendingIntent was obtained; otherwise it cancels the alarm, logs
     * it, and returns true.
     */
    static boolean cancelAlarm(Context context, DaySchedule schedule)
    {
        try
        {
            // The running entry is cleared in its own try block, so a preference failure does not
            // stop the AlarmManager cancel below.
            JSONObject alarmsObj = new JSONObject((String)Preferences.get(context, PrefKeys.alarmRunningData));
            if (alarmsObj.has(schedule.getIdString())) alarmsObj.remove(schedule.getIdString());
            Preferences.set(context, PrefKeys.alarmRunningData, alarmsObj.toString());
        }
        catch (Exception ex)
        {
            AppUtils.log.error(ex);
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        // To cancel, the PendingIntent must match the one made in scheduleAlarm: same receiver
        // class and request code schedule.id. Extras are not compared when matching. The branch
        // exists because FLAG_IMMUTABLE is only available from VERSION_CODES.M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getBroadcast(context, schedule.id,
                new Intent(context, BroadcastReceiverAppAlarm.class), 0);
        else
            pendingIntent = PendingIntent.getBroadcast(context, schedule.id,
                new Intent(context, BroadcastReceiverAppAlarm.class),
                PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null)
        {
            alarmManager.cancel(pendingIntent);
            logAlarmCancelled(schedule.nextTriggerMillis(), schedule.label);
            return true;
        }
        return false;
    }

    static void logAlarmCancelled(long timeInMillis, String name)
    {
        LogUtils.logFormat("Alarm cancelled for %s at %s", name, new Date(timeInMillis).toString());
    }

    static void logAlarmScheduled(long timeInMillis, String name)
    {
        LogUtils.logFormat("Alarm will be fired for %s at %s", name, new Date(timeInMillis).toString());
    }

    /**
     * Opens the system screen where the user can allow exact alarms. It does nothing before S or
     * when permission is already granted. The result is not awaited; onResume checks again each
     * time the fragment returns.
     */
    static void requestExactAlarmPermission(Activity activity)
    {
        if (activity == null) return;

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (alarmManager.canScheduleExactAlarms() == false)
            {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Re-registers every alarm in the requested map. Each entry has its own try block, so a bad
     * entry, or one already in the running map (scheduleAlarm throws), is logged and the rest are
     * still scheduled.
     */
    static void restoreAlarms(Context context)
    {
        try
        {
            {
                JSONObject alarmsObj = new JSONObject((String)Preferences.get(context, PrefKeys.alarmRequestedData));
                Iterator<String> keys = alarmsObj.keys();
                while (keys.hasNext())
                {
                    try
                    {
                        String key = keys.next();
                        DaySchedule daySchedule = new DaySchedule(alarmsObj.getString(key));
                        scheduleAlarm(context, daySchedule);
                    }
                    catch (Exception ex)
                    {
                        AppUtils.log.error(ex);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppUtils.log.error(ex);
        }
    }

    /**
     * Registers one alarm and records it as running. Callers that reschedule must call cancelAlarm
     * first. A null next trigger time returns early, without registering or recording anything.
     */
    static void scheduleAlarm(Context context, DaySchedule daySchedule) throws Exception
    {
        // An alarm already recorded as running must not be scheduled twice
        JSONObject alarmsObj = new JSONObject((String)Preferences.get(context, PrefKeys.alarmRunningData));
        if (!alarmsObj.has(daySchedule.getIdString())) ; else throw new Exception(context.getString(StringIds.alarmAlreadyScheduled));

        Long timeInMillis = daySchedule.nextTriggerMillis();
        if (timeInMillis == null) return;

        Intent myIntent = new Intent(context, BroadcastReceiverAppAlarm.class);
        // The receiver gets the alarm id as a string extra under the key "0".
        myIntent.putExtra("0", daySchedule.getIdString());
        PendingIntent pendingIntent;

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // newly built intent and its extra are the ones delivered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getBroadcast(context, daySchedule.id, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast(context, daySchedule.id, myIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent showIntent = new Intent(context, AppUtils.log.getMainActivityClass());
        // Tapping the system alarm-clock entry opens the app's main activity. Every alarm shares
        // request code 1 for this.
        PendingIntent showOperation = PendingIntent.getActivity(context, 1, showIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(timeInMillis, showOperation);
        // setAlarmClock fires at the exact time, even when the device is idle, and the system
        // shows the alarm to the user as an upcoming alarm clock.
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);

        logAlarmScheduled(timeInMillis, daySchedule.label);

        // The trigger time, in epoch milliseconds, is written only after AlarmManager accepted the
        // alarm; this entry is what later blocks a second scheduleAlarm for the same id.
        alarmsObj.put(daySchedule.getIdString(), timeInMillis);
        Preferences.set(context, PrefKeys.alarmRunningData, alarmsObj.toString());
    }

    @Override
    public void onClick(View v)
    {
        // Only the add button is handled; clicks from any other view are ignored.
        if (v.getId() == ViewIds.addAlarm)
        {
            // The container also holds the add button, so 4 children means 3 alarms
            if (alarmContainer.getChildCount() >= 4)
            {
                // The limit of 3 is appended to the localized message text.
                new AlertDialog.Builder(v.getContext()).setTitle(StringIds.alarmLimitTitle).setMessage(getString(StringIds.alarmLimitMessage) + 3).setPositiveButton(StringIds.ok, null)
                        .create().show();
            }
            else
            {
                // Adding takes two steps: pick a channel, then pick a time. The alarm is built
                // only when the time dialog's positive button is pressed.
                new MediaPickerDialog().setListener(new MediaPickerDialog.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(final MediaPickerDialog mediaPickerDialog, final RadioChannel radioChannel)
                    {
                        // This calendar is shared by the two callbacks below. onTimeSet writes the
                        // chosen hour and minute into it, and the button handler reads them back.
                        // If onTimeSet never ran, the time at which the dialog opened is used.
                        final Calendar calendar = Calendar.getInstance();
                        new ClickableTimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener()
                        {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute)
                            {
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // The channel picker is dismissed only on confirm;
                                            // other buttons leave it open.
                                            mediaPickerDialog.dismiss();

                                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                            int minute = calendar.get(Calendar.MINUTE);

                                            try
                                            {
                                                int alarmId = generateAlarmId();
                                                DaySchedule daySchedule = new DaySchedule(alarmId, hour, minute, radioChannel.title, radioChannel.streamUrl);
                                                // The view gets the fragment's listener, so later
                                                // edits, toggles and deletes reach the handlers
                                                // above.
                                                AlarmView alarmView = new AlarmView(getContext(), alarmId, daySchedule, alarmListener);

                                                // The alarm is written to the requested map here,
                                                // and onAlarmCreated then saves the same schedule
                                                // again before scheduling it.
                                                JSONObject alarmsObj = new JSONObject((String)Preferences.get(getContext(), PrefKeys.alarmRequestedData));
                                                alarmsObj.put(Integer.toString(alarmId), alarmView.schedule.toJson());
                                                Preferences.set(getContext(), PrefKeys.alarmRequestedData, alarmsObj.toString());
                                                LogUtils.logInfo(alarmsObj.toString());

                                                // Insertion example: one alarm plus the button gives
                                                // 2 children, so the new view goes to index 1, just
                                                // before the button.
                                                alarmContainer.addView(alarmView, alarmContainer.getChildCount() - 1);
                                                alarmListener.onAlarmCreated(alarmView);
                                            }
                                            catch (Exception ex)
                                            {
                                                AppUtils.log.error(ex);
                                                new AlertDialog.Builder(getContext()).setTitle(StringIds.addAlarmFailed).setMessage(ex.getMessage()).setPositiveButton(StringIds.ok, null).create().show();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        ).show();
                    }
                }).show(getActivity().getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * Builds one AlarmView for each entry in the requested map. All entries share one try block,
     * so a parse failure stops loading the rest but keeps the views already added.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(LayoutIds.alarmList, container, false);

        alarmContainer = rootView.findViewById(ViewIds.alarmContainer);

        addAlarmButton = rootView.findViewById(ViewIds.addAlarm);
        addAlarmButton.setOnClickListener(this);

        try
        {
            JSONObject alarmsObj = new JSONObject((String)Preferences.get(getContext(), PrefKeys.alarmRequestedData));
            Iterator<String> keys = alarmsObj.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                DaySchedule daySchedule = new DaySchedule(alarmsObj.getString(key));
                AlarmView alarmView = new AlarmView(getContext(), daySchedule.id, daySchedule, alarmListener);
                alarmContainer.addView(alarmView, alarmContainer.getChildCount() - 1);
            }
        }
        catch (Exception ex)
        {
            AppUtils.log.error(ex);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This runs on every resume, so if the user comes back from the settings screen without
        // granting permission, the request is made again.
        if (canScheduleExactAlarms(getActivity()) == false)
        {
            requestExactAlarmPermission(getActivity());
        }
    }

    // Picks a random id that no requested or running alarm uses yet
    int generateAlarmId() throws JSONException
    {
        // The generator is seeded with the current time; the id can be any int, including negative
        // ones.
        Random random = new Random(System.currentTimeMillis());
        int id = random.nextInt();
        boolean idAlreadyExists = false;

        {
            JSONObject alarmsObj = new JSONObject((String)Preferences.get(getContext(), PrefKeys.alarmRequestedData));
            Iterator<String> keys = alarmsObj.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // Requested ids are read from the parsed schedules, while running ids below are
                // parsed directly from the map keys.
                DaySchedule daySchedule = new DaySchedule(alarmsObj.getString(key));
                if (daySchedule.id == id)
                {
                    idAlreadyExists = true;
                    break;
                }
            }
        }

        if (idAlreadyExists == false)
        {
            JSONObject alarmsObj = new JSONObject((String)Preferences.get(getContext(), PrefKeys.alarmRunningData));
            Iterator<String> keys = alarmsObj.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                int alarmId = Integer.parseInt(key);
                if (alarmId == id)
                {
                    idAlreadyExists = true;
                    break;
                }
            }
        }

        // On a collision the method calls itself, creating a new Random and reading both maps
        // again.
        if (idAlreadyExists) return generateAlarmId();
        else return id;
    }
}
