package com.priribex.commonmobile;

/**
 * Base of the decoders: the track being decoded and its open request, seek requests with a
 * debounce, decoding and release.
 */
abstract class SeekController {

    OpenRequest request;
    TrackData track;
    long targetPosition = -1;
    long savedTime = 0;
    long lastSeekTime = 0;

    /**
     * value is a fraction of the duration: 0.25 of 200000 ms targets 50000 ms.
     */
    boolean seekToFraction(float value, boolean debounce) {
        if (isDebouncing(debounce)) return false;
        lastSeekTime = System.currentTimeMillis();
        targetPosition =  Math.round(value * track.durationMilli);
        return true;
    }

    abstract void release();

    /**
     * Seeks within 400 ms of the last accepted one are rejected; rejected seeks do not restart the
     * window.
     */
    boolean isDebouncing(boolean debounce) {
        if (!debounce) return false;
        return System.currentTimeMillis() - lastSeekTime < 400;
    }

    abstract boolean decode(int dspIndex, PlaybackListener listener);
}
