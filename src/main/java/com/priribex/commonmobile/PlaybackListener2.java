package com.priribex.commonmobile;

/**
 * Engine events for the UI, raised from the open-track task, player callbacks and release().
 */
public interface PlaybackListener2
{
    void onError(EngineMessage warning);

    void onSeek(TrackData track, boolean isSeeking, long position);

    void onEqualizerChanged(TrackData track, short numberOfFrequencyBands, short[] bandFrequencies, short bassBoostMax);

    void onMetadata(TrackData track, String name, String value);

    void onPrepared(TrackData track);

    void onPlaybackState(TrackData track, boolean playing);

    void onStarted(TrackData track);

    void onStopped(TrackData track);

    void onProgress(TrackData track, long currentPosition, long leftToDeath);

    void onTrackChanged(MediaLocation info);

    void onDestroyed();

    void onQueueChanged();

    void onWarning(TrackData track, String name, String value);

    void onPausedChanged(TrackData track, boolean timeShifted, boolean paused);

    void onDisplayName(TrackData track, String warning);

    void onTrackEnded(TrackData track);
}
