/*
 * A player screen that mirrors a media session. onViewCreated gets a MediaControllerCompat from
 * MediaActivity, registers mediaCallback and calls it once with the current metadata and playback
 * state, and from then on session changes update the texts, artwork, seek bar, visualizers and
 * icons. User actions go the other way as custom actions on the controller's transport controls:
 * play/pause, next, previous, recording toggle, and seeks sent as a fraction of the bar. Effect
 * toggles and favourites go through MediaActivity, EffectStore and TrackRecord, and a local
 * broadcast receiver keeps the effect tints in step with changes made elsewhere. trackData holds
 * the last parsed track; it decides between the local-disk layout and the remote-artwork layout,
 * gates position updates and backs the favourite button, and onDestroyView undoes the
 * registrations made in onViewCreated.
 */
package com.priribex.commonmobile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.priribex.audiovisual.AudioVisual;
import com.priribex.commonmobile.controls.AmplitudeViewer;
import com.priribex.commonmobile.controls.PlayPauseButton;
import com.priribex.commonmobile.controls.SeekBarRectangular;
import com.priribex.commonmobile.controls.VisualizerViewCircle1;
import com.priribex.support_library.XImageView;

import app.support.BackHandlingFragment;
import app.support.BundleBuilder;
import support.DelayedTask;
import app.support.DisplayUtils;
import widgets.AbstractSeekBar;
import widgets.SeekBarListener;
import visualizer.FftProvider;

