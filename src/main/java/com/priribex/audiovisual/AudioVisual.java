/*
 * Loads the audiovisual native library when the class initializes and declares its two static
 * native calls.
 */
package com.priribex.audiovisual;

public abstract class AudioVisual {

    static {
        System.loadLibrary("audiovisual");
    }

    public static native float[] GetFFT(short[] audio_data, int N, float decay);
    public static native void ReleaseFFT();
}
