/*
 * Callbacks that each receive the SeekController raising them: buffering state, decoded 16-bit
 * samples with a timestamp, output format changes, whether to go on, and finished seeks.
 */
package com.priribex.commonmobile;

public interface PlaybackListener {
    void onBufferingChanged(SeekController seekController, boolean buffering);

    void onBuffer(SeekController seekController, short[] samples, boolean processed, long timestamp);

    Exception onOutputFormatChanged(SeekController seekController);

    boolean canAdvance(SeekController seekController);

    void onSeekCompleted(SeekController seekController);
}
