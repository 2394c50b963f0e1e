/*
 * Declares static native methods of the "lame" library, which the static block loads once when the
 * class is first used; every call passes a long handle.
 */
package com.priribex.lame;

public abstract class Lame {

    static {
        System.loadLibrary("lame");
    }

    public static native void initEncoder(long lame_ref, int num_channels, int in_sample_rate, int brate, int quality);
    public static native byte[] encodeStream(long lame_ref, short[] buffer, int sample_count);
    public static native byte[] flushStream(long lame_ref);
    public static native void destroyEncoder(long lame_ref);
}
