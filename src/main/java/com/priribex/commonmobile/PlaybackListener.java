package com.priribex.commonmobile;

public interface PlaybackListener {
    /**
     * Each callback receives the SeekController it concerns, so one listener can serve several.
     */
    void onStateChanged(SeekController seekController, boolean playing);

    void onBuffer(SeekController seekController, short[] buffer, boolean last, long bufferStartIndex);

    Exception getError(SeekController seekController);

    boolean canAdvance(SeekController seekController);

    void onEnd(SeekController seekController);
}
