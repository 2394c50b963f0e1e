/*
 * Synthesizes a short sine-wave beep once, at construction, as 16-bit mono PCM. Each call to play
 * then rebuilds a static AudioTrack from that shared buffer and starts it. play first releases any
 * previous track, so this object holds at most one track at a time.
 */
package com.priribex.commonmobile;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class BeepPlayer {
	private final float gain = 0.1f;
	private final int sampleRate = 8000;

	/**
	 * 800 samples at 8000 Hz make a 0.1 second tone; pcm holds two bytes per sample, 1600 bytes.
	 */
	private final int sampleCount = Math.round(.1f * sampleRate);
	private final double[] wave = new double[sampleCount];
	/**
	 * 1250 Hz, so one cycle spans 8000 / 1250 = 6.4 samples in the sine argument below.
	 */
	private final double frequency = 200 * 6.25;
	private final byte[] pcm = new byte[sampleCount * 2];
	private AudioTrack track;

	BeepPlayer() {
		generateWave();
	}

	private void generateWave() {
		for (int i = 0; i < sampleCount; i++) {
			wave[i] = Math.sin((Math.PI * 2.0 * i / (sampleRate / frequency)));
		}

		int idx = 0;
		for (final double dVal : wave) {
			// Scales the [-1, 1] sample to the signed 16-bit range and stores it little-endian,
			// low byte first; for example 32767 is written as 0xFF then 0x7F.
			final short val = (short) ((dVal * 32767));
			pcm[idx++] = (byte) (val & 0x00ff);
			pcm[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}

	void play() {
		this.release();

		// Below API 23 the stream-type constructor is used; newer versions use the Builder with
		// media usage and the same format and buffer size.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
			                       AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
		} else {
			track = new AudioTrack.Builder()
			                         .setAudioAttributes(new AudioAttributes.Builder()
					                                             .setUsage(AudioAttributes.USAGE_MEDIA)
					                                             .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					                                             .build())
			                         .setAudioFormat(new AudioFormat.Builder()
					                                         .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					                                         .setSampleRate(sampleRate)
					                                         .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
					                                         .build())
			                         .setBufferSizeInBytes(pcm.length)
			                         .setTransferMode(AudioTrack.MODE_STATIC)
			                         .build();
		}

		// In static mode the whole clip is written before play() starts it, filling the buffer
		// sized to exactly pcm.length.
		track.write(pcm, 0, pcm.length);
		track.setStereoVolume(0.5f, 0.5f);
		track.play();
	}

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	void release() {
		try {
			if (track != null) {
				track.release();
			}
		} catch (Exception ignored) {
		} finally {
			// Cleared in finally, so even a release that throws leaves no old track behind for the
			// next play.
			track = null;
		}
	}
}
