/*
 * Shows a launcher screen that displays the app's version name and keeps back presses from going
 * any further. show puts a new instance into the fragment container, replacing whatever fragment
 * is there, with an open transition.
 */
package com.priribex.commonmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.BackHandlingFragment;
import app.support.SupportUtils;

public class LauncherFragment extends BackHandlingFragment {

    /**
     * The transaction is not added to the back stack, and commit runs it asynchronously, after
     * show returns.
     */
    public static void show(FragmentManager fm) {
        LauncherFragment fragment = new LauncherFragment();
        fm.beginTransaction()
                .replace(Ids.fragmentContainer, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.log.info("FragmentLauncher onCreateView");
        return inflater.inflate(Layouts.fragmentLauncher, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String version = SupportUtils.getVersionName(view.getContext());

        TextView textView = view.findViewById(Ids.versionText);
        textView.setText(version);

        AppUtils.log.info("FRAGMENT_OPEN_FragmentLauncher");
    }

    @Override
    public boolean onBackPressed() {
        AppUtils.log.debug("onBackPressed");
        return true;
    }
}
