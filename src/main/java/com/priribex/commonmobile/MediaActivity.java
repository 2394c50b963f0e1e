/*
 * Base activity for the media player screen. It binds a MediaControllerCompat to the playback
 * service's session and sends DSP changes to the service as custom actions, echoing each one as a
 * local broadcast. The startup chain runs as follows. Granting the permission request with code
 * 10000 saves storage roots, then a Google account is picked or reused. accountCallback2 then
 * calls initViewModel, which connects the controller at once or waits for the view model's status.
 * A background-image slideshow runs throughout, driven by a fade animator, a 5-minute handler
 * timer and a one-minute throttle; ads pause and resume with the lifecycle.
 */
package com.priribex.commonmobile;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.common.AccountPicker;
import com.priribex.audiovisual.AudioVisual;
import com.priribex.support_library.XImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ads.AdManager;
import app.support.BackHandlingFragment;
import app.support.BundleBuilder;
import app.support.ContentActivity;
import app.support.Preferences;

public abstract class MediaActivity extends ContentActivity
{
    /**
     * Set by connectMediaController; stays null until the view model reports a session.
     */
    protected MediaControllerCompat mediaController=null;
    protected AppViewModel viewModel;
    protected AdManager adManager;


    /**
     * Returns the controller already attached to the activity, or builds one from the view model's
     * session token and attaches it. It returns null if the activity or view model is missing, the
     * token is null or construction throws. Unlike connectMediaController, it doesn't register
     * mediaCallback.
     */
    public static MediaControllerCompat getMediaController(Activity activity)
    {
        if (activity==null)
        {
            return null;
        }

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        if (mediaController == null)
        {
            // Reached only when no controller is attached, so the activity must be a MediaActivity
            // here or the cast fails.
            MediaActivity mediaActivity = (MediaActivity) activity;
            if (mediaActivity.viewModel == null)
            {
                return null;
            }

            MediaSessionCompat.Token token = mediaActivity.viewModel.getSessionToken();
            if (token == null)
            {
                return null;
            }

            try
            {
                mediaController = new MediaControllerCompat(activity, token);
                MediaControllerCompat.setMediaController(activity, mediaController);
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        return mediaController;
    }


    /**
     * With saveHistory, pan is stored under its own preference. Any other effect updates the
     * stored effect set and switches the preset name to the default name, because a hand-set gain
     * no longer matches a named preset. The engine then gets index "0" and value "1", and
     * listeners get the "from" tag to tell who made the change.
     */
    public static void setEffectGain(Activity activity, int index, float value, boolean saveHistory, String from)
    {
        if (activity==null)
        {
            return;
        }

        if (saveHistory)
        {
            if (index == EffectType.Pan.value)
            {
                Preferences.putValue(activity, CommonApplication.pan, value);
            }
            else
            {
                EffectStore.updateSoundEffect(activity, index, null, value);
                Preferences.putValue(activity, CommonApplication.lastSelectedPresetName, EffectStore.defaultPresetName);
            }
        }

        Bundle bundle = new BundleBuilder().putValue("0", index).putValue( "1", value).getBundle();
        // Expects a controller already attached to the activity.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        mediaController.getTransportControls().sendCustomAction("MESSAGE_DSP_SET_GAIN_IN_ENGINE", bundle);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_DSP_CHANGED_BY_UI").putExtra("0",from));
    }


    /**
     * The preset name is saved and the change broadcast even when no controller is attached yet;
     * only the engine message is skipped in that case.
     */
    public static void setPreset(Activity activity, String presetName, String from)
    {
        if (activity==null)
        {
            return;
        }

        Preferences.putValue(activity, CommonApplication.lastSelectedPresetName, presetName);

        Bundle bundle = new BundleBuilder().putValue("0", presetName).getBundle();
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        if (mediaController != null)
        {
            mediaController.getTransportControls().sendCustomAction("MESSAGE_DSP_SET_PRESET_IN_ENGINE", bundle);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_DSP_CHANGED_BY_UI").putExtra("0",from));
    }


    /**
     * Flips the reverb level flag and copies it onto reverb spread, so both end in the same state
     * even if they differed. For example, level on and spread off become both off. Only the level
     * index is sent to the engine, and the method returns the new state.
     */
    public static boolean toggleReverb(Activity activity, String from)
    {
        if (activity==null)
        {
            return false;
        }
        EffectState[] effects = EffectStore.loadCurrentEffects(activity);
        effects[EffectType.ReverbLevel.value].enabled = !effects[EffectType.ReverbLevel.value].enabled;
        effects[EffectType.ReverbSpread.value].enabled = effects[EffectType.ReverbLevel.value].enabled;

        EffectStore.saveSoundEffects(activity, effects);
        Preferences.putValue(activity, CommonApplication.lastSelectedPresetName, EffectStore.defaultPresetName);

        Bundle bundle = new BundleBuilder().putValue("0", EffectType.ReverbLevel.value).putValue( "1", effects[EffectType.ReverbLevel.value].enabled).getBundle();
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        mediaController.getTransportControls().sendCustomAction("MESSAGE_DSP_SET_ENABLE_IN_ENGINE", bundle);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_DSP_CHANGED_BY_UI").putExtra("0",from));
        return effects[EffectType.ReverbLevel.value].enabled;
    }

    /**
     * Same flow as toggleReverb for the single Virtual3D effect: flip, persist, mark the preset as
     * default, notify the engine and listeners, return the new state.
     */
    public static boolean toggleVirtual3D(Activity activity, String from)
    {
        if (activity==null)
        {
            return false;
        }
        EffectState[] effects = EffectStore.loadCurrentEffects(activity);
        effects[EffectType.Virtual3D.value].enabled = !effects[EffectType.Virtual3D.value].enabled;
        EffectStore.saveSoundEffects(activity, effects);
        Preferences.putValue(activity, CommonApplication.lastSelectedPresetName, EffectStore.defaultPresetName);

        Bundle bundle = new BundleBuilder().putValue("0", EffectType.Virtual3D.value).putValue( "1", effects[EffectType.Virtual3D.value].enabled).getBundle();
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        mediaController.getTransportControls().sendCustomAction("MESSAGE_DSP_SET_ENABLE_IN_ENGINE", bundle);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_DSP_CHANGED_BY_UI").putExtra("0",from));
        return effects[EffectType.Virtual3D.value].enabled;
    }

    // true while the activity is not in the foreground
    public static boolean isPaused = true;
    /**
     * The static flag is shared by every instance. adManager must already exist, which onCreate
     * guarantees.
     */
    @Override protected void onResume()
    {
        super.onResume();
        isPaused = false;

        adManager.resumeAds(this);
    }


    @Override protected void onPause()
    {
        super.onPause();
        isPaused = true;

        adManager.pauseAds(this);
    }


    /**
     * Lets AdManager reach the current activity instance when it needs one.
     */
    private AdManager.ActivityProvider activityProvider = new AdManager.ActivityProvider() {
        @Override public Activity getActivity() {
            return MediaActivity.this;
        }
    };

    private AlertDialog dialog=null;
    /**
     * Dismisses any info dialog still open, so only one shows at a time. The dialog can't be
     * cancelled, so only its close button clears the stored reference.
     */
    public static void showInfoDialog(Activity activity)
    {
        if (activity==null)
        {
            return;
        }

        MediaActivity mediaActivity = (MediaActivity)activity;
        if (mediaActivity.dialog != null)
        {
            mediaActivity.dialog.dismiss();
        }

        View view = activity.getLayoutInflater().inflate(LayoutIds.infoDialog, null);
        mediaActivity.dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
        view.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mediaActivity.dialog.dismiss();
                mediaActivity.dialog = null;
            }
        });
        mediaActivity.dialog.show();
    }

