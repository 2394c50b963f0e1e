/*
 * Gates startup of the main screen. If the device clock has passed a fixed cutoff, only a
 * non-cancellable update dialog appears. If the app is debuggable, ADB is enabled, the device is
 * rooted or it is an emulator, a blocking dialog explains why and closes the app. Otherwise, on a
 * fresh start it shows the launcher, checks the stored last-updated file name, and either requests
 * permissions or shows the permissions and log-in screen after a delay. On resume it acts on the
 * launch intent once, and while alive it shows the discount dialog when the activation broadcast
 * arrives.
 */
package com.priribex.internetradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.priribex.commonmobile.CommonApplication;
import com.priribex.commonmobile.CommonUtils;
import com.priribex.commonmobile.LauncherFragment;
import com.priribex.commonmobile.MediaActivity;
import com.priribex.commonmobile.PermissionsLogInFragment;
import com.priribex.commonmobile.ServiceMain;
import com.scottyab.rootbeer.RootBeer;

import app.support.AppUtils;
import app.support.Preferences;

import dialogs.DiscountDialog;

public class ActivityMain extends MediaActivity {
    /**
     * Makes handleLaunchIntent act at most once per activity instance, although onResume calls it
     * on every resume.
     */
    private boolean started = false;
    /**
     * Registered only at the end of onCreate, so the early returns there leave it unregistered.
     */
    private BroadcastReceiver activationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppMain.activationAction)) {
                new DiscountDialog().show(getSupportFragmentManager(), "");
            }
        }
    };

    private void handleLaunchIntent() {
        // started is set only once an intent with an action exists, so a null intent or action
        // lets a later resume try again.
        if (started) return;
        try {
            Intent i = getIntent();
            if (i == null || i.getAction() == null) return;
            started = true;
            // Extras are checked in the order playstore, website, discount, and only the first one
            // present is acted on.
            if (i.getAction().equals(Intent.ACTION_MAIN) || i.getAction().equals(Intent.ACTION_VIEW)) {
                if (i.hasExtra("playstore")) {
                    AppUtils.openPlayStorePage(this, i.getStringExtra("playstore"));
                } else if (i.hasExtra("website")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(i.getStringExtra("website"))));
                } else if (i.hasExtra("discount")) {
                    // Posts the discount dialog 3000 ms later through a Handler on the current
                    // thread's looper.
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            new DiscountDialog().show(getSupportFragmentManager(), "");
                            return false;
                        }
                    }).sendEmptyMessageDelayed(0, 3000);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and shown as a long toast instead of propagating out of
            // onResume.
            CommonUtils.log.logException(e);
            AppUtils.showLongToast(this, "Error: " + e.getMessage(), Gravity.CENTER);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().log("Activity onCreate");

        // Compared in epoch milliseconds; past the cutoff, onCreate shows only the update dialog
        // and returns before the other checks and the receiver registration.
        if (System.currentTimeMillis() >= 1786732200000l) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_required)
                    .setMessage(R.string.update_required_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the app's own store page, then stops and finishes the app.
                            AppUtils.openOwnPlayStorePage(ActivityMain.this);
                            CommonUtils.stopAndFinish(ActivityMain.this);
                        }
                    })
                    .create()
                    .show();
            return;
        }

        // The app refuses to run on debuggable builds, with ADB enabled, on rooted devices or on emulators.
        boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // A missing setting defaults to 0, which counts as ADB disabled.
        boolean isAdb = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        boolean isRooted = new RootBeer(this).isRooted();
        boolean isEmulator = AppUtils.isEmulator();

        if (isDebug || isAdb || isRooted || isEmulator) {
            CommonUtils.log.logException(new Exception("temp.."));

            // When several checks fail, the message names only the first in the order debug, ADB,
            // root, emulator.
            int cause = 0;
            if (isDebug) {
                cause = R.string.app_will_not_start_cause_debug;
            } else if (isAdb) {
                cause = R.string.app_will_not_start_cause_adb;
            } else if (isRooted) {
                cause = R.string.app_will_not_start_cause_root;
            } else if (isEmulator) {
                cause = R.string.app_will_not_start_cause_emulator;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_will_not_start)
                    .setMessage(cause)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // In the ADB case the button first opens developer settings if an
                            // activity resolves it, ignoring failures; the service is then stopped
                            // and the activity finished either way.
                            if (isAdb) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                }
                            }

                            Intent serviceIntent = new Intent(ActivityMain.this, ServiceMain.class);
                            stopService(serviceIntent);
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return;
        }

        // Only a fresh start shows the launcher and runs the stored-file checks; a recreated
        // activity just reinitialises its view model when the permission and account checks pass.
        if (savedInstanceState == null) {
            LauncherFragment.show(getSupportFragmentManager());

            // The cast and the equals call need the stored value to be a non-null String.
            String lastUpdated = (String) Preferences.get(getApplicationContext(), CommonApplication.lastUpdatedDbFileName);
            // With export_0.enc the user is asked to reinstall, and onCreate returns before any
            // permission handling or receiver registration.
            if (lastUpdated.equals("export_0.enc")) {
                new AlertDialog.Builder(this)
                        .setTitle("Fresh Install")
                        .setMessage("Please uninstall the app and install it again..")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create().show();
                return;
            } else if (lastUpdated.equals("export_1.enc") || lastUpdated.equals("export_2.enc")) {
                // Blanking the account id here also makes the check below fall through to the
                // delayed permissions screen.
                Preferences.put(getApplicationContext(), CommonApplication.gmailId, "");
                Preferences.put(getApplicationContext(), CommonApplication.country, "");
            }

            // Permissions are requested directly only when hasRequiredPermissions returns true and
            // a non-empty gmailId is stored; otherwise the screen appears after 2000 ms.
            if (PermissionsLogInFragment.hasRequiredPermissions(getApplicationContext())
                    && ((String) Preferences.get(this, CommonApplication.gmailId)).length() > 0) {
                PermissionsLogInFragment.requestPermissions(this);
            } else {
                PermissionsLogInFragment.showDelayed(getSupportFragmentManager(), 2000);
            }
        } else {
            if (PermissionsLogInFragment.hasRequiredPermissions(getApplicationContext())
                    && ((String) Preferences.get(this, CommonApplication.gmailId)).length() > 0) {
                initViewModel();
            }
        }
        FirebaseCrashlytics.getInstance().log("Activity onCreate......");

        LocalBroadcastManager.getInstance(this).registerReceiver(activationReceiver, new IntentFilter(AppMain.activationAction));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FirebaseCrashlytics.getInstance().log("Activity onDestroy");

        // Unregisters the activation receiver so broadcasts no longer reach this destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activationReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        FirebaseCrashlytics.getInstance().log("Activity onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        FirebaseCrashlytics.getInstance().log("Activity onResume");

        // Runs on every resume; the started flag limits it to acting once.
        handleLaunchIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FirebaseCrashlytics.getInstance().log("Activity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FirebaseCrashlytics.getInstance().log("Activity onStop");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
