/*
 * Turns a notification button press into a 50 ms vibration and forwards the intent's action
 * unchanged to the main service, only logging any failure.
 */
package com.priribex.commonmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

public class BroadcastReceiverNotificationButton extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
      // Because the vibration comes first, an exception there also skips the service call.
      context.startService(new Intent(context, ServiceMain.class).setAction(intent.getAction()));
    }
    catch (Exception e) {
      AppUtils.log.logException(e);
    }
  }
}
