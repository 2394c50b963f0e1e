/*
 * Handles a fired alarm by starting the main service with the radio-on-alarm action, opening the
 * wake-up screen, and then updating the stored alarm records. The service starts as a foreground
 * service from Android O on and as a plain service before that. The alarm id travels in extra "0"
 * through every step. Both records live in preferences as JSON objects keyed by alarm id. The
 * running entry is removed, and the requested alarm is either scheduled again when it repeats on
 * specific days or stored back disabled.
 */
package com.priribex.commonmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

import app.support.Preferences;

public class BroadcastReceiverAppAlarm extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      String alarmId = intent.getStringExtra("0");
      app.support.AppUtils.logFormat("alarmId = %s", alarmId);

      Intent serviceIntent = new Intent(context, ServiceMain.class)
          .setAction("MESSAGE_ACTION_START_RADIO_ON_ALARM")
          .putExtra("0", alarmId);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(serviceIntent);
      }
      else {
        context.startService(serviceIntent);
      }
      // The wake-up screen shows the alarm's card over the lock screen.
      context.startActivity(new Intent(context, ActivityAlarmWakeUp.class).putExtra("0", alarmId)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

      // An error in the bookkeeping below is logged on its own and never reaches the outer catch,
      // so the service and screen already started are unaffected.
      try {
        // Remove Running Alarm
        JSONObject alarmRunningDataJson = new JSONObject((String) Preferences.get(context, PrefKeys.alarmRunningData));
        alarmRunningDataJson.remove(alarmId);
        Preferences.set(context, PrefKeys.alarmRunningData, alarmRunningDataJson.toString());
        // Reschedule or disable the requested alarm
        JSONObject alarmRequestedDataJson = new JSONObject((String) Preferences.get(context, PrefKeys.alarmRequestedData));
        // getString throws when the id has no requested entry, which skips the rest of this block.
        String alarmRequestedDataString = alarmRequestedDataJson.getString(alarmId);
        DaySchedule daySchedule = new DaySchedule(alarmRequestedDataString);
        if (daySchedule.resolveMode() == DaySchedule.RepeatMode.EverySpecificDay) {
          AlarmListFragment.scheduleAlarm(context, daySchedule);
        }
        else {
          daySchedule.enabled = false;
          // The entry is overwritten under the same key, so the alarm stays listed but disabled.
          alarmRequestedDataJson.put(alarmId, daySchedule.toJson());
          Preferences.set(context, PrefKeys.alarmRequestedData, alarmRequestedDataJson.toString());
        }
      }
      catch (Exception e) {
        AppUtils.log.logException(e);
      }
    }
    catch (Exception e) {
      AppUtils.log.logWarning(e, "Can NOT Start Service On Alarm");
    }
  }
}
