/*
 * Declares the events the engine sends to its user. Most calls carry the TrackData from the player
 * that raised them; onTrackChanged carries only a MediaLocation, because it is raised before any
 * player exists.
 */
package com.priribex.commonmobile;

/**
 * Engine events for the UI, raised from the open-track task, player callbacks and release().
 */
public interface PlaybackListener2
{
    /**
     * Carries open failures, engine errors and warnings passed on from players.
     */
    void onError(EngineMessage warning);

    void onPlayStateChanged(TrackData track, boolean playing, long position);

    void onWaveformChanged(TrackData track, short binIndex, short[] peaks, short binCount);

    void onRecordingStarted(TrackData track, String folder, String fileName);

    void onPrepared(TrackData track);

    void onBufferingChanged(TrackData track, boolean buffering);

    void onSourceOpened(TrackData track);

    void onFormatChanged(TrackData track);

    void onProgress(TrackData track, long currentPosition, long duration);

    /**
     * Raised only for remote sources, before their player is built.
     */
    void onTrackChanged(MediaLocation location);

    void onDestroyed();

    /**
     * Raised after the queue is reloaded: at construction and when a library or folder open
     * enqueues tracks.
     */
    void onQueueChanged();

    void onRecordingStopped(TrackData track, String folder, String fileName);

    void onVirtual3DChanged(TrackData track, boolean enabled, boolean isSpeaker);

    void onPresetChanged(TrackData track, String presetName);

    void onTrackEnded(TrackData track);
}