public class RadioPlayerFragment extends BackHandlingFragment implements View.OnClickListener {
    /**
     * Passed to the MediaActivity effect toggles and compared with the "0" extra of
     * BROADCAST_DSP_CHANGED_BY_UI; broadcasts carrying this tag are ignored by the receiver below.
     */
    public static String TAG = "FragmentPlayerRadio";
    private TextView titleText;
    private TextView albumText;
    private TextView descriptionText;
    private XImageView favouriteButton;
    private XImageView virtual3dButton;
    private XImageView reverbButton;
    /**
     * Draws both the FFT bars and the current artwork bitmap, which both artwork paths hand to
     * setImage.
     */
    private VisualizerViewCircle1 visualizerView;
    private AmplitudeViewer amplitudeViewer;
    private SeekBarRectangular seekBar;
    private TextView positionText;
    private TextView durationText;
    private PlayPauseButton playPauseButton;
    private XImageView recordButton;
    /**
     * Null until the first successful parse; if the TrackData constructor throws, the previous
     * value stays in place.
     */
    private TrackData trackData;
    /**
     * Set in onViewCreated; when null, no callback or receivers are registered and the transport
     * buttons in onClick do nothing.
     */
    private MediaControllerCompat mediaController;
    /**
     * Registered in onViewCreated and also called directly there to apply the current session
     * state at once; unregistered in onDestroyView.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata leaves every text, image and layout choice as it was.
            if (metadata == null) return;

            titleText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            albumText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            descriptionText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION));

            try {
                // The track descriptor comes from a custom metadata string. Any exception from
                // here on, a parse failure included, is logged by the catch below and skips the
                // remaining steps, such as the favourite icon update.
                trackData = new TrackData(metadata.getString("com.example.commonmobile.track_data"));

                // Local-disk tracks get the seekable layout and artwork through ImageLoader; every
                // other source gets the remote layout and Glide artwork.
                if (trackData.location.source == TrackSource.LOCAL_DISK) {
                    setLocalPlaybackLayout(true);

                    // Times and thumb go back to zero before the new duration is applied, so
                    // values from the previous track are not left on screen.
                    durationText.setText(AppUtils.formatDuration(0));
                    positionText.setText(AppUtils.formatDuration(0));
                    seekBar.setProgressTime(0, true);

                    if (!seekBar.isUserSeeking()) {
                        if (positionText != null) positionText.setText(AppUtils.formatDuration(0));
                    }

                    long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    seekBar.setDuration(duration, true);
                    // The label is taken from the bar's max after setDuration rather than from the
                    // metadata value, so the text matches the range the bar actually uses.
                    durationText.setText(AppUtils.formatDuration(seekBar.getMax()));

                    // No target view is given; on success the bitmap goes to the visualizer, and
                    // on error the visualizer image is cleared and the error logged.
                    ImageLoader.display(trackData.location, null, new ImageLoader.LoadCallback() {
                        @Override
                        public void onError(MediaLocation location, XImageView imageView, Exception e) {
                            visualizerView.setImage(null);
                            AppUtils.log.error(e);
                        }

                        @Override
                        public void onLoaded(MediaLocation location, XImageView imageView, Bitmap bitmap) {
                            visualizerView.setImage(bitmap);
                        }
                    });
                }
                else {
                    setLocalPlaybackLayout(false);

                    // Remote artwork skips both the memory and the disk cache, so each metadata
                    // change fetches imageUrl again; the bitmap is only handed to the visualizer.
                    GlideAccess.getGlideRequests(getContext().getApplicationContext()).asBitmap().load(trackData.imageUrl)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .addListener(new RequestListener() {
                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    return showArtwork((Bitmap)resource, model, target, dataSource, isFirstResource);
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    // The fallback load is posted through DelayedTask rather than
                                    // started inside this failure callback; the context check then
                                    // drops it if the fragment has lost its activity in the
                                    // meantime.
                                    DelayedTask.post(0, (Object... args) -> {
                                        if (getContext() == null) {
                                            // activity is already destroyed this fragment is not valid anymore
                                            return;
                                        }

                                        // Loads the bundled default artwork with Glide's default
                                        // caching, unlike the remote request above.
                                        Glide.with(getContext().getApplicationContext()).asBitmap()
                                                .load(IconIds.defaultArtwork)
                                                .addListener(new RequestListener() {
                                                    @Override
                                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                        return showArtwork((Bitmap)resource, model, target, dataSource, isFirstResource);
                                                    }

                                                    @Override
                                                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                                        // If the default artwork also fails, the visualizer
                                                        // keeps whatever image it already had.
                                                        return false;
                                                    }

                                                    public boolean showArtwork(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                        visualizerView.setImage(resource);
                                                        // Returning true tells Glide the resource is
                                                        // handled, so it is not passed on to the submit()
                                                        // target.
                                                        return true;
                                                    }
                                                })
                                                .submit();
                                    });

                                    // Returning false lets Glide report the failure to the
                                    // submit() target as usual; the fallback runs on its own.
                                    return false;
                                }

                                public boolean showArtwork(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    visualizerView.setImage(resource);
                                    // Returning false lets Glide also deliver the bitmap to the
                                    // submit() target.
                                    return false;
                                }
                            })
                            .submit()
                    ;
                }

                // Runs after either branch, so the icon reflects the favourite state of the newly
                // parsed location.
                updateFavouriteIcon();
            } catch (Exception e) {
                AppUtils.log.error(e);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) return;
            playPauseButton.setPlayState(state);
            // Only STATE_PLAYING animates the visualizers; paused, buffering, stopped and every
            // other state stops them.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                visualizerView.start();
                amplitudeViewer.start();
            }
            else {
                visualizerView.stop(false);
                amplitudeViewer.stop();
            }

            // Position updates apply only to local-disk tracks, once a track has been parsed. They
            // are skipped while the user drags, so a state update cannot move the thumb under the finger.
            if (!seekBar.isUserSeeking() && trackData != null && trackData.location.source == TrackSource.LOCAL_DISK) {
                positionText.setText(AppUtils.formatDuration(state.getPosition()));
                seekBar.setProgressTime(state.getPosition(), true);
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            // Events are matched by name, and their values sit in extras under the keys "0" and
            // "1"; unknown events are ignored.
            if (event.equals("MESSAGE_DSP_CHANGED_BY_ENGINE")) {
                String tag = extras.getString("0");
                // Effects are loaded for the tag the engine sends, not through loadCurrentEffects
                // as in onViewCreated and the broadcast receiver.
                EffectState[] effects = EffectStore.loadSoundEffects(getContext(), tag);
                // Effects are indexed by EffectType index, so the parsed array must cover both
                // Virtual3D and ReverbLevel.
                updateVirtual3dTint(effects[EffectType.Virtual3D.index].enabled);
                updateReverbTint(effects[EffectType.ReverbLevel.index].enabled);
            }
            else if (event.equals("MESSAGE_RECORDING_SET")) {
                // The recording state can arrive as SET with a boolean or as the separate ON and
                // OFF events; all three only swap the record icon.
                boolean isRecording = extras.getBoolean("0");
                recordButton.setImageGlide(isRecording ? IconIds.iconRecordOn : IconIds.iconRecordOff);
            }
            else if (event.equals("MESSAGE_RECORDING_ON")) {
                recordButton.setImageGlide(IconIds.iconRecordOn);
            }
            else if (event.equals("MESSAGE_RECORDING_OFF")) {
                recordButton.setImageGlide(IconIds.iconRecordOff);
            }
            else if (event.equals("MESSAGE_DSP_3D_ON_OFF")) {
                boolean virtual3D = extras.getBoolean("0");
                boolean onSpeaker = extras.getBoolean("1");

                // The info dialog appears only when both flags are true; any other combination
                // does nothing here.
                if (virtual3D && onSpeaker) {
                    MediaActivity.showInfoDialog(getActivity());
                }
            }
        }
    };
    /**
     * Turns bar movement into seek messages. Changes with fromUserInteraction false, such as
     * setProgressTime calls from the session callback, are ignored, so they are never echoed back
     * to the session as seeks.
     */
    private SeekBarListener seekListener = new SeekBarListener() {
        @Override
        public void onProgressChanged(AbstractSeekBar seekBar, boolean fromUserInteraction) {
            if (fromUserInteraction) {
                positionText.setText(AppUtils.formatDuration(seekBar.getProgress()));
                // The seek target is sent as a fraction of the bar: progress 30000 of max 120000
                // gives 0.25. Key "1" is false for in-progress moves and true only in
                // onStopTracking.
                mediaController.getTransportControls().sendCustomAction(
                        "MESSAGE_SEEK_TO",
                        new BundleBuilder().putValue("0", (float)seekBar.getProgress() / (float)seekBar.getMax())
                                .putValue("1", false)
                                .getBundle()
                );
            }
        }

        @Override
        public void onStartTracking(AbstractSeekBar seekBar, boolean fromUserInteraction) {
            // Touch-down already sends an interim seek, so the position follows the thumb before
            // any drag.
            if (fromUserInteraction) {
                positionText.setText(AppUtils.formatDuration(seekBar.getProgress()));
                mediaController.getTransportControls().sendCustomAction(
                        "MESSAGE_SEEK_TO",
                        new BundleBuilder().putValue("0", (float)seekBar.getProgress() / (float)seekBar.getMax())
                                .putValue("1", false)
                                .getBundle()
                );
            }
        }

        @Override
        public void onStopTracking(AbstractSeekBar seekBar, boolean cancelled, boolean fromUserInteraction) {
            // Release sends the final seek with key "1" true; cancelled is not checked, so a
            // cancelled drag still sends the current progress.
            if (fromUserInteraction) {
                positionText.setText(AppUtils.formatDuration(seekBar.getProgress()));
                mediaController.getTransportControls().sendCustomAction(
                        "MESSAGE_SEEK_TO",
                        new BundleBuilder().putValue("0", (float)seekBar.getProgress() / (float)seekBar.getMax())
                                .putValue("1", true)
                                .getBundle()
                );
            }
        }
    };

