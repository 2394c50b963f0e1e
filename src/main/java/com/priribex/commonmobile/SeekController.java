package com.priribex.commonmobile;

/**
 * Enforces a debounce for seek commands.
 */
abstract class SeekController {

    OpenRequest callback;
    TrackData player;
    long targetPosition = -1;
    long savedTime = 0;
    long lastSeekTime = 0;

    /**
     * value is a fraction of the duration: 0.25 of 200000 ms targets 50000 ms.
     */
    boolean seekToFraction(float value, boolean debounce) {
        if (isDebouncing(debounce)) return false;
        lastSeekTime = System.currentTimeMillis();
        targetPosition =  Math.round(value * player.durationMilli);
        return true;
    }

    abstract void commitSeek();

    /**
     * Seeks within 400 ms of the last accepted one are rejected; rejected seeks do not restart the
     * window.
     */
    boolean isDebouncing(boolean debounce) {
        if (!debounce) return false;
        return System.currentTimeMillis() - lastSeekTime < 400;
    }

    abstract boolean dispatch(int action, PlaybackListener listener);
}
