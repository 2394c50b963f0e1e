package com.priribex.commonmobile;

/**
 * Callbacks reporting player state, track info, buffering, position, equalizer and mode changes.
 * Only onSourceChanged receives an EngineMessage instead of the player.
 */
public interface PlayerEventListener {
    void onPlayerPrepared(MonitorAudioPlayer player);

    void onPlayerPaused(MonitorAudioPlayer player);

    void onPlayerStopped(MonitorAudioPlayer player);

    void onPlayerStarted(MonitorAudioPlayer player);

    void onPlayerCompleted(MonitorAudioPlayer player);

    void onPlayingChanged(MonitorAudioPlayer player, boolean isPlaying);

    void onTrackInfoChanged(MonitorAudioPlayer player, String source, String details);

    void onMetadataChanged(MonitorAudioPlayer player, String source, String details);

    void onBufferingChanged(MonitorAudioPlayer player, boolean isBuffering, long bufferSize);

    void onErrorMessage(MonitorAudioPlayer player, String errorMessage);

    void onPositionChanged(MonitorAudioPlayer player, long currentPosition, long total);

    void onEqualizerChanged(MonitorAudioPlayer player, short currentPreset, short[] frequencies, short nrOfExactFrequencies);

    void onModeChanged(MonitorAudioPlayer player, boolean shuffleEnabled, boolean repeatEnabled);

    void onSourceChanged(EngineMessage engineMessage);
}