    /**
     * Lets other components react to back at the root level by broadcasting instead of acting
     * here.
     */
    @Override public void onRootBackPressed()
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_ACTIVITY_BACK_PRESSED"));
    }


    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores a JSON array of {"0": path, "1": label} objects under homeFolderItems. Internal
     * storage always comes first, and a removable volume is appended only if
     * findExternalStoragePath finds one. On an exception the preference keeps its previous value.
     */
    private void reportStorageInfo()
    {
        try
        {
            JSONArray jsonArray = new JSONArray();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("0", Environment.getExternalStorageDirectory().getAbsolutePath());
            jsonObject.put("1", getString(StringIds.internalStorage));
            jsonArray.put(jsonObject);

            String externalPath = AppUtils.findExternalStoragePath(getApplicationContext());
            if (externalPath.length()>0) {
                jsonObject = new JSONObject();
                jsonObject.put("0", externalPath);
                jsonObject.put("1", getString(StringIds.externalStorage));
                jsonArray.put(jsonObject);
            }

            Preferences.set(getApplicationContext(), CommonApplication.homeFolderItems, jsonArray.toString());
        }
        catch (Exception ex)
        {
            AppUtils.log.logException(ex);
        }
    }

    /**
     * ViewModelProvider returns the same view model across recreation. An already connected model
     * connects the controller at once; otherwise the observer waits for the status update.
     */
    protected void initViewModel()
    {
        viewModel = new ViewModelProvider(this).get(AppViewModel.class);
        if (viewModel.isConnected())
        {
            connectMediaController();
        }
        else
        {
            viewModel.status.observe(this, viewModelObserver);
        }
    }

    /**
     * Holds its own dialog reference, separate from the activity's info dialog field.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        AlertDialog dialog=null;

        @Override public void onMetadataChanged(MediaMetadataCompat mediaMetadata)
        {
            // Non-forced, so frequent track changes swap the background at most once a minute.
            MediaActivity.this.animateBackImage(false);
        }

        @Override public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
        }

        @Override public void onSessionEvent(String event, Bundle extras)
        {
            // This is a separate if, not part of the chain below. The close event doesn't match
            // any of the later branches, so nothing else runs for it.
            if(event.equals( "MESSAGE_CLOSE_ACTIVITY"))
            {
                MediaActivity.this.finish();
            }
            if (event.equals("MESSAGE_RECORDING_ON"))
            {
                app.support.AppUtils.showShortToastRes(MediaActivity.this, StringIds.recordingStarted, Gravity.CENTER);
            }
            else if(event.equals("MESSAGE_RECORDING_OFF"))
            {
                // Extras carry the folder under "0" and the file name under "1".
                String folderPath = extras.getString("0");
                String fileName = extras.getString("1");

                String msg = String.format(Locale.US, "%s\n%s\n----------------------\nFileName : %s", getString(StringIds.recordingSaved), folderPath, fileName);
                new AlertDialog.Builder(MediaActivity.this)
                        .setMessage(msg)
                        .setPositiveButton(StringIds.ok, null)
                        .create().show();
            }
            else if(event.equals("MESSAGE_DEVICE_OFFLINE"))
            {
                // Repeated offline events are ignored while a dialog is still showing.
                if (this.dialog != null)
                {
                    return;
                }

                this.dialog = new AlertDialog.Builder(MediaActivity.this)
                        .setTitle(StringIds.deviceOfflineTitle)
                        .setMessage(StringIds.deviceOfflineMessage)
                        .setPositiveButton(StringIds.ok, null)
                        .create();

                this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialogInterface)
                    {
                        // Clearing the reference on dismiss lets a later offline event show a new
                        // dialog.
                        dialog = null;
                    }
                });
                this.dialog.show();
            }
        }
    };

    // Activity Lifecycle
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Creates the ad manager and forces the first background image at once. It also registers
        // for back-image changes, which onDestroy unregisters.
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityMain);

        BillingManager.updateLastOpened(this);

        adManager = new AdManager(this, activityProvider);

        // Keeps the screen on and lets content draw under translucent status and navigation bars.
        getApplicationContext().setTheme(ThemeIds.appTheme);
        Window w = getWindow();
        w.getDecorView().setKeepScreenOn(true);
        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        animateBackImage(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_USER_CHANGES_BACK_IMAGES"));
    }

    @Override protected void onDestroy()
    {
        // Stops the service only when a playback state exists and isn't playing, so music keeps
        // playing in the background after the screen closes. If no state is reported, the service
        // is left running.
        adManager.cancelTimers();

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if(mediaController!=null)
        {
            mediaController.unregisterCallback(mediaCallback);
            PlaybackStateCompat state = mediaController.getPlaybackState();
            if (state!=null && state.getState()!= PlaybackStateCompat.STATE_PLAYING)
            {
                Intent intent = new Intent(MediaActivity.this, ServiceMain.class);
                MediaActivity.this.stopService(intent);
            }
        }

        try
        {
            AudioVisual.ReleaseFFT();
        }
        catch (Exception ex)
        {
            AppUtils.log.logException(ex);
        }

        // Drops the pending slideshow message so the handler doesn't call back into a destroyed
        // activity. Unregistering the receiver removes all of its filters, including the country
        // filter added in the observer.
        slideshowHandler.removeMessages(0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Request code for the account picker, matched in onActivityResult.
     */
    private static final int GOOGLE_ACC_REQ_CODE = 0;
    /**
     * Handles only request code 10000 and decides from the first result; a denial closes the
     * activity. On a grant it refreshes the permissions fragment if it is showing and saves
     * storage roots. It then asks for a Google account if none is stored, or resolves the stored
     * one through the logger.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 10000)
        {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                MediaActivity.this.finish();
                return;
            }

            BackHandlingFragment fragment = getCurrentFragment();
            if (fragment!=null && fragment.getClass().equals(PermissionsLogInFragment.class))
            {
                PermissionsLogInFragment permissionsLogInFragment = (PermissionsLogInFragment)fragment;
                permissionsLogInFragment.updatePermissionIcons();
            }

            reportStorageInfo();

            String gmailId = (String) Preferences.getValue(MediaActivity.this, CommonApplication.gmailId);
            if (gmailId.length() == 0)
            {
                AccountPicker.AccountChooserOptions.Builder accChooserOptions = new AccountPicker.AccountChooserOptions.Builder();
                // Restricts the picker to accounts of the "com.google" type.
                accChooserOptions.setAllowableAccountsTypes(Collections.singletonList("com.google"));
                Intent intent = AccountPicker.newChooseAccountIntent(accChooserOptions.build());
                MediaActivity.this.startActivityForResult(intent, GOOGLE_ACC_REQ_CODE);
            }
            else
            {
                AppUtils.log.executeWithCallback(gmailId, accountCallback2);
            }
        }
    }

    /**
     * Both outcomes end in initViewModel, so a failed account lookup is logged but doesn't block
     * startup. On progress, text is stored as the account id and used as the logger's user id. A
     * positive value is written to a secure file as the account creation date.
     */
    private DownloadListener accountCallback2 = new DownloadListener()
    {
        @Override public void onError(String text, Exception ex)
        {
            AppUtils.log.logException(ex);
            initViewModel();
        }

        @Override public void onProgress(String text, long value)
        {
            Preferences.putValue(MediaActivity.this, CommonApplication.gmailId, text);
            AppUtils.log.setUserId(text);

            if (value>0)
            {
                BillingManager.writeSecureFile(getApplicationContext(), Long.toString(value), BillingManager.StoredFile.AccountCreationDate);
            }
            initViewModel();
        }
    };


    /**
     * A cancelled picker (null data) or an empty account name closes the activity, since startup
     * can't continue without an account.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GOOGLE_ACC_REQ_CODE)
        {
            if (data==null)
            {
                finish();
                return;
            }

            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email == null || email.length()==0)
            {
                finish();
                return;
            }
            AppUtils.log.executeWithCallback(email, accountCallback2);
        }
    }

    private Observer viewModelObserver = new Observer() {
        @Override public void onChanged(Object obj)
        {
            loadResultChanged((AppViewModel.UiState)obj);
        }

        // With no error, the controller is connected first. Then, if loading is set, the main
        // screen opens when the stored country is among the known codes; otherwise a country
        // selector opens, and its broadcast later opens the main screen. No error without loading,
        // or any error, shows a toast with the error code and closes the activity; errors are also
        // logged.
        private void loadResultChanged(AppViewModel.UiState loadResult)
        {
            if (loadResult.error == null)
            {
                connectMediaController();
                if (loadResult.loading)
                {
                    String appCountryCode = (String) Preferences.getValue(MediaActivity.this.getApplicationContext(), CommonApplication.country);
                    String[] codes = RadioChannel.getCountryCodes(MediaActivity.this.getApplicationContext());
                    int index = app.support.AppUtils.indexOf(codes, appCountryCode);
                    if (index>=0)
                    {
                        MediaActivity.this.getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new MainFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                    }
                    else
                    {
                        // Registered here, only when a country must still be chosen, so the
                        // selector's confirmation can swap in MainFragment.
                        LocalBroadcastManager.getInstance(MediaActivity.this).registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_COUNTRY_CHANGED"));
                        new CountrySelectorFragment().show(MediaActivity.this.getSupportFragmentManager(), null);
                    }
                }
                else
                {
                    app.support.AppUtils.showLongToastRes(MediaActivity.this.getApplicationContext(), loadResult.errorCode, Gravity.CENTER);
                    MediaActivity.this.finish();
                }
            }
            else
            {
                app.support.AppUtils.showLongToastRes(MediaActivity.this.getApplicationContext(), loadResult.errorCode, Gravity.CENTER);
                AppUtils.log.logWarning(loadResult.error, MediaActivity.this.getString(loadResult.errorCode));
                MediaActivity.this.finish();
            }
        }
    };


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            if (intent==null)
            {
                return;
            }

            if("BROADCAST_COUNTRY_CHANGED".equals(intent.getAction()))
            {
                // A fragment commit after the state has been saved would throw, so the user is
                // told the change is pending instead.
                if (MediaActivity.this.getSupportFragmentManager().isStateSaved())
                {
                    app.support.AppUtils.showShortToastRes(MediaActivity.this.getApplicationContext(), StringIds.countryChangePending, Gravity.CENTER);
                }
                else
                {
                    MediaActivity.this.getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new MainFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
            }
            else if("BROADCAST_USER_CHANGES_BACK_IMAGES".equals(intent.getAction()))
            {
                // Reloads the ids in stored order without shuffling. The selected id's position
                // becomes the next image, or the list restarts at 0 when no selection is sent. The
                // new image is then forced in at once.
                backImageIds = AppUtils.loadBackImageIds(context);
                if (intent.hasExtra("0"))
                {
                    int selectedImageId = intent.getIntExtra("0", 0);
                    backImageIndex = backImageIds.indexOf(selectedImageId);
                }
                else
                {
                    backImageIndex = 0;
                }
                MediaActivity.this.animateBackImage(true);
            }
        }
    };


    // Image animation
    private ArrayList backImageIds = new ArrayList();
    /**
     * Position of the next image to show; wraps to 0 after the last one.
     */
    private int backImageIndex = 0;
    /**
     * Time of the last image change, used to throttle non-forced changes to one per 60 seconds.
     */
    private long lastShuffleTime=0;
    /**
     * Message 0 is the slideshow tick; each tick makes a non-forced image change.
     */
    private Handler slideshowHandler = new Handler(new Handler.Callback(){
        @Override public boolean handleMessage(Message message)
        {
            MediaActivity.this.animateBackImage(false);
            return false;
        }
    });

    /**
     * Fades the current image out over 1 s, loads the next id through Glide, then fades it back
     * in. Calls that aren't forced and come within a minute of the last change do nothing. Every
     * change that runs reschedules the next tick 300 s later.
     */
    private void animateBackImage(boolean force)
    {
        if (!force && (System.currentTimeMillis() - lastShuffleTime) < 60 * 1000) {
            return;
        }
        lastShuffleTime = System.currentTimeMillis();

        // Loads and shuffles the list only when it is empty, keeping the current order across
        // normal changes.
        if(this.backImageIds.size()==0)
        {
            this.backImageIds = AppUtils.loadBackImageIds(this);
            Collections.shuffle(this.backImageIds);
        }

        final XImageView imageView = findViewById(ViewIds.backImage);
        ObjectAnimator animation = app.support.AppUtils.createAnimator(imageView, View.ALPHA, 1000, 0, 1.0f, 0.0f);
        animation.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationEnd(Animator animation)
            {
                RequestManager glideRequestManager = Glide.with(MediaActivity.this.getApplicationContext());
                ArrayList imageIds = MediaActivity.this.backImageIds;
                int drawableId = (Integer)imageIds.get(MediaActivity.this.backImageIndex++);
                glideRequestManager.load(drawableId).into(imageView);

                ObjectAnimator fadeIn = app.support.AppUtils.createAnimator(imageView, View.ALPHA, 1000, 0, 0.0f, 1.0f);
                fadeIn.start();

                // After the last id is shown the index wraps and the list is reshuffled. For
                // example, with 3 ids, showing index 2 leaves the index at 3, which resets to 0
                // with a new order.
                if(MediaActivity.this.backImageIndex >= MediaActivity.this.backImageIds.size())
                {
                    MediaActivity.this.backImageIndex = 0;
                    Collections.shuffle(MediaActivity.this.backImageIds);
                }
            }
            @Override public void onAnimationCancel(Animator animation)
            {
            }
            @Override public void onAnimationRepeat(Animator animation)
            {
            }
            @Override public void onAnimationStart(Animator animation)
            {
            }
        });
        animation.start();

        // Removing the pending tick first keeps at most one timer queued, so forced changes don't
        // stack extra ticks.
        slideshowHandler.removeMessages(0);
        slideshowHandler.sendEmptyMessageDelayed(0, 300 * 1000);
    }


    /**
     * Returns early if a controller is already attached, without registering mediaCallback in that
     * case. Otherwise it builds one from the session token, attaches it and registers the
     * callback. It replays any current metadata so the background reacts to the track already
     * loaded. A failed construction is logged and leaves mediaController null.
     */
    private void connectMediaController()
    {
        try
        {
            this.mediaController = MediaControllerCompat.getMediaController(this);
            if (this.mediaController != null)
            {
                return;
            }

            this.mediaController = new MediaControllerCompat(this, this.viewModel.getSessionToken());
            MediaControllerCompat.setMediaController(this, this.mediaController);

            this.mediaController.registerCallback(this.mediaCallback);
            if (this.mediaController.getMetadata() != null)
            {
                this.mediaCallback.onMetadataChanged(this.mediaController.getMetadata());
            }
        }
        catch (Exception ex)
        {
            AppUtils.log.logException(ex);
        }
    }
}
