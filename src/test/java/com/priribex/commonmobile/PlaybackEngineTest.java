/*
 * Drives PlaybackEngine as the service does, through a listener built as a dynamic proxy that
 * queues each call for await to take by name. setUp serves a two-second 1 kHz MP3 tone from a
 * local HttpServer on a free port. It then inserts channels whose stream URLs point at that
 * server, which is why the server must start before addChannel. The Speaker shadow collects every
 * PCM short the AudioTrack accepts, so tests can check length and frequency, and run or await let
 * real time and the main looper advance together. tearDown releases the engine before stopping the
 * server.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.priribex.commonmobile.DecoderAndDspTest.RATE;
import static com.priribex.commonmobile.DecoderAndDspTest.decode;
import static com.priribex.commonmobile.DecoderAndDspTest.open;
import static com.priribex.commonmobile.DecoderAndDspTest.tone;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.priribex.lame.Lame;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.support.Preferences;

/**
 * The engine driven the way the service drives it, with stations served on 127.0.0.1 and the
 * speaker's part played by a shadow that keeps the PCM written to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PlaybackEngineTest.Speaker.class)
public class PlaybackEngineTest {

    /**
     * The AudioTrack's native short write, which Robolectric leaves out: keeps what reaches the
     * speaker. Like a full track, it takes nothing until playing.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * The list is static so the shadow can reach it from any track, and it is cleared in
         * setUp; every access synchronizes on it because the engine's threads write while the test
         * reads.
         */
        static final List<short[]> written = new ArrayList<>();
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Returning 0 before play means nothing written ahead of playback is kept, so the
            // collected PCM starts at play.
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return 0;
            synchronized (written) {
                // Copying the slice keeps each record independent of the caller's array.
                written.add(Arrays.copyOfRange(data, offset, offset + size));
            }
            return size;
        }

        /** The last shorts written, at most count. */
        static short[] last(int count) {
            synchronized (written) {
                // All chunks are joined and the tail is returned; with chunks of 3 and 4 and a
                // count of 5, the total is 7 and the copy starts at index 2, while
                // Integer.MAX_VALUE returns everything.
                short[] all = new short[written.stream().mapToInt(a -> a.length).sum()];
                int at = 0;
                for (short[] a : written) {
                    System.arraycopy(a, 0, all, at, a.length);
                    at += a.length;
                }
                return Arrays.copyOfRange(all, Math.max(0, all.length - count), all.length);
            }
        }
    }

    private Context context;
    HttpServer server;
    String base;
    private byte[] mp3;
    /**
     * Counts the playlist responses; each load's count is the index of the first segment it lists.
     */
    private final AtomicInteger playlistLoads = new AtomicInteger();
    /** The paths asked for, and how many answers are still being sent. */
    private final List<String> requests = new ArrayList<>();
    /**
     * Goes up before a response starts and down in the finally block, so it counts the responses
     * still being written, including endless live streams.
     */
    private final AtomicInteger sending = new AtomicInteger();
    /**
     * The engine's threads fill this list through the proxy, so every access is guarded by its
     * lock.
     */
    private final List<Object[]> events = new ArrayList<>();
    private PlaybackEngine engine;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DecoderAndDspTest.silenceLog();
        synchronized (Speaker.written) {
            Speaker.written.clear();
        }
        // This tone is what the playback test expects as two seconds of stereo at 1 kHz.
        mp3 = encode(tone(2 * RATE, 1000, 0));
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps one endless live response from blocking the requests that follow it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Any database left open is closed before this test's channels are inserted.
        AppDbHelper.closeDatabase();
        Preferences.set(context, CommonApplication.country, "de");
        network(NetworkInfo.State.CONNECTED);
        // Rank equals id, so the rank-sorted list is One, Two, Three, Hls at positions 0 to 3,
        // with Junk, added later, at 4.
        addChannel(1, "One", "tone.mp3");
        addChannel(2, "Two", "live.mp3");
        addChannel(3, "Three", "live2.mp3");
        addChannel(4, "Hls", "live.m3u8");
    }

    @After
    public void tearDown() {
        if (engine != null) engine.release();
        server.stop(0);
    }

    /**
     * tone.mp3 is sent at once; the live streams and HLS segments come paced, live*.mp3 without
     * end. A playlist lists two segments from the k-th, after a key line. junk* holds zeros.
     */
    private void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(path);
        }
        sending.incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.endsWith(".m3u8")) {
                int k = playlistLoads.getAndIncrement();
                // Load 0 lists seg0 and seg1, and load 1 lists seg1 and seg2, so each reload moves
                // the window forward by one segment.
                byte[] list = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\nseg" + k + ".mp3\n#EXTINF:2,\nseg" + (k + 1) + ".mp3\n").getBytes();
                exchange.sendResponseHeaders(200, list.length);
                out.write(list);
            } else if (path.contains("live") || path.contains("seg")) {
                // Segments declare their full length, while live streams pass 0, which the
                // HttpServer API treats as a chunked response of unknown length.
                exchange.sendResponseHeaders(200, path.contains("seg") ? mp3.length : 0);
                // Segments stop after one pass over the MP3, and live streams loop until a write
                // fails; 1024 bytes every 20 ms is about 51200 bytes per second, which is more
                // than 128 kbps needs.
                for (int at = 0; at < mp3.length || path.contains("live"); at += 1024) {
                    out.write(mp3, at % mp3.length, Math.min(1024, mp3.length - at % mp3.length));
                    out.flush();
                    Thread.sleep(20);
                }
            } else {
                byte[] body = path.contains("junk") ? new byte[4096] : mp3;
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        } catch (Exception closedByClient) {
        } finally {
            // A client that closes the connection makes the next write throw; that ends endless
            // streams, and the catch above ignores it.
            sending.decrementAndGet();
        }
    }

    private int requested(String path) {
        synchronized (requests) {
            return java.util.Collections.frequency(requests, path);
        }
    }

    /** A Wi-Fi network in the given state as the active one. */
    void network(NetworkInfo.State state) {
        // The shadow builds a connected Wi-Fi info object, and setting mTypeName makes its type
        // name read WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    private void addChannel(int id, String title, String file) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Title", title);
        values.put("Rank", id);
        values.put("GenreJsonArray", "[\"Rock\"]");
        values.put("StreamUrl", base + file);
        values.put("LogoUrl", "");
        values.put("CountryCode", "de");
        AppDbHelper.getDatabase(context).insert("RadioChannel", null, values);
    }

    static byte[] encode(short[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The later track checks expect two channels at RATE and 128 kbps from this encoding.
        Lame.initEncoder(7, 2, RATE, 128, 5);
        out.writeBytes(Lame.encodeStream(7, pcm, pcm.length));
        // Flushing appends the frames still held by the encoder, so the file holds the whole tone.
        out.writeBytes(Lame.flushStream(7));
        Lame.destroyEncoder(7);
        return out.toByteArray();
    }

    /** The left channel's frequency: the rate over the median period between upswings past 1000. */
    static double frequency(short[] pcm) {
        ArrayList<Integer> periods = new ArrayList<>();
        // Only even indices are read, so only the left channel of the interleaved stereo is used,
        // and i / 2 is the frame number; a period is counted from one rise above 1000 to the next,
        // with a dip below -1000 in between.
        for (int i = 0, low = 0, last = -1; i < pcm.length; i += 2)
            if (pcm[i] < -1000) low = 1;
            else if (pcm[i] > 1000 && low == 1) {
                if (last >= 0) periods.add(i / 2 - last);
                last = i / 2;
                low = 0;
            }
        periods.sort(null);
        // The median resists stray periods, so a period of RATE / 1000 frames reads as 1000 Hz; at
        // least two upswings are needed, or periods stays empty and get throws.
        return (double) RATE / periods.get(periods.size() / 2);
    }

    /** The service's side: every PlaybackListener2 call is queued as {name, args...}. */
    private PlaybackEngine startEngine() {
        // The proxy handler returns null from every method, so only listener methods returning
        // void or an object type can be called on it.
        PlaybackListener2 listener = (PlaybackListener2) Proxy.newProxyInstance(PlaybackListener2.class.getClassLoader(),
                new Class[]{PlaybackListener2.class}, (proxy, method, args) -> {
                    // Slot 0 holds the method name and the arguments follow it; args is null for
                    // methods without parameters.
                    Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                    event[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, event, 1, args.length);
                    synchronized (events) {
                        events.add(event);
                    }
                    return null;
                });
        return engine = new PlaybackEngine(context, listener);
    }

    /** Takes the first event of that name not taken yet, letting the main looper (fades, animators) run meanwhile. */
    private Object[] await(String name) throws InterruptedException {
        // Each round idles 50 ms of looper time and then sleeps 20 ms of real time, for up to ten
        // real seconds; removing the match means repeated awaits take the events in the order they
        // arrived.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            synchronized (events) {
                for (Object[] event : events)
                    if (event[0].equals(name)) {
                        events.remove(event);
                        return event;
                    }
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Lets the engine run for about the given real time, the main looper included. */
    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Opens a row of the channel list (sorted by rank: One, Two, Three, Hls) as the service does. */
    private TrackData play(int position) throws InterruptedException {
        // The position indexes the rank-sorted cursor, so play(3) opens Hls.
        startEngine().openTrackFromLibrary(LibraryType.RadioAllChannels, RadioChannel.queryChannels(context, "", "Rank", true), position, true, "");
        // onPrepared carries the TrackData as its argument, and the second argument of
        // onPlayStateChanged must be true, meaning playing.
        TrackData track = (TrackData) await("onPrepared")[1];
        assertEquals(true, await("onPlayStateChanged")[2]);
        return track;
    }

    /** The recording decodes at the station's rate to over a second of its 1 kHz tone. */
    private void decodesToTheTone(File recording) throws Exception {
        AudioDecoder decoder = open(context, recording);
        assertEquals(RATE, decoder.track.sampleRateHz);
        short[] pcm = decode(decoder);
        assertTrue(pcm.length > RATE);
        // Half a second is taken from the middle of the recording, away from the encoder's padding
        // at either end, and allowed 20 Hz of error.
        assertEquals(1000, frequency(Arrays.copyOfRange(pcm, pcm.length / 2, pcm.length / 2 + RATE / 2)), 20);
    }

    /** Records for a while with the service's toggle; returns the file the listener was told of. */
    private File record(String extension) throws InterruptedException {
        // Toggling through isRecording is how the service starts and stops a recording.
        engine.setRecording(!engine.isRecording());
        Object[] started = await("onRecordingStarted");
        // The name must be four digits, five underscore-led two-digit groups, an underscore word
        // and the extension.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/Internet Radio").getPath(), started[2]);
        assertTrue((String) started[3], ((String) started[3]).matches("\\d{4}(_\\d\\d){5}_\\w+\\." + extension));
        run(1500);
        engine.setRecording(!engine.isRecording());
        // The stop event must report the same three arguments as the start event.
        assertArrayEquals(Arrays.copyOfRange(started, 1, 4), Arrays.copyOfRange(await("onRecordingStopped"), 1, 4));
        assertFalse(engine.isRecording());
        return new File((String) started[2], (String) started[3]);
    }

    @Test
    public void stationPlaysItsMp3ThroughTheTrack() throws Exception {
        TrackData track = play(0);
        assertEquals("One", track.title);
        assertEquals(RATE, track.sampleRateHz);
        assertEquals(2, track.channelCount);
        assertEquals(128, track.bitrateKbps);
        run(1000);
        short[] pcm = Speaker.last(Integer.MAX_VALUE);
        // 2 s of stereo, give or take the encoder's padding
        assertEquals(4 * RATE, pcm.length, RATE / 4);
        // Shorts RATE to 3 * RATE hold one second of stereo, skipping the first half second.
        assertEquals(1000, frequency(Arrays.copyOfRange(pcm, RATE, 3 * RATE)), 20);
        // the visualizer is handed what the track plays
        assertTrue(CommonApplication.sampleBuffer.getSamples().second.length > 0);
    }

    @Test
    public void hlsStationPlaysItsSegmentsAndRecordsThemAsM4a() throws Exception {
        TrackData track = play(3);
        assertEquals("Hls", track.title);
        assertEquals(RATE, track.sampleRateHz);
        File m4a = record("m4a");
        // More than one playlist load shows that the playlist was fetched again during recording.
        assertTrue(playlistLoads.get() > 1);
        // The last RATE shorts are the most recent half second of stereo.
        assertEquals(1000, frequency(Speaker.last(RATE)), 20);
        decodesToTheTone(m4a);
        // each load's key line left no timer thread running
        assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count());
    }

    @Test
    public void stationThatEndsIsOpenedAgainAfterFiveSecondsWithoutData() throws Exception {
        play(0);
        // tone.mp3 ends after one response, so a second request means the engine opened the
        // station again; the exact count of two then shows it did not open the station a third
        // time.
        ServiceMainTest.until(() -> requested("/tone.mp3") >= 2);
        assertEquals(2, requested("/tone.mp3"));
        // More than 5 * RATE shorts is more than 2.5 s of stereo, beyond the 2 s that the first
        // response holds.
        run(1000);
        // more than the first 2 s of stereo reached the speaker
        assertTrue(Speaker.last(Integer.MAX_VALUE).length > 5 * RATE);
    }

    @Test
    public void anotherNetworkReopensTheStationAndClosesTheOldStream() throws Exception {
        play(1);
        run(500);
        // The active network changes from Wi-Fi to a connected mobile network.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        run(1500);
        // The two requests are the first open and the reopen, and one response still sending shows
        // that the old endless stream was closed.
        assertEquals(2, requested("/live.mp3"));
        assertEquals(1, sending.get());
        assertTrue(engine.isPlaying());
    }

    @Test
    public void stationTheNativeDecoderCannotOpenPlaysThroughTheCodecAcrossReconnects() throws Exception {
        // FFmpeg cannot open the zeros; the extractor reads 1 s of the tone from them, then reconnects
        addChannel(5, "Junk", "junk.bin");
        short[] tone = tone(RATE, 1000, 0);
        ByteBuffer bytes = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(tone);
        // The extractor shadow is given one second of raw stereo PCM for the junk URL, so that the
        // codec path has audio to read where the file itself has none.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(base + "junk.bin"), MediaFormat.createAudioFormat("audio/raw", RATE, 2), bytes.array());
        assertEquals("Junk", play(4).title);
        // each reconnect (one probe each) gives the codec back its input buffer: more than its ten
        ServiceMainTest.until(() -> requested("/junk.bin") >= 14);
        // Exactly 14 requests, and no more, while playback is still on.
        assertEquals(14, requested("/junk.bin"));
        assertTrue(engine.isPlaying());
    }

    @Test
    public void localFileResumesItsStoredWaveform() throws Exception {
        File file = new File(context.getFilesDir(), "music/tone.mp3");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), mp3);
        MediaLocation location = new MediaLocation(TrackSource.LOCAL_DISK, file.getPath());
        // half of four bins stored
        String half = "{\"0\":4,\"1\":[100,200]}";
        TrackRecord.insertTrack(context, location, false, 1, 0, half, null);
        // A one-column cursor whose value is the file name serves as the folder row that
        // openFolderTrack reads.
        android.database.MatrixCursor row = new android.database.MatrixCursor(new String[]{"0"});
        row.addRow(new Object[]{file.getName()});
        startEngine().openFolderTrack(file.getParent(), row, 0, true);
        assertEquals("tone", ((TrackData) await("onPrepared")[1]).title);
        // The wait lasts until the stored samples differ from the half that was stored at first.
        ServiceMainTest.until(() -> !half.equals(TrackRecord.findTrack(context, location).samples));
        org.json.JSONArray peaks = new org.json.JSONObject(TrackRecord.findTrack(context, location).samples).getJSONArray("1");
        // the decoder went on from the half and filled the two bins left
        assertEquals(4, peaks.length());
    }

    @Test
    public void offLineWithoutAccessTheTrackDoesNotStart() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);
        startEngine().openTrackFromLibrary(LibraryType.RadioAllChannels, RadioChannel.queryChannels(context, "", "Rank", true), 1, true, "");
        await("onPrepared");
        EngineMessage message;
        // onError events of type OBJECT_PASS are skipped, and the first error of any other type is
        // checked.
        do message = (EngineMessage) await("onError")[1]; while (message.type == EngineMessage.EventCode.OBJECT_PASS);
        assertEquals(EngineMessage.EventCode.DEVICE_OFF_LINE, message.type);
        run(500);
        assertFalse(engine.isPlaying());
        // Nothing reached the speaker.
        assertEquals(0, Speaker.last(Integer.MAX_VALUE).length);
    }


}
