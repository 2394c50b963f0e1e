package com.priribex.commonmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

import app.support.NamedLock;

/**
 * The native decoder and DSP through the Java classes, called as the engine calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecoderAndDspTest {
    static final int RATE = 44100;
    private Context context;

    /** The app's logger is set by its Application, which these tests do not run: a silent one. */
    static void silenceLog() {
        AppUtils.log = (AppLogger) Proxy.newProxyInstance(AppLogger.class.getClassLoader(), new Class[]{AppLogger.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == Class.class ? android.app.Activity.class : null);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        silenceLog();
    }

    /** Interleaved stereo: a sine of leftHz on the left, of rightHz (0: silence) on the right. */
    static short[] tone(int frames, double leftHz, double rightHz) {
        short[] pcm = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            pcm[2 * i] = (short) (8000 * Math.sin(2 * Math.PI * leftHz * i / RATE));
            pcm[2 * i + 1] = (short) (8000 * Math.sin(2 * Math.PI * rightHz * i / RATE));
        }
        return pcm;
    }

    static double rms(short[] pcm, int channel) {
        double sum = 0;
        for (int i = channel; i < pcm.length; i += 2) sum += (double) pcm[i] * pcm[i];
        return Math.sqrt(sum / (pcm.length / 2));
    }

    /** A local file opened the way the engine opens one: a folder row handed to AudioDecoder. */
    static AudioDecoder open(Context context, File file) throws Exception {
        MatrixCursor row = new MatrixCursor(new String[]{"0"});
        row.addRow(new Object[]{file.getName()});
        return new AudioDecoder(context, new OpenRequest(file.getParent(), row, 0, -1, 0, false), new NamedLock("native"), false);
    }

    /** What the last decode's dispatch returned: true when the codec reached its end of stream. */
    static boolean ended;

    /** All the PCM the decoder hands on, with no DSP slot, as the waveform collector takes it. */
    static short[] decode(AudioDecoder decoder) {
        ArrayList<short[]> buffers = new ArrayList<>();
        ended = decoder.decode(-1, (PlaybackListener) Proxy.newProxyInstance(PlaybackListener.class.getClassLoader(), new Class[]{PlaybackListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onBuffer")) buffers.add((short[]) args[1]);
                    return method.getName().equals("canAdvance") ? true : null;
                }));
        decoder.release();
        short[] pcm = new short[buffers.stream().mapToInt(b -> b.length).sum()];
        int at = 0;
        for (short[] b : buffers) {
            System.arraycopy(b, 0, pcm, at, b.length);
            at += b.length;
        }
        return pcm;
    }

    @Test
    public void monoFileDecodesToStereoAtItsRateAndSeeks() throws Exception {
        // 1 s of a 440 Hz mono WAV at 22050 Hz
        File wav = new File(context.getFilesDir(), "tone.wav");
        ByteBuffer data = ByteBuffer.allocate(44 + 44100).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + 44100).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(44100);
        for (int i = 0; i < 22050; i++) data.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
        Files.write(wav.toPath(), data.array());
        AudioDecoder decoder = open(context, wav);
        assertEquals(22050, decoder.track.sampleRateHz);
        // the track gets what it is handed: stereo
        assertEquals(2, decoder.track.channelCount);
        assertEquals(1000, decoder.track.durationMilli);
        short[] pcm = decode(decoder);
        assertEquals(2 * 22050, pcm.length);
        for (int i = 0; i < pcm.length; i += 2) assertEquals(pcm[i], pcm[i + 1]);
        // a seek asked for before decoding starts lands where asked
        decoder = open(context, wav);
        decoder.seekToFraction(0.5f, false);
        pcm = decode(decoder);
        assertEquals(500, decoder.savedTime);
        assertEquals(22050, pcm.length, 2048);
    }

    @Test
    public void eqBandAndPanShapeTheLevels() throws Exception {
        DSPManager dsp = new DSPManager(context, RATE, false, "Rock", new NamedLock("native"), new DSPManager.DSPCallback() {
            @Override public void onVirtual3DChanged(boolean virtual3D) {}
            @Override public void onPresetChanged(String presetName) {}
        });
        short[] tone = tone(RATE / 2, 1000, 125);
        assertArrayEquals(tone, dsp.process(tone, 0, tone.length, 2));
        dsp.setEffectEnabled(EffectType.EqFre_1000Hz.index, true);
        dsp.setEffectGain(EffectType.EqFre_1000Hz.index, 12);
        short[] eq = dsp.process(tone, 0, tone.length, 2);
        assertEquals(4, rms(eq, 0) / rms(tone, 0), 0.3);
        assertEquals(1, rms(eq, 1) / rms(tone, 1), 0.1);
        dsp.setEffectEnabled(EffectType.EqFre_1000Hz.index, false);
        dsp.setEffectGain(EffectType.Pan.index, -1);
        short[] left = dsp.process(tone, 0, tone.length, 2);
        assertEquals(rms(tone, 0), rms(left, 0), 1);
        assertEquals(0, rms(left, 1), 0);
        dsp.release();
    }

    @Test
    public void fileTheNativeDecoderCannotOpenDecodesThroughTheCodecToItsEnd() throws Exception {
        // an empty file, which FFmpeg cannot open, whose extractor track holds half a second of PCM
        File raw = new File(context.getFilesDir(), "tone.raw");
        raw.createNewFile();
        short[] tone = tone(RATE / 2, 1000, 0);
        ByteBuffer bytes = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(tone);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 2);
        format.setLong(MediaFormat.KEY_DURATION, 500000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(raw.getPath()), format, bytes.array());
        AudioDecoder decoder = open(context, raw);
        assertEquals(500, decoder.track.durationMilli);
        assertArrayEquals(tone, decode(decoder));
        // the codec's last buffer, empty with the end-of-stream flag, ends the track
        assertTrue(ended);
    }
}
