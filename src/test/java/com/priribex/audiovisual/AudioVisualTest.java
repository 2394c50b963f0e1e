/*
 * Runs AudioVisual.GetFFT under Robolectric on a pure sine wave, checks that the largest magnitude
 * lands in the tone's bin, then releases the FFT state.
 */
package com.priribex.audiovisual;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioVisualTest {

    @Test
    public void spectrumPeaksAtTheToneBin() {
        short[] tone = new short[1024];
        // Twenty full cycles over 1024 samples put the energy in bin 20, and an amplitude of 16000
        // stays within the short range.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (16000 * Math.sin(2 * Math.PI * 20 * i / tone.length));
        // as the now-playing screen calls it
        float[] magnitudes = AudioVisual.GetFFT(tone, tone.length, 1.0f);
        int peak = 0;
        // Starting from bin 0, this keeps the first bin with the largest magnitude.
        for (int k = 1; k < magnitudes.length; k++) if (magnitudes[k] > magnitudes[peak]) peak = k;
        assertEquals(20, peak);
        AudioVisual.ReleaseFFT();
    }
}
