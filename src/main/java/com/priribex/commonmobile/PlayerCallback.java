package com.priribex.commonmobile;

/**
 * Callbacks reporting player events: the source opening and opened, the output format, buffering,
 * play state, position, waveform, recording, preset and 3D changes, the end and the release.
 * Only onEngineMessage receives an EngineMessage instead of the player.
 */
public interface PlayerCallback {
    void onFormatChanged(TrackPlayer player);

    void onPlayerReleased(TrackPlayer player);

    void onSourceOpening(TrackPlayer player);

    void onPlayerEnded(TrackPlayer player);

    void onSourceOpened(TrackPlayer player);

    void onBufferingChanged(TrackPlayer player, boolean buffering);

    void onRecordingStopped(TrackPlayer player, String folder, String fileName);

    void onRecordingStarted(TrackPlayer player, String folder, String fileName);

    void onPlayStateChanged(TrackPlayer player, boolean playing, long position);

    void onPresetChanged(TrackPlayer player, String presetName);

    void onPositionChanged(TrackPlayer player, long currentPosition, long duration);

    void onWaveformChanged(TrackPlayer player, short binIndex, short[] peaks, short binCount);

    void onVirtual3DChanged(TrackPlayer player, boolean enabled, boolean isSpeaker);

    void onEngineMessage(EngineMessage engineMessage);
}
