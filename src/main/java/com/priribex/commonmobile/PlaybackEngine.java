/*
 * Plays tracks taken from the persistent queue, from a library cursor or from a folder. Each open
 * call builds an OpenRequest and dispatches openTrackTask on its own worker. That task builds a
 * TrackPlayer, which runs on the player and decoder workers, then installs it as current under
 * engineLock, updates the queue and stored preferences, and reports to the listener. Player
 * callbacks mostly pass on only the current player's events, and near the end of a local track
 * they open the next one to crossfade. State goes NOTHING, then INITIALISED in the constructor,
 * WORKING when an open task starts, and DESTROYING then DESTROYED in release().
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.media.AudioManager;

import app.support.AppUtils;
import app.support.BackgroundTask;
import app.support.NamedLock;
import app.support.Preferences;
import app.support.TaskContext;

import java.util.ArrayList;
import java.util.List;

public class PlaybackEngine extends ContextWrapper implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Open calls are refused in NOTHING, DESTROYING and DESTROYED, while pause() and resume() need
     * WORKING, which only the open task sets.
     */
    private ComponentState state = ComponentState.NOTHING;

    /**
     * Guards state changes and the currentPlayer swap, so release() cannot interleave with an open
     * task's check-and-install steps.
     */
    private final NamedLock engineLock = new NamedLock("Engine");
    private final WorkerThread playerHandler = new WorkerThread("Player");
    private final WorkerThread decoderHandler = new WorkerThread("Decoder");
    private final WorkerThread openTrackHandler;

    /**
     * The most recently installed player; callbacks compare against it to drop events from players
     * that have been replaced.
     */
    private TrackPlayer currentPlayer = null;

    private final PlaylistQueue queue;
    private final PlaybackListener2 listener;
    private final BeepPlayer beepPlayer = new BeepPlayer();

    /**
     * One lock object, handed to every TrackPlayer this engine creates.
     */
    private final NamedLock nativeMonitor = new NamedLock("monitorForNativeConstruction");

    PlaybackEngine(final Context context, PlaybackListener2 listener)
    {
        // Wrapping the application context rather than the caller's one means the engine does not
        // keep the passed context alive.
        super(context.getApplicationContext());

        this.listener = listener;

        queue = new PlaylistQueue(context);
        queue.loadQueue(-1);

        listener.onQueueChanged();

        openTrackHandler = new WorkerThread("ForOpenTrack");

        // Set before the restore below, because openTrack() rejects NOTHING and would otherwise
        // refuse it.
        state = ComponentState.INITIALISED;

        // Restores the last stored queue position without starting playback; if that position is
        // outside the queue, openTrack() dispatches nothing.
        openTrack((Integer) Preferences.get(context, PrefKeys.lastPlayedQueuePosition), false,
                (String) Preferences.get(context, PrefKeys.lastPlayedTrackTitle));
    }

    void setRecording(boolean record) {
        // Has no effect when no player is open yet.
        if (currentPlayer != null) currentPlayer.setRecording(record);
    }

    DSPManager getDspManager() {
        return currentPlayer == null ? null : currentPlayer.getDspManager();
    }


    @SuppressWarnings("unused")
    private BackgroundTask openTrackTask = new BackgroundTask() {
        @Override
        public void onError(TaskContext context, Exception ex, Object... params) {
            listener.onError(new EngineMessage(EngineMessage.EventCode.ERROR, ex));
        }

        @Override
        public Object run(TaskContext context, Object... params) {
            if (getApplicationContext() == null) return null;

            // A request may be dispatched just before release() runs, so it is dropped once
            // destruction has begun. engineLock keeps release() from running between the check
            // and WORKING.
            synchronized (engineLock) {
                if (state == ComponentState.DESTROYING || state == ComponentState.DESTROYED)
                    return null;

                state = ComponentState.WORKING;
            }

            OpenRequest request = (OpenRequest) params[0];

            TrackPlayer player = null;

            boolean successful = false;

            try {

                // A request with no source is a queue request, so its location is read from the
                // queue here; library and folder requests arrive with their location already set.
                if (request.source == null) {
                    request.location = queue.getTrack(request.position, false);
                }

                // Only remote sources announce the new track here, before the player is built.
                if (request.location.source.isRemote()) {
                    listener.onTrackChanged(request.location);
                }

                AppUtils.logFormat("creating new Player: %s", request.name);

                // The player is built outside engineLock, so release() is not held up while it is
                // constructed.
                player = new TrackPlayer(PlaybackEngine.this.getApplicationContext(),
                        request, playerHandler, decoderHandler, nativeMonitor, playerCallback);

                // Swapping the player under engineLock keeps release() from stopping an old player
                // while a new one is being installed.
                synchronized (engineLock) {

                    // release() may have run while the player was being created: it is stopped
                    // and never becomes current.
                    if (state == ComponentState.DESTROYED) {
                        player.stop();
                        return null;
                    }

                    // Discards a player that lost a race: if the current player started at 105 and
                    // this one at 100, this one is stopped and never becomes current.
                    if (currentPlayer != null && currentPlayer.startTime >= player.startTime) {
                        player.stop();
                        return null;
                    }

                    // The old player fades out over 2000 ms while the new one takes over.
                    if (currentPlayer != null) currentPlayer.fadeOutAndStop(2000);

                    currentPlayer = player;

                    // This getTrack call, with true, runs only after the new player has been
                    // installed and has passed both checks.
                    queue.getTrack(request.position, true);

                    // Library and folder requests first enqueue only the chosen track as position
                    // 0, so playback can start; the full source is enqueued after onPrepared
                    // below. Any result other than 1 leaves the queue and preferences untouched.
                    if(request.source != null) {

                        final ArrayList<MediaLocation> tempList = new ArrayList<>();
                        tempList.add(request.location);

                        if(PlayQueueDb.enqueueItems(PlaybackEngine.this.getApplicationContext(),
                                tempList, false) == 1){

                            queue.loadQueue(0);

                            Preferences.set(PlaybackEngine.this.getApplicationContext(),
                                    PrefKeys.lastPlayedQueuePosition, 0);

                            Preferences.set(PlaybackEngine.this.getApplicationContext(),
                                    PrefKeys.lastPlayedTrackTitle, request.name);

                            listener.onQueueChanged();
                        }
                    } else {
                        // Queue requests store the position and title that the constructor reads
                        // back at the next start.
                        Preferences.set(PlaybackEngine.this.getApplicationContext(),
                                PrefKeys.lastPlayedQueuePosition, request.position);

                        Preferences.set(PlaybackEngine.this.getApplicationContext(),
                                PrefKeys.lastPlayedTrackTitle, request.name);
                    }

                    // Set before onPrepared, so any failure while the full source is enqueued is
                    // reported as ERROR rather than TRACK_NOT_OPENED.
                    successful = true;

                    listener.onPrepared(player.getStreamInfo());


                    if(request.source != null){

                        int count;

                        // Folder sources enqueue the folder's listing; every other type enqueues
                        // the rows of the request's cursor.
                        if(request.source.type == LibraryType.Folder) {

                            count = PlayQueueDb.enqueueLocalFiles(
                                    PlaybackEngine.this.getApplicationContext(),
                                    request.source.folder,
                                    ServiceMain.listFolder(PlaybackEngine.this, request.source.folder), false);
                        }
                        else
                        {
                            count = PlayQueueDb.enqueueCursor(
                                    PlaybackEngine.this.getApplicationContext(),
                                    request.source.type,
                                    request.source.cursor, false);
                        }

                        // With a count of 0 the one-track queue built above stays in place.
                        if(count > 0){

                            queue.loadQueue(request.position);

                            Preferences.set(PlaybackEngine.this.getApplicationContext(),
                                    PrefKeys.lastPlayedQueuePosition, request.position);

                            Preferences.set(PlaybackEngine.this.getApplicationContext(),
                                    PrefKeys.lastPlayedTrackTitle, request.name);

                            listener.onQueueChanged();
                        }
                    }
                }

            } catch (Exception ex) {
                // The new player is stopped with no fade.
                if(player != null) player.fadeOutAndStop(0);

                EngineMessage.EventCode code = successful ? EngineMessage.EventCode.ERROR : EngineMessage.EventCode.TRACK_NOT_OPENED;

                listener.onError(new EngineMessage(code,
                        ex, request.name, (request.location == null ? "trackIdentifier is NULL" : request.location.path)));
            }

            return null;
        }
    };

    /**
     * Receives events from every TrackPlayer the engine has created, including players that have
     * been replaced.
     */
    private PlayerCallback playerCallback = new PlayerCallback()
    {
        // A track end is passed on for whichever player raised it, and that player is then
        // stopped.
        @Override public void onPlayerEnded(TrackPlayer p) {
            listener.onTrackEnded(p.getStreamInfo());
            p.stop();
        }

        @Override public void onPlayStateChanged(TrackPlayer p, boolean playing, long currentPosition) {
            if (p.equals(currentPlayer)) listener.onPlayStateChanged(p.getStreamInfo(), playing, currentPosition);
        }

        @Override public void onBufferingChanged(TrackPlayer p, boolean buffering)
        {
            if (p.equals(currentPlayer)) listener.onBufferingChanged(p.getStreamInfo(), buffering);
        }

        @Override public void onPositionChanged(TrackPlayer p, long position, long duration)
        {
            // Starts the crossfade for local files. With a duration of 200000 ms, a position of
            // 195500 ms and a crossfade setting of 5000 ms, 4500 ≤ 5000 opens the next track and
            // keeps the current play state. It fires on each update inside that window until
            // another player becomes current.
            if (p.getStreamInfo().location.source == TrackSource.LOCAL_DISK
                    && p.equals(currentPlayer) && (duration - position) <= (Long) Preferences.get(
                    PlaybackEngine.this.getApplicationContext(), PrefKeys.crossFadeDurationMilli))
            {
                openNextTrack(true, false, isPlaying());
            }


            if (p.equals(currentPlayer)) listener.onProgress(p.getStreamInfo(), position, duration);
        }

        // Recording, 3D and preset events are passed on whichever player raised them, not only the
        // current one.
        @Override public void onRecordingStarted(TrackPlayer p, String folder, String fileName)
        {
            listener.onRecordingStarted(p.getStreamInfo(), folder, fileName);
        }

        @Override public void onRecordingStopped(TrackPlayer p, String folder, String fileName)
        {
            listener.onRecordingStopped(p.getStreamInfo(), folder, fileName);
        }

        @Override public void onVirtual3DChanged(TrackPlayer p, boolean enabled, boolean isSpeaker)
        {
            listener.onVirtual3DChanged(p.getStreamInfo(), enabled, isSpeaker);
        }

        // Source-opening events are ignored.
        @Override public void onSourceOpening(TrackPlayer p)
        {}

        @Override public void onWaveformChanged(TrackPlayer p, short binIndex, short[] peaks, short binCount)
        {
            if (p.equals(currentPlayer)) listener.onWaveformChanged(p.getStreamInfo(), binIndex, peaks, binCount);
        }

        @Override public void onFormatChanged(TrackPlayer p)
        {
            if (p.equals(currentPlayer)) listener.onFormatChanged(p.getStreamInfo());
        }

        @Override public void onPlayerReleased(TrackPlayer p) {
            AppUtils.logFormat("Player Released %s", p.getStreamInfo().title);
        }

        @Override public void onSourceOpened(TrackPlayer p) {
            if (p.equals(currentPlayer)) listener.onSourceOpened(p.getStreamInfo());
        }

        @Override public void onPresetChanged(TrackPlayer player, String presetName) {
            listener.onPresetChanged(player.getStreamInfo(), presetName);
        }

        // Warnings from players reach the listener through onError.
        @Override public void onEngineMessage(EngineMessage warning) {
            listener.onError(warning);
        }
    };

    /**
     * Set only when a transient loss paused a playing track, so gaining focus resumes only a pause
     * the engine made itself.
     */
    private boolean resumeOnFocus = false;
    /**
     * Records that the volume was lowered on a duckable loss, so that gaining focus restores it.
     */
    private boolean duckedOnFocus = false;

    @Override
    public void onAudioFocusChange(int focusChange) {

        try {
            // Pauses and asks for a resume only if something was playing.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                //Pause player

                if (isPlaying()) {
                    pause();
                    resumeOnFocus = true;
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                //Reduce player volume

                if (currentPlayer != null) {
                    // Ducks to 20% volume; the flag below is set even with no player.
                    currentPlayer.setVolume(0.2f);
                }

                duckedOnFocus = true;

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    resume();
                }

                if (duckedOnFocus) {
                    duckedOnFocus = false;

                    // Full volume is restored only if the current player is playing.
                    if (currentPlayer != null && currentPlayer.isPlaying())
                        currentPlayer.setVolume(1.0f);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses without setting resumeOnFocus, so a later gain does not
                // restart playback.
                pause();
            }
        } catch (Exception ex) {
            // Failures are logged and not thrown back to the audio focus caller.
            PlayerUtils.log.error(ex);
        }
    }


    boolean isRecording() {
        return currentPlayer != null && currentPlayer.isRecording();
    }

    /**
     * Returns null both when the request is dispatched and when the position is out of range; with
     * 10 tracks queued, position 10 dispatches nothing yet still returns null. Only a refused
     * state yields WRONG_ENGINE_STATE.
     */
    EngineMessage openTrack(int position, boolean startPlay, String name)
    {
        if(state != ComponentState.NOTHING && state != ComponentState.DESTROYING && state != ComponentState.DESTROYED){

            if (position >= 0 && position < queue.getCount()) {

                AppUtils.logFormat("openTrack positionInQueue=%d, startPlay=%s, title=%s", position, startPlay ? "yes" : "no", name);
                PlayerUtils.log.info("openTrack positionInQueue=%d, startPlay=%s, title=%s", position, startPlay ? "yes" : "no", name);

                // A beep is played before an internet radio track is opened.
                if (queue.getTrack(position, false).source == TrackSource.INTERNET_RADIO) {
                    beepPlayer.play();
                }

                final OpenRequest request = new OpenRequest(position, -1, 0, startPlay, name);
                openTrackHandler.dispatch(openTrackTask, false, request);
            }
            return null;
        }

        return new EngineMessage(EngineMessage.EventCode.WRONG_ENGINE_STATE, state);
    }

    /**
     * The request constructor takes the track location from the cursor, which is why it can be
     * checked for radio before dispatch.
     */
    EngineMessage openTrackFromLibrary(LibraryType type, Cursor c, int position, boolean startPlay, String name)
    {
        if(state != ComponentState.NOTHING && state != ComponentState.DESTROYING && state != ComponentState.DESTROYED){

            PlayerUtils.log.info("openTrack libraryType=%s, cursorCount=%d, position=%d, startPlay=%s, title=%s",
                    type.name(), c.getCount(), position, startPlay ? "yes" : "no", name);

            final OpenRequest request = new OpenRequest(type, c, position, -1, 0, startPlay, name);

            if (request.location.source == TrackSource.INTERNET_RADIO) {
                beepPlayer.play();
            }

            // Logs the value that dispatch returns.
            AppUtils.logFormat("openTrack %d", openTrackHandler.dispatch(openTrackTask, false, request));

            return null;
        }

        return new EngineMessage(EngineMessage.EventCode.WRONG_ENGINE_STATE, state);
    }

    /**
     * Builds a folder request; unlike the other open calls, it plays no beep for radio.
     */
    EngineMessage openFolderTrack(String folderPath, Cursor c, int position, boolean startPlay)
    {
        if(state != ComponentState.NOTHING && state != ComponentState.DESTROYING && state != ComponentState.DESTROYED){

            PlayerUtils.log.info("openTrack folderPath=%s, cursorCount=%d, position=%d, startPlay=%s",
                    folderPath, c.getCount(), position, startPlay ? "yes" : "no");

            final OpenRequest request = new OpenRequest(folderPath, c, position, -1, 0, startPlay);

            openTrackHandler.dispatch(openTrackTask, false, request);

            return null;
        }

        return new EngineMessage(EngineMessage.EventCode.WRONG_ENGINE_STATE, state);
    }

    EngineMessage openNextTrack(boolean isNext, boolean isUserRequested, boolean startPlay)
    {
        if(state != ComponentState.NOTHING && state != ComponentState.DESTROYING && state != ComponentState.DESTROYED){

            // isUserRequested affects only the forward step; the position is not range-checked
            // here.
            int position = isNext ? queue.getNextIndex(isUserRequested) : queue.getPreviousIndex();

            PlayerUtils.log.info("openTrack openNextTrack=%s, isUserRequested=%s, startPlay=%s, position=%d",
                    isNext ? "yes" : "no", isUserRequested ? "yes" : "no", startPlay ? "yes" : "no", position);

            if (queue.getTrack(position, false).source == TrackSource.INTERNET_RADIO) {
                beepPlayer.play();
            }

            // An empty name is passed, so the title that the task stores for this open is empty.
            final OpenRequest request = new OpenRequest(position, -1, 0, startPlay, "");
            openTrackHandler.dispatch(openTrackTask, false, request);

            return null;
        }

        return new EngineMessage(EngineMessage.EventCode.WRONG_ENGINE_STATE, state);
    }

    /**
     * Fades out over 300 ms. Before any open task has set WORKING, this returns WRONG_ENGINE_STATE
     * even when a player exists.
     */
    EngineMessage pause()
    {
        if(state != ComponentState.WORKING)
            return new EngineMessage(EngineMessage.EventCode.WRONG_ENGINE_STATE, state);

        if (currentPlayer == null) {
            return new EngineMessage(EngineMessage.EventCode.TRACK_NOT_OPENED);
        }

        currentPlayer.pauseWithFade(300, null);

        return null;
    }

    EngineMessage resume()
    {
        if(state != ComponentState.WORKING)
            return new EngineMessage(EngineMessage.EventCode.WRONG_ENGINE_STATE, state);

        if (currentPlayer == null) {
            return new EngineMessage(EngineMessage.EventCode.TRACK_NOT_OPENED);
        }

        currentPlayer.start();

        return null;
    }

    /**
     * Chooses from isPlaying(), so with no player this calls resume(), which reports an error.
     */
    EngineMessage togglePlayPause() {
        if (isPlaying()) {
            return pause();
        } else {
            return resume();
        }
    }

    /**
     * Holding engineLock means no open task is between its state check and WORKING, or halfway
     * through a player swap. The open-track worker is paused first so no new player is created,
     * then the current player stops, then the decoder and player workers pause. The listener is
     * told while the lock is still held.
     */
    void release() {
        synchronized (engineLock) {
            state = ComponentState.DESTROYING;

            openTrackHandler.setPaused(true);

            if (currentPlayer != null) {
                currentPlayer.stop();
            }

            decoderHandler.setPaused(true);
            playerHandler.setPaused(true);

            queue.closeCursor();

            beepPlayer.release();

            state = ComponentState.DESTROYED;

            listener.onDestroyed();
        }
    }

    /**
     * Checks only for a player and not the engine state; the fraction and debounce flag go to the
     * player as given.
     */
    EngineMessage seek(float fraction, boolean debounce)
    {
        if(currentPlayer == null)
            return new EngineMessage(EngineMessage.EventCode.TRACK_NOT_OPENED);

        currentPlayer.seek(fraction, debounce);
        return null;
    }

    /**
     * Reads queue items through the queue, using the engine as the context.
     */
    List getQueueItems(int start, int count)
    {
        return queue.getTrackInfos(this, start, count);
    }

    int getQueueIndex() {
        return queue.getCurrentIndex();
    }

    int getQueueCount() {
        return queue.getCount();
    }

    public boolean isPlaying() {
        return currentPlayer != null && currentPlayer.isPlaying();
    }
}
