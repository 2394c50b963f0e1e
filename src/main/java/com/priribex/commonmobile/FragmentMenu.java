/*
 * Runs the app's menu screen: each menu row goes to onClick, which opens child fragments, dialogs
 * or outside activities depending on the view id. A row of checkboxes lets the user pick
 * background images, saving the selection to preferences and announcing it with a local broadcast.
 * The sleep timer lives in the static CommonApplication.sleepTimerMilli and sleepTimerClosesApp
 * fields. The dialogs set those fields, updateSleepTimerLabel shows them, and a custom media
 * action passes the change to the media session. A local receiver registered in onViewCreated and
 * removed in onDestroyView shows or hides the upgrade row based on billing access, and the account
 * picker's result comes back through onActivityResult.
 */
package com.priribex.commonmobile;

import android.accounts.AccountManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.AccountPicker;
import com.priribex.support_library.ImageTextView;

import app.support.BackHandlingFragment;
import app.support.ClickableTimePickerDialog;
import app.support.Preferences;
import app.support.SupportUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FragmentMenu extends BackHandlingFragment implements View.OnClickListener {

  /**
   * Container for the background image checkboxes; it is set in onViewCreated, and the checkbox
   * listener reads it back through getBackImageLayout.
   */
  private LinearLayout backImageLayout;

  /**
   * Rebuilds the checkbox row from scratch, one 100dp square per icon id from AppUtils.getIconIds,
   * checked when the id is in the saved list. Each id is kept as the view tag so the listener can
   * rebuild the selection from the views alone.
   */
  private void populateBackImageChoices() {
    // Clearing first keeps repeated calls from stacking duplicate checkboxes.
    backImageLayout.removeAllViews();

    final int childSize = SupportUtils.dpToPx(100);

    final ArrayList<Integer> choiceIds = AppUtils.getIconIds();
    final ArrayList<Integer> savedChoiceIds = AppUtils.loadBackImageIds(getContext());

    for(int i = 0; i < choiceIds.size(); i++) {
      Integer resId = choiceIds.get(i);
      CheckBox child = new CheckBox(getContext());
      child.setLayoutParams(new ViewGroup.LayoutParams(childSize, childSize));
      child.setBackgroundResource(resId);
      child.setChecked(savedChoiceIds.contains(resId));
      child.setTag(resId);
      child.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          // Unchecking the only saved image is refused by checking the box again, so at least one
          // image stays selected. That setChecked(true) runs this listener again with isChecked
          // true, which stores and broadcasts the unchanged selection.
          if( ! isChecked ) {
            ArrayList<Integer> loadBackImageIds = AppUtils.loadBackImageIds(getContext());
            if (loadBackImageIds.size() == 1) {
              button.setChecked(true);
              return;
            }
          }

          // collect the current selection
          ArrayList<Integer> selectedIds = new ArrayList<>();
          // The selection is read from the views, not from the saved list, so it already includes
          // the change that fired this call.
          for(int i = 0; i < getBackImageLayout(FragmentMenu.this).getChildCount(); i++) {
            if( ((CheckBox)getBackImageLayout(FragmentMenu.this).getChildAt(i)).isChecked() ) {
              selectedIds.add((Integer)getBackImageLayout(FragmentMenu.this).getChildAt(i).getTag());
            }
          }
          // Stored as a JSON array of resource ids under CommonApplication.selectedBackImages.
          Preferences.set(getContext(), CommonApplication.selectedBackImages, AppUtils.toJsonArray(selectedIds).toString());

          // get new image and notify
          Intent broadcastIntent = new Intent("BROADCAST_USER_CHANGES_BACK_IMAGES");
          // Only a newly checked image is sent along, under the key "0"; an uncheck sends the
          // broadcast with no extra.
          if(isChecked) {
            broadcastIntent.putExtra("0", ((Integer)button.getTag()).intValue());
          }
          LocalBroadcastManager.getInstance(button.getContext()).sendBroadcast(broadcastIntent);
        }
      });
      backImageLayout.addView(child);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent callerIntent) {
    // A picker closed without a choice can return no intent, and then there is no account name to
    // read.
    if(callerIntent == null) {
      return;
    }
    // 100 is the request code the account row passes to startActivityFromFragment; other codes,
    // such as 1234 from the overlay settings screen, are not acted on.
    if(requestCode == 100) {
      String selectedAccount = callerIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
      BillingManager.verifyActivation(getActivity(), selectedAccount);
    }
  }

  // View.OnClickHandler
  @Override
  public void onClick(View view) {
    // Every branch needs the host activity, for fragment transactions, dialogs or starting
    // activities.
    if(getActivity() == null) {
      return;
    }

    if(view.getId() == ViewIds.menuAlarm) {
      int version = Build.VERSION.SDK_INT;
      // The overlay check applies only from API 23 up to, but not including, API 27; outside that
      // range, or once the permission is granted, the alarm list opens directly.
      if (version < Build.VERSION_CODES.O_MR1 && version >= Build.VERSION_CODES.M && ( ! Settings.canDrawOverlays(getContext()))) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
        AlertDialog dialog = alertDialog.setTitle(StringIds.overlayPermissionTitle).setMessage(StringIds.overlayPermissionMessage).setPositiveButton(StringIds.openSettings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(intent, 1234);
          }
        }).setNegativeButton(StringIds.cancel, null).create();
        dialog.show();
      }
      else {
        // fragment stacking
        getActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new AlarmListFragment()).addToBackStack("").commit();
      }
    }
    else if (view.getId() == ViewIds.menuSleepTimer) {

      // A positive sleepTimerMilli means a timer is scheduled, so the dialog offers to cancel it.
      // Zero means off.
      if (CommonApplication.sleepTimerMilli > 0) {
        // The message shows the scheduled time in the default locale's time format, followed by
        // the mode question text.
        new AlertDialog.Builder(view.getContext(), ResourceIds.alertDialogTheme).setTitle(StringIds.sleepTimerTitle).setMessage(String.format(Locale.US,
          "%s : %s.\n%s", getString(StringIds.sleepTimerScheduled),
          DateFormat.getTimeInstance().format(new Date(CommonApplication.sleepTimerMilli)), getString(StringIds.sleepTimerModeMessage))).setNegativeButton(StringIds.no, null)
          .setPositiveButton(StringIds.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              if(getActivity() == null) {
                return;
              }
              // updateSleepTimerLabel uses getView() without a check, so a dialog answered after
              // the view is gone must stop here.
              if (getView() == null) {
                return;
              }
              // Zero turns the timer off; the custom action then passes the change to the media
              // session.
              CommonApplication.sleepTimerMilli = 0L;
              refreshSleepTimer(FragmentMenu.this);

              MediaControllerCompat mediaController = MediaActivity.getMediaController(FragmentMenu.this.getActivity());
              if(mediaController != null) {
                mediaController.getTransportControls().sendCustomAction("MESSAGE_SLEEP_TIMER", null);
              }
            }
          }).create().show();
      }
      else {
        // Proposes a time ten minutes from now, carrying minutes into the hour and the hour past
        // midnight: at 23:55 the minute becomes 65, so it wraps to 5 and the hour to 0, giving
        // 00:05.
        int defaultHour24 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int defaultMinute = Calendar.getInstance().get(Calendar.MINUTE) + 10;
        if(defaultMinute >= 60) {
          defaultMinute -= 60;
          defaultHour24 += 1;
          if(defaultHour24 >= 24) {
            defaultHour24 -= 24;
          }
        }
        // Two slots, because the anonymous listeners can only capture effectively final locals;
        // onTimeSet writes the picked hour and minute, and the button listener below reads them.
        final int[] hourMinute = new int[2];
        ClickableTimePickerDialog timePickerDialog = new ClickableTimePickerDialog(getContext(), 0,
          new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
              hourMinute[0] = hourOfDay;
              hourMinute[1] = minute;
            }
          }, defaultHour24, defaultMinute, android.text.format.DateFormat.is24HourFormat(getContext()), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Only the positive button schedules; any other button leaves the timer unchanged.
            if(i != DialogInterface.BUTTON_POSITIVE) {
              return;
            }

            Calendar currentTime = Calendar.getInstance();
            long currentTimeMilli = (new Date()).getTime();
            // Combines today's date with the picked time at second zero.
            GregorianCalendar gregorianCalendar = new GregorianCalendar(
              currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH),
              hourMinute[0], hourMinute[1], 0
            );
            // A time not later than now means tomorrow: at 22:00, picking 21:30 gives today at
            // 21:30, which has passed, so one day is added; picking 22:30 stays today.
            if(gregorianCalendar.getTimeInMillis() <= currentTimeMilli) {
              gregorianCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            CommonApplication.sleepTimerMilli = gregorianCalendar.getTimeInMillis();
            // Each new schedule resets sleepTimerClosesApp to false. Only a yes in the mode dialog below
            // sets it to true.
            CommonApplication.sleepTimerClosesApp = false;
            refreshSleepTimer(FragmentMenu.this);

            // The fields and the label are already updated; only the media session notice and the
            // mode dialog need the activity.
            if(getActivity() == null) {
              return;
            }
            MediaControllerCompat mediaController = MediaActivity.getMediaController(getActivity());
            if(mediaController != null) {
              mediaController.getTransportControls().sendCustomAction("MESSAGE_SLEEP_TIMER", null);
            }

            // Both buttons share this listener; only the positive one switches the timer to
            // closing the app, while the negative one leaves sleepTimerClosesApp false as set
            // above.
            DialogInterface.OnClickListener onClickOptionDialogSelected = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                if (i != DialogInterface.BUTTON_POSITIVE) {
                  return;
                }
                CommonApplication.sleepTimerClosesApp = true;
                refreshSleepTimer(FragmentMenu.this);
              }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringIds.sleepTimerMode).setMessage(StringIds.sleepTimerModeMessage).setNegativeButton(StringIds.no, onClickOptionDialogSelected)
              .setPositiveButton(StringIds.yes, onClickOptionDialogSelected).create().show();
          }
        });
        timePickerDialog.show();
      }
    }
    else if(view.getId() == ViewIds.menuUpgrade) {
      // This branch only records the tap through AppUtils.log.
      AppUtils.log.upgradeClicked();
    }
    else if(view.getId() == ViewIds.menuContact) {
      // The contact and feedback rows open the same contact dialog with the same address.
      SupportUtils.showContactDialog(getActivity(), "support@mail.example");
    }
    else if(view.getId() == ViewIds.menuEqualizer) {
      // Added to the back stack so that back returns to this menu.
      getActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new SoundEffectsFragment()).addToBackStack("").commit();
    }
    else if(view.getId() == ViewIds.menuShare) {
      SupportUtils.shareText(getActivity(), getString(StringIds.shareTitle),
      getString(StringIds.shareSubject), getString(StringIds.shareBody));
    }
    else if (view.getId() == ViewIds.menuFeedback) {
      SupportUtils.showContactDialog(getActivity(), "support@mail.example");
    }
    else if(view.getId() == ViewIds.menuSubscriptions) {
      // Opens the store's subscriptions page in whichever app handles the view intent.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
      view.getContext().startActivity(intent);
    }
    else if(view.getId() == ViewIds.menuAccount) {
      AccountPicker.AccountChooserOptions.Builder builder = new AccountPicker.AccountChooserOptions.Builder();
      // Limits the picker to Google accounts.
      builder.setAllowableAccountsTypes(Collections.singletonList("com.google"));
      Intent chooseAccountIntent = AccountPicker.newChooseAccountIntent(builder.build());
      // Started from the fragment with request code 100 so the chosen account comes back to this
      // fragment's onActivityResult.
      requireActivity().startActivityFromFragment(FragmentMenu.this, chooseAccountIntent, 100);
    }
  }

  // Fragment.OnCreateViewHandler
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AppUtils.log.info("FragmentMenu onCreateView");
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(LayoutIds.fragmentMenu, container, false);
  }

  // shows the upgrade item only while the user has no access
  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent == null) {
        return;
      }

      // Any BROADCAST_X recomputes visibility: the upgrade row hides when BillingManager.hasAccess
      // is true and shows otherwise.
      if("BROADCAST_X".equals(intent.getAction())) {
        // Guards against a broadcast arriving while no view exists.
        if(getView() == null) {
          return;
        }
        getView().findViewById(ViewIds.menuUpgrade).setVisibility(BillingManager.hasAccess(getContext()) ? View.GONE : View.VISIBLE);
      }

    }
  };

  /**
   * Shows the mode label when sleepTimerClosesApp is set, otherwise the timer label, followed by the
   * scheduled time. Shows the off text when sleepTimerMilli is 0 or less.
   */
  private void updateSleepTimerLabel() {
    // getView() is used unchecked, so this must only run while the fragment has a view.
    final ImageTextView sleepLabel = getView().findViewById(ViewIds.menuSleepTimer);
    if(CommonApplication.sleepTimerMilli > 0) {
      // The "at" text is fixed, while the time follows the device locale's default time style.
      sleepLabel.subtitleView.setText( String.format(Locale.US, "%s at %s",
        getString(CommonApplication.sleepTimerClosesApp ? StringIds.sleepTimerMode : StringIds.sleepTimerLabel),
        DateFormat.getTimeInstance().format(new Date(CommonApplication.sleepTimerMilli)) ) );
    }
    else {
      sleepLabel.subtitleView.setText(getString(StringIds.sleepTimerOff));
    }
  }

  // Fragment.OnViewCreatedHandler
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    final TextView versionText = view.findViewById(ViewIds.textVersion);
    versionText.setText(SupportUtils.getVersionName(view.getContext()));

    // Each row goes to the single onClick, which branches on the view id.
    view.findViewById(ViewIds.menuAlarm).setOnClickListener(this);
    view.findViewById(ViewIds.menuSleepTimer).setOnClickListener(this);
    view.findViewById(ViewIds.menuUpgrade).setOnClickListener(this);
    view.findViewById(ViewIds.menuContact).setOnClickListener(this);
    view.findViewById(ViewIds.menuEqualizer).setOnClickListener(this);
    view.findViewById(ViewIds.menuShare).setOnClickListener(this);
    view.findViewById(ViewIds.menuFeedback).setOnClickListener(this);
    view.findViewById(ViewIds.menuSubscriptions).setOnClickListener(this);
    view.findViewById(ViewIds.menuAccount).setOnClickListener(this);

    backImageLayout = view.findViewById(ViewIds.layoutBackImages);
    // backImageLayout must be assigned before this call, since populateBackImageChoices writes
    // into it.
    populateBackImageChoices();

    // Shows the current timer state from the static fields when the screen appears.
    updateSleepTimerLabel();

    // handles taps that start and end beyond 320dp from the left edge
    view.setOnTouchListener(new View.OnTouchListener() {
      // Kept by the listener so the up event can be compared with where the touch began.
      float downX = 0;
      @Override
      public boolean onTouch(View touchedView, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          downX = motionEvent.getX();
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          // Both ends must lie right of 320dp; at a density of 3 that is 960px, so a tap from
          // x=1000 to x=1010 pops the back stack, while a drag starting at x=500 does not.
          final int edgeDistancePx = SupportUtils.dpToPx(320);
          float upX = motionEvent.getX();
          if ((upX > edgeDistancePx) && (downX > edgeDistancePx)) {
            if(getActivity() == null) {
              return true;
            }
            getActivity().getSupportFragmentManager().popBackStack();
          }
        }
        // Every touch is consumed, so touches on the background don't reach views beneath it.
        return true;
      }
    });

    // Registering before sending lets the receiver get this first BROADCAST_X and set the upgrade
    // row right away.
    LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(statusReceiver, new IntentFilter("BROADCAST_X"));
    LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(new Intent("BROADCAST_X"));
  }

  // Fragment.OnDestroyViewHandler
  @Override
  public void onDestroyView() {
    // Pairs with the registration in onViewCreated so the receiver no longer touches this fragment
    // once its view is gone.
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
    super.onDestroyView();
  }

  //<editor-fold desc="Fields">
  static LinearLayout getBackImageLayout(FragmentMenu instance) {
    // Lets the anonymous checkbox listener read the private field of the given instance.
    return instance.backImageLayout;
  }
  //</editor-fold>
  //<editor-fold desc="Methods">
  static void refreshSleepTimer(FragmentMenu instance) {
    // Lets the dialog listeners refresh the label of the given instance; it carries
    // updateSleepTimerLabel's need for a live view.
    instance.updateSleepTimerLabel();
  }
  //</editor-fold>
}
