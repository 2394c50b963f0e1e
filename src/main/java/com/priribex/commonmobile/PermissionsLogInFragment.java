/*
 * A fragment that shows the runtime permission the app needs on this API level, lets the user
 * request it, and then shows database update progress. showDelayed posts a delayed main-thread
 * message that puts a new instance into the fragment container. onViewCreated binds the views,
 * hides the progress widgets, restores their saved visibility and registers a local broadcast
 * receiver. onClick swaps the button for a spinner and starts the permission request. Each
 * progress broadcast then replaces the spinner with a percentage text and a horizontal bar.
 * onDestroyView unregisters the receiver, so each view lifetime has exactly one registration.
 */
package com.priribex.commonmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.support.BackHandlingFragment;

import com.priribex.support_library.ImageTextView;
import com.priribex.support_library.ProgressBarHorizontal;

import java.util.Locale;

public class PermissionsLogInFragment extends BackHandlingFragment implements View.OnClickListener {

    /**
     * View references bound in onViewCreated; they are null until then, and onSaveInstanceState
     * and the receiver dereference them.
     */
    private Button actionButton;
    private TextView statusText;
    private ProgressBar progressBar;
    private ProgressBarHorizontal progressBarHorizontal;

    public PermissionsLogInFragment() {
    }

    /**
     * Below API 33 both branches ask only for storage write access; from API 33 (TIRAMISU) only
     * the notification permission is requested.
     */
    public static String[] requiredPermissions() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return new String[]{
                   Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                     Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        else {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
    }
    /**
     * Stops at the first permission not granted; the array is never empty, so true means every
     * listed permission is held.
     */
    public static boolean hasRequiredPermissions(Context context){
        for(String permission : requiredPermissions()){
            if( androidx.core.content.ContextCompat.checkSelfPermission(context,permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Request code 10000 is passed to the activity, which receives the result callback, not this
     * fragment.
     */
    public static void requestPermissions( Activity activity ) {
        ActivityCompat.requestPermissions(activity, requiredPermissions(), 10000);
    }
    /**
     * The Handler is created on the main looper, so the transaction runs on the UI thread once,
     * after milliSeconds; sending the message with no delay would still defer it to a later loop
     * pass.
     */
    @SuppressLint("HandlerLeak")
    public static void showDelayed(FragmentManager fragmentManager, final long milliSeconds) {
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // A commit can throw, for example IllegalStateException after the activity has
                // saved its state; it is logged and the fragment is simply not shown.
                try {
                    fragmentManager.beginTransaction()
                            .replace(ViewIds.fragment_container,new PermissionsLogInFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
                catch (Exception e) { AppUtils.log.error(e); }
                // Returning false lets the Handler's own handleMessage run as well, which by
                // default does nothing.
                return false;
            }
        }).sendEmptyMessageDelayed(0, milliSeconds);
    }

    public void onClick(View v) {
        // Without an activity nothing changes, so the button stays visible and can be pressed
        // again.
        if(getActivity() == null) { return;}
        // v is the action button, the only view given this listener; hiding it prevents a second
        // request while the spinner is shown.
        v.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        requestPermissions(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        AppUtils.log.debug("FragmentPermissionsLogIn onCreateView");
        return inflater.inflate(LayoutIds.fragment_permissions,parent,false);
    }
    /**
     * Created with the fragment but registered only while a view exists (onViewCreated to
     * onDestroyView), so it never touches views that are unbound.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_DATABASE_UPDATE_PROGRESS")) {
                // The progress fraction arrives under extra key "0" and defaults to 0 when absent.
                double progress_pct = intent.getDoubleExtra("0",0);
                // Values above 1 are capped; values below 0 are passed through unchanged.
                if(progress_pct > 1) { progress_pct = 1; }
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                // Worked example: 0.456 gives Math.round(45.6) = 46, so the text reads
                // "<database_updating> - 46%"; Locale.US keeps the digits ASCII.
                statusText.setText( String.format(Locale.US,"%s - %d%%"
                        , getString(Strings.database_updating)
                        , (int)(Math.round(100d * progress_pct))) );
                progressBarHorizontal.setVisibility(View.VISIBLE);
                progressBarHorizontal.setProgress( (float)progress_pct, true);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Without a context the receiver cannot be unregistered, so this step is skipped.
        if(getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(progressReceiver);
        }
        super.onDestroyView();
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys "0" to "3" pair with the reads in onViewCreated; both sides must keep the same
        // order.
        outState.putInt("0",actionButton.getVisibility());
        outState.putInt("1",progressBar.getVisibility());
        outState.putInt("2",progressBarHorizontal.getVisibility());
        outState.putInt("3",statusText.getVisibility());
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Safe to call here because getView() already returns the view from onCreateView.
        updatePermissionIcons();
        // Only the row for the permission this API level requests is shown: storage below 33,
        // notifications from 33.
        view.findViewById(ViewIds.storage_permission)
                .setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                   View.GONE : View.VISIBLE);
        view.findViewById(ViewIds.notification_permission)
                .setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                   View.VISIBLE : View.GONE);
        progressBar = view.findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.GONE);
        statusText = view.findViewById(ViewIds.status_text);
        statusText.setVisibility(View.GONE);
        progressBarHorizontal = view.findViewById(ViewIds.progress_bar_horizontal);
        progressBarHorizontal.setVisibility(View.GONE);
        actionButton = view.findViewById(ViewIds.action_button);
        actionButton.setOnClickListener(this);
        // Saved visibilities override the hidden defaults above, so a recreated view keeps showing
        // the spinner or progress bar mid-update. The action button keeps its layout visibility
        // when there is no saved state.
        if(savedInstanceState != null) {
            actionButton.setVisibility(savedInstanceState.getInt("0"));
            progressBar.setVisibility(savedInstanceState.getInt("1"));
            progressBarHorizontal.setVisibility(savedInstanceState.getInt("2"));
            statusText.setVisibility(savedInstanceState.getInt("3"));
        }
        // The action string must match the one checked in progressReceiver.onReceive.
        LocalBroadcastManager.getInstance(view.getContext())
                .registerReceiver(progressReceiver,new IntentFilter("BROADCAST_DATABASE_UPDATE_PROGRESS"));
        AppUtils.log.debug("FRAGMENT_OPEN_FragmentPermissionsLogIn");
    }

    /**
     * Public so it can be called again after a permission result; it does nothing when the view is
     * gone.
     */
    public void updatePermissionIcons() {
        View v = getView();
        if (v == null) { return; }
        int permissionResult;
        ImageTextView itv;
        // Checks the same single permission that requiredPermissions returns for this API level
        // and picks the matching row.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionResult = androidx.core.content.ContextCompat.checkSelfPermission(
                    v.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            itv = v.findViewById(ViewIds.storage_permission);
        }
        else {
            permissionResult = androidx.core.content.ContextCompat.checkSelfPermission(
                    v.getContext(), android.Manifest.permission.POST_NOTIFICATIONS);
            itv = v.findViewById(ViewIds.notification_permission);
        }
        // Granted shows a green granted icon; any other result shows a red denied icon.
        if(permissionResult == PackageManager.PERMISSION_GRANTED) {
            itv.trailingIconView.setColorReplaceWith(Color.GREEN);
            itv.trailingIconView.setImageGlide(DrawableIds.ic_permission_granted);
        }
        else {
            itv.trailingIconView.setColorReplaceWith(Color.RED);
            itv.trailingIconView.setImageGlide(DrawableIds.ic_permission_denied);
        }
    }
}
