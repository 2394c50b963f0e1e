/*
 * Returns a new, unconfigured platform AudioTrack.Builder from one static call.
 */
package com.priribex.commonmobile;

import android.media.AudioTrack;

public abstract class AudioTrackFactory {

    public static AudioTrack.Builder newBuilder() {
        return new AudioTrack.Builder();
    }
}
