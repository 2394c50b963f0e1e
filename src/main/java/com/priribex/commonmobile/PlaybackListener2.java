package com.priribex.commonmobile;

/**
 * Engine events for the UI, raised from the open-track task, player callbacks and destroy().
 */
public interface PlaybackListener2
{
    void onError(EngineMessage warning);

    void onSeek(TrackDescriptor track, boolean isSeeking, long position);

    void onEqualizerChanged(TrackDescriptor track, short numberOfFrequencyBands, short[] bandFrequencies, short bassBoostMax);

    void onMetadata(TrackDescriptor track, String name, String value);

    void onPrepared(TrackDescriptor track);

    void onPlaybackState(TrackDescriptor track, boolean playing);

    void onStarted(TrackDescriptor track);

    void onStopped(TrackDescriptor track);

    void onProgress(TrackDescriptor track, long currentPosition, long leftToDeath);

    void onTrackChanged(QueueEntry info);

    void onDestroyed();

    void onQueueChanged();

    void onWarning(TrackDescriptor track, String name, String value);

    void onPausedChanged(TrackDescriptor track, boolean timeShifted, boolean paused);

    void onDisplayName(TrackDescriptor track, String warning);

    void onTrackEnded(TrackDescriptor track);
}
