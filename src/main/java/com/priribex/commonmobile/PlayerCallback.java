package com.priribex.commonmobile;

/**
 * Callbacks reporting player state, track info, buffering, position, equalizer and mode changes.
 * Only onSourceChanged receives an EngineMessage instead of the player.
 */
public interface PlayerCallback {
    void onPlayerPrepared(TrackPlayer player);

    void onPlayerPaused(TrackPlayer player);

    void onPlayerStopped(TrackPlayer player);

    void onPlayerStarted(TrackPlayer player);

    void onPlayerCompleted(TrackPlayer player);

    void onPlayingChanged(TrackPlayer player, boolean isPlaying);

    void onTrackInfoChanged(TrackPlayer player, String source, String details);

    void onMetadataChanged(TrackPlayer player, String source, String details);

    void onBufferingChanged(TrackPlayer player, boolean isBuffering, long bufferSize);

    void onErrorMessage(TrackPlayer player, String errorMessage);

    void onPositionChanged(TrackPlayer player, long currentPosition, long total);

    void onEqualizerChanged(TrackPlayer player, short currentPreset, short[] frequencies, short nrOfExactFrequencies);

    void onModeChanged(TrackPlayer player, boolean shuffleEnabled, boolean repeatEnabled);

    void onSourceChanged(EngineMessage engineMessage);
}