    /**
     * Local tracks show position, duration and the seek bar and hide the record and quality
     * buttons; other sources do the opposite. Nothing changes while getView() returns null.
     */
    private void setLocalPlaybackLayout(boolean local) {
        View view = getView();
        if (view != null) {
            recordButton.setVisibility(local ? View.GONE : View.VISIBLE);
            view.findViewById(ViewIds.buttonQuality).setVisibility(local ? View.GONE : View.VISIBLE);
            positionText.setVisibility(local ? View.VISIBLE : View.GONE);
            durationText.setVisibility(local ? View.VISIBLE : View.GONE);
            seekBar.setVisibility(local ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the favourite flag from TrackRecord for the current location; does nothing before a
     * track has been parsed.
     */
    private void updateFavouriteIcon() {
        if (trackData == null) {
            return;
        }

        boolean isFavourite = TrackRecord.isFavourite(getContext(), trackData.location);
        favouriteButton.setImageGlide(isFavourite ? IconIds.iconFavouriteOn : IconIds.iconFavouriteOff);
    }

    @Override
    public void onClick(View v) {
        // Clicks after the fragment has lost its activity are ignored, since every branch needs
        // the activity or its context.
        if (getActivity() == null) return;

        if (v.getId() == ViewIds.buttonBack) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        else if (v.getId() == ViewIds.buttonOptions) {
            // Options replaces the container's content with the effects screen, while queue and
            // menu below add their fragment on top; all three go on the back stack, so back undoes
            // them.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.fragmentContainer, new SoundEffectsFragment())
                    .addToBackStack("")
                    .commit();
        }
        // The transport buttons do nothing without a controller.
        else if (v.getId() == ViewIds.buttonPlayPause && mediaController != null) {
            // Only a press while playing notifies adManager. The play/pause message is sent
            // in every case.
            if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                ((MediaActivity)getActivity()).adManager.maybeShowInterstitial();
            }
            // The message carries no extras; the session decides between play and pause.
            mediaController.getTransportControls().sendCustomAction(
                    "MESSAGE_PLAY_PAUSE_TRACK", null
            );
        }
        else if (v.getId() == ViewIds.buttonNext && mediaController != null) {
            mediaController.getTransportControls().sendCustomAction(
                    "MESSAGE_NEXT_TRACK", null
            );
        }
        else if (v.getId() == ViewIds.buttonPrevious && mediaController != null) {
            mediaController.getTransportControls().sendCustomAction(
                    "MESSAGE_PREVIOUS_TRACK", null
            );
        }
        else if (v.getId() == ViewIds.buttonRecord && mediaController != null) {
            // Before API 33 a press asks for WRITE_EXTERNAL_STORAGE with request code 10000 and
            // the toggle is sent from onRequestPermissionsResult; from API 33 on the toggle is
            // sent at once. The request is made on every press, whether or not it was granted
            // before.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 10000);
            }
            else {
                mediaController.getTransportControls().sendCustomAction(
                        "MESSAGE_RECORDING_TOGGLE", null
                );
            }
        }
        else if (v.getId() == ViewIds.buttonQuality) {
            QualityDialog.show(getContext());
        }
        else if (v.getId() == ViewIds.buttonVirtual3D) {
            // The boolean returned by the toggle is used directly as the enabled state for the
            // tint.
            updateVirtual3dTint(MediaActivity.toggleVirtual3D(getActivity(), TAG));
        }
        else if (v.getId() == ViewIds.buttonReverb) {
            updateReverbTint(MediaActivity.toggleReverb(getActivity(), TAG));
        }
        else if (v.getId() == ViewIds.buttonFavourite) {
            if (trackData == null) {
                return;
            }

            // Flips the stored flag, redraws the icon, then sends BROADCAST_FAVOURITE_CHANGED
            // without extras to other local receivers.
            boolean isFavourite = TrackRecord.isFavourite(getContext(), trackData.location);
            TrackRecord.setFavourite(getContext(), trackData.location, !isFavourite);
            updateFavouriteIcon();
            LocalBroadcastManager.getInstance(v.getContext())
                    .sendBroadcast(new Intent("BROADCAST_FAVOURITE_CHANGED"));
        }
        else if (v.getId() == ViewIds.buttonQueue) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(ViewIds.fragmentContainer, new QueueFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack("")
                    .commit();
        }
        else if (v.getId() == ViewIds.buttonMenu) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(ViewIds.fragmentContainer, new FragmentMenu())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack("")
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.log.info("FragmentPlayerRadio onCreateView");
        return inflater.inflate(LayoutIds.fragmentPlayerRadio, container, false);
    }

    @Override
    public void onDestroyView() {
        // Tear-down mirrors onViewCreated: close any open quality dialog, then detach the session
        // callback and the broadcast receiver before the view goes away.
        QualityDialog.dismissCurrent();

        if (mediaController != null)  mediaController.unregisterCallback(mediaCallback);

        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(broadcastReceiver);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Visualizers stop whenever the fragment pauses; onResume starts them again only if the
        // session is playing.
        visualizerView.stop(true);
        amplitudeViewer.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The toggle is sent only when the single requested permission comes back granted; a
        // denial leaves recording as it was.
        if(requestCode == 10000) {
            if (permissions.length == 1 &&
                    permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mediaController.getTransportControls().sendCustomAction("MESSAGE_RECORDING_TOGGLE", null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaController != null) {
            // Uses the session state directly, since no state callback may arrive on resume.
            if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                visualizerView.start();
                amplitudeViewer.start();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((MediaActivity)getActivity()).adManager.showBanner((ViewGroup) view.findViewById(ViewIds.helperContainer));

        titleText = view.findViewById(ViewIds.textTitle);
        albumText = view.findViewById(ViewIds.textAlbum);
        descriptionText = view.findViewById(ViewIds.textDescription);
        playPauseButton = view.findViewById(ViewIds.buttonPlayPause);
        playPauseButton.setOnClickListener(this);
        virtual3dButton = view.findViewById(ViewIds.buttonVirtual3D);
        virtual3dButton.setOnClickListener(this);
        reverbButton = view.findViewById(ViewIds.buttonReverb);
        reverbButton.setOnClickListener(this);
        favouriteButton = view.findViewById(ViewIds.buttonFavourite);
        favouriteButton.setOnClickListener(this);
        recordButton = view.findViewById(ViewIds.buttonRecord);
        recordButton.setOnClickListener(this);

        // Initial tints come from the current effect set; the array is indexed by EffectType
        // index.
        EffectState[] effects = EffectStore.loadCurrentEffects(getContext());

        updateVirtual3dTint(effects[EffectType.Virtual3D.index].enabled);
        updateReverbTint(effects[EffectType.ReverbLevel.index].enabled);

        view.findViewById(ViewIds.buttonBack).setOnClickListener(this);
        view.findViewById(ViewIds.buttonOptions).setOnClickListener(this);
        view.findViewById(ViewIds.buttonNext).setOnClickListener(this);
        view.findViewById(ViewIds.buttonPrevious).setOnClickListener(this);
        view.findViewById(ViewIds.buttonQuality).setOnClickListener(this);
        view.findViewById(ViewIds.buttonQueue).setOnClickListener(this);
        view.findViewById(ViewIds.buttonMenu).setOnClickListener(this);

        // The screen stays awake for as long as this view is attached.
        view.setKeepScreenOn(true);

        visualizerView = view.findViewById(ViewIds.visualizer);
        // 100 bars, drawn 3 dp wide in portrait and 2 dp otherwise.
        visualizerView.setBarCount(100)
                .setBarStrokeWidth(DisplayUtils.dpToPx(DisplayUtils.isPortrait(view.getContext()) ? 3 : 2));
        visualizerView.setFftProvider(new FftProvider() {
            // Timestamp of the last buffer transformed, so the same buffer is never sent through
            // the FFT twice.
            long lastTimestamp = 0;

            @Override
            public float[] getFft(Object model, int desiredSamplesCount) {
                Pair<Long, short[]> samples = CommonApplication.sampleBuffer.getSamples();

                // Returning null means no new frame: the buffer has no timestamp yet, holds no
                // samples, or is the one already used.
                if (samples.first == 0 || samples.second.length == 0 || samples.first == lastTimestamp) {
                    return null;
                }

                lastTimestamp = samples.first;

                // smallest power of two not below the requested sample count
                int fftSize = 2;
                while (fftSize < desiredSamplesCount) fftSize *= 2;

                short[] fftInput = new short[fftSize];
                // Downsampling uses a whole-number stride: 4096 samples for fftSize 128 gives step
                // 32 and indices 0, 32, ... 4064. With fewer samples than fftSize, step is 0 and
                // every entry repeats sample 0; the min clamp keeps head inside the array.
                double step = Math.floor((float)samples.second.length / fftSize);
                double head = 0;
                for (int i = 0; i < fftSize; i++) {
                    fftInput[i] = samples.second[(int)head];
                    head = Math.min(samples.second.length - 1, head + step);
                }

                // The frame goes to the FFT with its power-of-two length; start() below begins
                // drawing at once, and the state replay after registration stops it if the session
                // is not playing.
                return AudioVisual.GetFFT(
                        fftInput,
                        fftSize,
                        1.0f
                );
            }
        }).start();

        amplitudeViewer = view.findViewById(ViewIds.amplitudeViewer);
        amplitudeViewer.setListener(new AmplitudeViewer.SampleProvider() {
            @Override
            public short[] provideSamples(AmplitudeViewer view) {
                // The amplitude view reads the raw samples from the same shared buffer, with no
                // timestamp check.
                return CommonApplication.sampleBuffer.getSamples().second;
            }
        });

        positionText = view.findViewById(ViewIds.textPosition);
        durationText = view.findViewById(ViewIds.textDuration);
        seekBar = view.findViewById(ViewIds.seekBar);
        seekBar.setListener(seekListener);

        // Colours are set without the immediate-redraw flag, before any track is shown.
        seekBar.getVisuals().setPlayedColor(Color.BLACK, false);
        seekBar.getVisuals().setUnplayedColor(Color.WHITE, false);

        // Everything below depends on the session; without a controller the screen stays static,
        // with no callback, no receivers and no recording query.
        mediaController = MediaActivity.getMediaController(getActivity());
        if (mediaController == null) {
            return;
        }

        mediaController.registerCallback(mediaCallback);
        // Replaying the current metadata and state through the callback fills the views now rather
        // than at the next session change.
        mediaCallback.onMetadataChanged(mediaController.getMetadata());
        mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());

        // Queries the recording state; onSessionEvent sets the record icon from the recording
        // events.
        mediaController.getTransportControls().sendCustomAction("MESSAGE_RECORDING_GET", null);

        // Both actions are registered before BROADCAST_X is sent, so this fragment also receives
        // its own broadcast and runs AppUtils.updateVisibility on its view.
        LocalBroadcastManager.getInstance(view.getContext())
                .registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_DSP_CHANGED_BY_UI"));
        LocalBroadcastManager.getInstance(view.getContext())
                .registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_X"));
        LocalBroadcastManager.getInstance(view.getContext())
                .sendBroadcast(new Intent("BROADCAST_X"));
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // BROADCAST_X only refreshes view visibility; the DSP broadcast refreshes the two
            // effect tints.
            if ("BROADCAST_X".equals(intent.getAction())) {
                AppUtils.updateVisibility(getView());
            }
            else if ("BROADCAST_DSP_CHANGED_BY_UI".equals(intent.getAction())) {
                String tag = intent.getStringExtra("0");
                // Changes tagged with this fragment's TAG are skipped, because onClick already set
                // the tint from the toggle's return value.
                if (TAG.equals(tag)) return;

                EffectState[] effects = EffectStore.loadCurrentEffects(context);
                updateVirtual3dTint(effects[EffectType.Virtual3D.index].enabled);
                updateReverbTint(effects[EffectType.ReverbLevel.index].enabled);
            }
        }
    };

    private void updateVirtual3dTint(boolean enabled) {
        // Enabled shows white; disabled shows an opaque grey with all three channels at 100.
        virtual3dButton.setColorReplaceWith(enabled ? Color.WHITE : Color.argb(255, 100, 100, 100));
    }

    private void updateReverbTint(boolean enabled) {
        // Uses the same two colours as the 3D button, so both effect buttons look alike in each
        // state.
        reverbButton.setColorReplaceWith(enabled ? Color.WHITE : Color.argb(255, 100, 100, 100));
    }
}
