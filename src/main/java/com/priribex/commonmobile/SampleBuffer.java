/*
 * Holds the latest sample array with a version counter that increases on each replacement, so
 * readers can tell when the samples have changed.
 */
package com.priribex.commonmobile;

import androidx.core.util.Pair;

public class SampleBuffer
{
    private long version = 0L;
    private short[] samples = new short[0];

    public Pair<Long, short[]> getSamples()
    {
        synchronized(this)
        {
            return new Pair(version, samples);
        }
    }

    public void setSamples(short[] newSamples)
    {
        synchronized(this)
        {
            version++;
            samples = newSamples;
        }
    }
}
