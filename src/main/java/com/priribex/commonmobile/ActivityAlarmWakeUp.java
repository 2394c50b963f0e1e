/*
 * Shows the card of the alarm whose id arrives in intent extra "0", with the screen turned on and
 * the activity allowed over the lock screen, and finishes as soon as the card reports an action.
 */
package com.priribex.commonmobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.support.AppUtils;

public class ActivityAlarmWakeUp extends AppCompatActivity {

  private PlayerCardView alarmView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppUtils.logInfo("Alarm Activity created...");

    // The extra is null if the launching intent carried none, and it is handed to the card as is.
    String alarmId = getIntent().getStringExtra("0");
    alarmView = new PlayerCardView(this, alarmId, new PlayerCardView.CardListener() {
      @Override
      public void onAction(PlayerCardView v) {
        finish();
      }
    });

    setContentView(alarmView);

    setTurnScreenOn(true);
    setShowWhenLocked(true);
  }
}
