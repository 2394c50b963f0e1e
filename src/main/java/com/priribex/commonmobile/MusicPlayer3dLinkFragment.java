/*
 * Shows one link button that launches a separate app, identified by a fixed package name, when
 * that app is installed. When it is not installed, a dialog appears whose only button opens that
 * app's store page in whatever handles the web URL.
 */
package com.priribex.commonmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.BackHandlingFragment;

public class MusicPlayer3dLinkFragment extends BackHandlingFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.fragmentMusicPlayer3dLink, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Click wiring happens here, once the view exists, so the button lookup finds the inflated
        // layout.
        super.onViewCreated(view, savedInstanceState);
        View linkButton = view.findViewById(Ids.linkButton);
        linkButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.linkButton) {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, which is what triggers the dialog branch.
            Intent myIntent = v.getContext()
                    .getPackageManager()
                    .getLaunchIntentForPackage("com.example.musicplayer3d");
            if (myIntent != null) {
                // NEW_TASK starts the other app in its own task rather than on top of this one.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
            } else {
                // The dialog has only a positive button; dismissing it in any other way takes no
                // action.
                new AlertDialog.Builder(getContext())
                        .setTitle(Strings.installPromptTitle)
                        .setMessage(Strings.installPromptMessage)
                        .setPositiveButton(Strings.installPromptButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // ACTION_VIEW on this web URL opens in whichever installed app
                                // handles it, such as a store app or a browser.
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.musicplayer3d"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
        }
    }
}
