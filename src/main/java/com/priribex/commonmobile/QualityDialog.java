/*
 * Shows a dialog with three selectors: a quality preset, a bitrate and an audio encoding. Picking
 * a preset fills in its bitrate and encoding and disables those selectors. Picking CUSTOM restores
 * the saved values and enables them. OK maps each displayed label back to an enum name and stores
 * it in Preferences, while Cancel stores nothing. Dialogs are created only through the static
 * show, which first dismisses any live instance it tracks through a weak reference.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import app.support.Preferences;

import com.priribex.support_library.KeyValueView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class QualityDialog implements View.OnClickListener {

    private AlertDialog 				dialog;
    private KeyValueView 				qualityView, bitrateView, audioView;

    /**
     * Only the quality selector drives other views. Changes to bitrate and encoding just alter
     * their text, which onClick reads later.
     */
    private KeyValueView.Listener		valueListener = new KeyValueView.Listener() {
        @Override
        public void onValueSelected(KeyValueView view, String value) {
            Context context = view.getContext();

            if ( view.getId() == ViewIds.qualitySelector ) {
                QualityLevel qualityLevel = null;

                // Matching is done on the localised label text. A value matching no level returns
                // without changing the other selectors.
                if ( value.equals(context.getString(QualityLevel.GOOD.labelRes)) ) {
                    qualityLevel = QualityLevel.GOOD;
                } else if ( value.equals(context.getString(QualityLevel.BETTER.labelRes)) ) {
                    qualityLevel = QualityLevel.BETTER;
                } else if ( value.equals(context.getString(QualityLevel.BEST.labelRes)) ) {
                    qualityLevel = QualityLevel.BEST;
                } else if ( value.equals(context.getString(QualityLevel.CUSTOM.labelRes)) ) {
                    qualityLevel = QualityLevel.CUSTOM;
                }

                if ( qualityLevel == null ) {
                    return;
                }

                if (qualityLevel == QualityLevel.CUSTOM) {
                    // The saved strings must be enum constant names, as onClick writes them;
                    // otherwise valueOf throws.
                    bitrateView.setButtonValue(Bitrate.valueOf((String)Preferences.get(context, CommonApplication.selectedBitrate)).label, false);
                    bitrateView.setEnable(true);

                    audioView.setButtonValue(context.getString(SoundQuality.valueOf((String)Preferences.get(context, CommonApplication.selectedEncodingQuality)).labelResId), false);
                    audioView.setEnable(true);
                } else {
                    // For example, BETTER shows the _128 label and the BETTER encoding label, both
                    // locked.
                    bitrateView.setButtonValue(qualityLevel.bitrate.label, false);
                    bitrateView.setEnable(false);

                    audioView.setButtonValue(context.getString(qualityLevel.option.labelResId), false);
                    audioView.setEnable(false);
                }
            }
        }

        @Override
        public void onProgressChanged(KeyValueView view, int progress, boolean fromUser) {
        }
    };

    /**
     * Private, so instances come only from show.
     */
    private QualityDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.qualityDialog, null);

        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        view.setBackgroundColor(Color.DKGRAY);

        dialog = new AlertDialog.Builder(context).setView(view).create();

        qualityView = view.findViewById(ViewIds.qualitySelector);
        qualityView.setContextValues(QualityLevel.getLabels(context));
        qualityView.setListener(valueListener);


        bitrateView = view.findViewById(ViewIds.bitrateSelector);
        bitrateView.setContextValues(Bitrate.getLabels());
        bitrateView.setListener(valueListener);
        bitrateView.setButtonValue(Bitrate.valueOf((String)Preferences.get(context, CommonApplication.selectedBitrate)).label, false);

        audioView = view.findViewById(ViewIds.encodingSelector);
        audioView.setContextValues(SoundQuality.getLabels(context));
        audioView.setListener(valueListener);
        audioView.setButtonValue(context.getString(SoundQuality.valueOf((String)Preferences.get(context, CommonApplication.selectedEncodingQuality)).labelResId), false);

        view.findViewById(ViewIds.cancelButton).setOnClickListener(this);
        view.findViewById(ViewIds.okButton).setOnClickListener(this);

        // This is set last, after bitrateView and audioView are assigned, because the listener
        // dereferences both if this call reaches it.
        qualityView.setButtonValue(context.getString(QualityLevel.valueOf((String)Preferences.get(context, CommonApplication.recordingQuality)).labelRes), true);
    }

    /**
     * Weak, so this static field does not by itself keep the dialog or its Context reachable.
     */
    private static WeakReference instanceRef;
    /**
     * Dismisses the tracked dialog and forgets it. It does nothing when none is tracked or it has
     * been collected.
     */
    static void dismissCurrent() {
        Reference ref = instanceRef;
        if ( ref != null && ref.get() != null ) {
            ((QualityDialog)instanceRef.get()).dialog.dismiss();
            instanceRef.clear();
            instanceRef = null;
        }
    }

    static void show(Context context) {
        dismissCurrent();

        Reference ref = instanceRef;
        // Held strongly here, so the weak reference cannot lose it before show.
        QualityDialog current = ref == null ? null : (QualityDialog) ref.get();
        if ( current == null ) {
            instanceRef = new WeakReference(current = new QualityDialog(context));
        }

        current.dialog.show();
    }

    @Override
    public void onClick(View view) {
        if ( view.getId() == ViewIds.cancelButton ) {
            dialog.dismiss();
        } else if ( view.getId() == ViewIds.okButton ) {
            Context context = view.getContext();

            // Each selector's text is mapped back to a constant name. Text matching no constant
            // leaves that preference unchanged.
            if (qualityView.getText().equals(context.getString(QualityLevel.GOOD.labelRes))) {
                Preferences.put(context, CommonApplication.recordingQuality, QualityLevel.GOOD.name());
            } else if (qualityView.getText().equals(context.getString(QualityLevel.BETTER.labelRes))) {
                Preferences.put(context, CommonApplication.recordingQuality, QualityLevel.BETTER.name());
            } else if (qualityView.getText().equals(context.getString(QualityLevel.BEST.labelRes))) {
                Preferences.put(context, CommonApplication.recordingQuality, QualityLevel.BEST.name());
            } else if (qualityView.getText().equals(context.getString(QualityLevel.CUSTOM.labelRes))) {
                Preferences.put(context, CommonApplication.recordingQuality, QualityLevel.CUSTOM.name());
            }

            // Only the three labels _96, _128 and _192 are recognised here.
            if ( bitrateView.getText().equals(Bitrate._96.label) ) {
                Preferences.put(context, CommonApplication.selectedBitrate, Bitrate._96.name());
            } else if ( bitrateView.getText().equals(Bitrate._128.label) ) {
                Preferences.put(context, CommonApplication.selectedBitrate, Bitrate._128.name());
            } else if ( bitrateView.getText().equals(Bitrate._192.label) ) {
                Preferences.put(context, CommonApplication.selectedBitrate, Bitrate._192.name());
            }

            if ( audioView.getText().equals(context.getString(SoundQuality.GOOD.labelResId)) ) {
                Preferences.put(context, CommonApplication.selectedEncodingQuality, SoundQuality.GOOD.name());
            } else if ( audioView.getText().equals(context.getString(SoundQuality.BETTER.labelResId)) ) {
                Preferences.put(context, CommonApplication.selectedEncodingQuality, SoundQuality.BETTER.name());
            } else if ( audioView.getText().equals(context.getString(SoundQuality.BEST.labelResId)) ) {
                Preferences.put(context, CommonApplication.selectedEncodingQuality, SoundQuality.BEST.name());
            }

            // The dialog closes only after all three preferences are written.
            dialog.dismiss();
        }
    }
}
