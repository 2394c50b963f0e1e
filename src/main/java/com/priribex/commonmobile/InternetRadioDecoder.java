/*
 * Opens an internet radio stream for playback and optional recording. The constructor tries the
 * native FFMPEG path first; if that fails it checks the URL over HTTP, and for an m3u8 playlist it
 * starts streamTask, whose openExtractorJob prepares extractors for the following segments and
 * adds them to pendingExtractors. decode either hands playback to FFMPEG or runs a MediaCodec loop
 * that takes those prepared extractors when a segment runs out, or reconnects when none is ready.
 * Recording goes through FFMPEG, or through encodeWorker, which encodes decoded PCM with Lame into
 * a MediaStore audio entry. release calls stopRecording before it frees the native, extractor,
 * codec and task resources.
 */
package com.priribex.commonmobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.support.BackgroundTask;
import support.CommonUtils;
import app.support.NamedLock;
import app.support.Preferences;
import support.TaskCallback;
import app.support.TaskContext;

import com.priribex.lame.Lame;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class InternetRadioDecoder extends SeekController {

    /**
     * Set by startRecording and cleared in the finally block of stopRecording, so it is non-null
     * only while a recording entry may still need its MediaStore update.
     */
    ContentResolver contentResolver;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private FFMPEG ffmpeg = null;
    private MediaFormat audioFormat = null;
    /**
     * The selected track; each extractor opened later for a new segment or a reconnect selects
     * this same index.
     */
    private int trackIndex = -1;
    /**
     * Holds MediaExtractor objects in segment order. All access synchronizes on the list itself:
     * openExtractorJob appends on streamTask, decode takes from index 0, and release drains and
     * releases whatever is left.
     */
    private final ArrayList pendingExtractors = new ArrayList();
    HlsPlaylist playlist = null;
    private TaskContext streamTask;
    /**
     * decode holds this lock while it checks encoderId and queues encodeJob.
     */
    private final NamedLock recordingLock = new NamedLock("Recording");
    /**
     * Zero means no Lame encoder is active. Any other value is the millisecond timestamp used as
     * the Lame handle; it is set in encodeWorker's onStart and reset in onStop.
     */
    private long encoderId = 0;
    private OutputStream outputStream = null;
    private final String outputDir;
    private SourceListener recordListener;
    private final NamedLock nativeMonitor;
    private TaskContext encodeWorker = null;
    /**
     * Summed by encodeJob from the number of encoded samples, and written to the DURATION column
     * by stopRecording.
     */
    private long encodedDurationMs = 0;
    /**
     * Parsed from the last segment of the URI that MediaStore returns, and used by stopRecording
     * to find the row to update.
     */
    private long mediaId = 0;
    private String fileName = "";
    private TrackData trackData;

    /**
     * The constructor tries FFMPEG first and falls back to the extractor path. On any exception
     * FFMPEG, the HLS task, extractor and codec are released and the exception is rethrown.
     * recordListener gets onOpening before opening and onOpened only after a source is ready.
     */
    InternetRadioDecoder(final Context context, OpenRequest entry, final NamedLock nativeMonitor, final SourceListener recordListener)
            throws Exception {
        try {
            this.request = entry;
            this.nativeMonitor = nativeMonitor;
            this.recordListener = recordListener;
            // The recording folder is the external storage root, then the Music directory, then a
            // folder named after the app string.
            this.outputDir = android.os.Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_MUSIC + File.separator + context.getString(Strings.appName);
            String url = this.request.location.path;
            RadioChannel radioChannel = RadioChannel.findByStreamUrl(context, url);
            trackData = new TrackData();
            // The inherited track field and trackData are the same object, so the values filled in
            // below are also visible through track.
            track = trackData;
            trackData.location = entry.location;
            trackData.databaseId = radioChannel.channelId;
            trackData.title = radioChannel.title;
            trackData.imageUrl = radioChannel.logoUrl;
            trackData.genres = radioChannel.getGenres();
            recordListener.onOpening(this);

            ffmpeg = new FFMPEG(context, nativeMonitor, this);

            // On the FFMPEG path the caller's entry.index is kept as is, and a duration of -1
            // marks the stream as live with no known length.
            if (ffmpeg.openURL(url)) {
                trackIndex = entry.index;
                trackData.sampleRateHz = ffmpeg.sampleRate;
                trackData.channelCount = ffmpeg.channelCount;
                trackData.bitrateKbps = ffmpeg.bitsPerSec;
                trackData.durationMilli = -1;
            } else {
                // The FFMPEG object is released but left non-null; later methods choose their path
                // by ffmpeg.isOpened() and not by a null check.
                ffmpeg.release();
                if (HlsPlaylist.isM3u8Url(url)) {
                    // The playlist's first entry replaces url. streamTask is started here, but the
                    // first prefetch is queued only at the end of the constructor.
                    playlist = new HlsPlaylist(url);
                    playlist.load();
                    url = playlist.next();
                    streamTask = new TaskContext("", null);
                    streamTask.start();
                }

                // probeStream follows Location headers, so a channel whose URL redirects is
                // accepted when the final target answers 200 or 302.
                if (!probeStream(url)) {
                    throw new Exception(String.format(Locale.US, "%s : TITLE:%s : URL:%s", context.getString(Strings.openError), radioChannel.title, radioChannel.streamUrl));
                }

                extractor = new MediaExtractor();
                extractor.setDataSource(url);

                // A non-negative entry.index selects that track directly. Otherwise the first
                // track whose mime starts with "audio/" is chosen, and its index is written back
                // into entry.
                if (entry.index > -1) {
                    audioFormat = extractor.getTrackFormat(entry.index);
                    trackData.mime = audioFormat.getString(MediaFormat.KEY_MIME);
                    extractor.selectTrack(entry.index);
                } else {
                    for (int i = 0; i < extractor.getTrackCount(); ++i) {
                        final MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("audio/")) {
                            entry.index = i;
                            audioFormat = format;
                            trackData.mime = mime;
                            extractor.selectTrack(i);
                            break;
                        }
                    }
                }

                trackIndex = entry.index;
                // When the scan finds no audio track, audioFormat stays null and opening fails
                // here, before any codec is created.
                if (audioFormat == null) {
                    throw new Exception("MediaFormat Not Found!");
                }
                if (trackData.mime == null || trackData.mime.length() == 0) {
                    throw new Exception("mime Not Found!");
                }

                trackData.sampleRateHz = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                trackData.channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (audioFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    // KEY_BIT_RATE is in bits per second; for example, 128000 is stored as 128
                    // kbps. When the key is absent, bitrateKbps keeps its previous value.
                    trackData.bitrateKbps = audioFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
                }
                trackData.durationMilli = -1;

                // The codec is chosen by the track's mime and configured with no surface, no
                // crypto and flags 0, which sets it up as a decoder.
                decoder = MediaCodec.createDecoderByType(trackData.mime);
                decoder.configure(audioFormat, null, null, 0);
            }
            recordListener.onOpened(this);

            // The first prefetch is queued only after the decoder is configured and onOpened has
            // run.
            if (streamTask != null) {
                streamTask.execute(openExtractorJob, false);
            }
        } catch (Exception e) {
            // Every resource created so far is released before the exception is rethrown. The
            // checks for null skip the stages that had not been reached.
            if (ffmpeg != null) ffmpeg.release();
            if (streamTask != null) streamTask.cancel();
            if (extractor != null) extractor.release();
            if (decoder != null) decoder.release();
            throw e;
        }
    }

    /**
     * Follows a non-empty Location header by probing that URL instead. Returns true only for a 200
     * or 302 response, and false for any other code or exception. The connection is closed once
     * its answer is read.
     */
    private static boolean probeStream(String stringUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(stringUrl).openConnection());
            connection.setRequestMethod("GET");
            connection.connect();

            String location = connection.getHeaderField("Location");
            if (location != null && location.length() > 0) {
                connection.disconnect();
                return probeStream(location);
            } else {
                int code = connection.getResponseCode();
                connection.disconnect();
                // A 302 response without a Location header still counts as reachable. Any other
                // code logs a warning and falls through to return false.
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                    return true;
                } else {
                    AppUtils.log.logWarning(new Exception("Radio Channel Not Opened!"), stringUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the recording name as "<timestamp>_<title>" with one leading dot removed from the
     * title, so ".Jazz" becomes "<timestamp>_Jazz" and "<timestamp>_Jazz.mp3" on the Lame path.
     * The extension comes from FFMPEG when it is open and is "mp3" otherwise. Returns the name,
     * the display name and the mime type, in that order.
     */
    private String[] createFileNames() {
        String title = trackData.title;
        String fileTitle;
        if (title.startsWith(".")) {
            fileTitle = title.substring(1);
        } else {
            fileTitle = title;
        }

        String name = null, displayName = null, type = null;
        final DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

        boolean existsFlag;
        do {
            existsFlag = false;
            String datePart = df.format(new Date());
            name = String.format(Locale.US, "%s_%s", datePart, fileTitle);
            if (ffmpeg.isOpened()) {
                type = ffmpeg.getFileExtensionForRecording();
            } else {
                type = "mp3";
            }
            displayName = String.format(Locale.US, "%s.%s", name, type);

            // A name is reused only if no file with that display name exists in outputDir.
            File file = new File(outputDir, displayName);
            if (file.exists()) {
                existsFlag = true;
                try {
                    // The timestamp changes only once per second, so this 1 ms retry keeps looping
                    // until the clock reaches a new second and the name differs.
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            }
        } while (existsFlag);

        return new String[]{name, displayName, AppUtils.getMimeType(type)};
    }

    /**
     * stopRecording runs first, so an active recording is finalized while its encoder and stream
     * still exist. The extractor and the decoder are each released inside their own try block, so
     * a failure in one does not skip the others.
     */
    @Override
    void release() {
        CommonUtils.logFormat("DecoderInternetRadio Releasing....  %s", trackData.title);

        stopRecording();

        if (ffmpeg != null) {
            if (ffmpeg.isOpened()) {
                // Polls every 100 ms, with no timeout, until the native side reports that it has
                // terminated; only then is FFMPEG released.
                while (!ffmpeg.isTerminated()) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
            ffmpeg.release();
            ffmpeg = null;
        }

        try {
            if (extractor != null) {
                extractor.release();
            }
        } catch (Exception e) {
            AppUtils.log.error(e);
        }

        try {
            if (decoder != null) {
                decoder.release();
            }
        } catch (Exception e) {
            AppUtils.log.error(e);
        }

        if (streamTask != null) {
            streamTask.cancel();
        }

        // Takes the same lock as openExtractorJob and decode, so no prefetched extractor is
        // removed twice while the list is drained.
        synchronized (pendingExtractors) {
            while (pendingExtractors.size() > 0) {
                try {
                    Object removed = pendingExtractors.remove(0);
                    MediaExtractor ex = (MediaExtractor) removed;
                    ex.release();
                } catch (Exception e) {
                    AppUtils.log.error(e);
                }
            }
        }
        CommonUtils.logFormat("DecoderInternetRadio Released.... %s", trackData.title);
    }

    /**
     * On the FFMPEG path decoding is handed off and false is returned at once. Otherwise the outer
     * loop fills free input buffers from the extractor, then drains decoded output to the
     * listener. It repeats until end of stream or until canAdvance turns false, and returns
     * whether the end-of-stream output buffer was seen.
     */
    @Override
    boolean decode(int dspIndex, PlaybackListener playbackListener) {
        if (ffmpeg.isOpened()) {
            ffmpeg.startDecoding(dspIndex, playbackListener);
            return false;
        } else {

            boolean canAdvance = playbackListener.canAdvance(this);
            decoder.start();

            decoder.getInputBuffers();
            decoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean sawOutputEOS = false;
            int noOutputCounter = 0;
            // With 1000 µs timeouts, more than 100 consecutive try-again-later results mean
            // roughly 0.1 s without output, which stops the loop. The counter is reset only when
            // an output buffer arrives.
            int noOutputCounterLimit = 100;

            do {
                int inputIndex = 0;
                // Input is fed until dequeueInputBuffer returns -1, meaning no free buffer came
                // within 1 ms, or until the listener stops playback.
                while (inputIndex != -1 && canAdvance) {
                    inputIndex = decoder.dequeueInputBuffer(1000L);
                    if (inputIndex >= 0) {
                        ByteBuffer dstBuf = decoder.getInputBuffer(inputIndex);
                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        if (sampleSize > 0) {
                            // Each sample is queued with presentation time 0 and no flags, so the
                            // codec never receives an end-of-stream input.
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);
                            // When advance returns false, the current segment is used up. The
                            // oldest prepared extractor takes its place and the next prefetch is
                            // queued; if none is ready, buffering is reported around a blocking
                            // reconnect.
                            if (!extractor.advance()) {
                                synchronized (pendingExtractors) {
                                    if (pendingExtractors.size() > 0) {
                                        extractor.release();
                                        extractor = (MediaExtractor) pendingExtractors.remove(0);
                                        streamTask.execute(openExtractorJob, false);
                                    } else {
                                        playbackListener.onBufferingChanged(this, true);
                                        reconnect(playbackListener);
                                        playbackListener.onBufferingChanged(this, false);
                                    }
                                }
                            }
                        } else {
                            // A sample size of zero or less means the extractor had no data. This
                            // branch refills the same input buffer from the next prepared
                            // extractor, or reconnects and gives the buffer back to the codec
                            // empty.
                            synchronized (pendingExtractors) {
                                if (pendingExtractors.size() > 0) {
                                    extractor.release();
                                    extractor = (MediaExtractor) pendingExtractors.remove(0);
                                    sampleSize = extractor.readSampleData(dstBuf, 0);
                                    decoder.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);
                                    streamTask.execute(openExtractorJob, false);
                                } else {
                                    playbackListener.onBufferingChanged(this, true);
                                    reconnect(playbackListener);
                                    playbackListener.onBufferingChanged(this, false);
                                    // The free input buffer goes back to the codec, empty.
                                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                                }
                            }
                        }
                    }
                    canAdvance = playbackListener.canAdvance(this);
                }

                CommonUtils.logFormat("sawInputEOS = %s", "FALSE");

                int outIndex = 0;
                Exception status = null;
                do {
                    // The break also uses the outIndex from the previous pass, so draining ends
                    // once a dequeue returns -1 (no output within 1 ms), after end of stream, or
                    // when playback must stop.
                    if (outIndex == -1 || sawOutputEOS || !canAdvance) {
                        break;
                    }
                    outIndex = decoder.dequeueOutputBuffer(info, 1000L);
                    if (outIndex >= 0) {
                        ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
                        noOutputCounter = 0;
                        if (info.size == 0) {
                            // An empty buffer, such as the end-of-stream one, is released and
                            // its flag kept.
                            decoder.releaseOutputBuffer(outIndex, false);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                sawOutputEOS = true;
                            }
                            continue;
                        }

                        // The same short array is queued to encodeJob and passed to the listener.
                        // The timestamp is rounded from microseconds to milliseconds; for example,
                        // 1,234,567 µs becomes 1235 ms.
                        short[] output = DSPManager.toShortArray(buffer, info.size);
                        synchronized (recordingLock) {
                            if (encoderId > 0) {
                                encodeWorker.execute(encodeJob, false, output);
                            }
                        }
                        playbackListener.onBuffer(this, output, false, Math.round((info.presentationTimeUs / 1000.0)));
                        decoder.releaseOutputBuffer(outIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        decoder.getOutputBuffers();
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The new sample rate and channel count go into trackData, which encodeJob
                        // uses for its duration arithmetic. An exception returned by the listener
                        // ends the decode loop.
                        audioFormat = decoder.getOutputFormat();
                        trackData.sampleRateHz = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        trackData.channelCount = decoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        status = playbackListener.onOutputFormatChanged(this);
                    } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ++noOutputCounter;
                    }

                    // canAdvance is recalculated after every dequeue. It turns false on a listener
                    // error, when the listener stops playback, or after the try-again-later limit.
                    if (status != null || !playbackListener.canAdvance(this) || noOutputCounter > noOutputCounterLimit) {
                        canAdvance = false;
                    } else {
                        canAdvance = true;
                    }

                } while (true);

            } while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && canAdvance);

            return sawOutputEOS;
        }
    }

    // Waits until the stream is reachable again, then reopens the extractor; retries on any failure.
    private void reconnect(PlaybackListener playback) {
        do {
            try {
                // Probes the stream once per second. It returns without reopening if the listener
                // stops playback during the wait.
                do {
                    Thread.sleep(1000L);

                    if (!playback.canAdvance(this)) {
                        return;
                    } else if (probeStream(trackData.location.path)) {
                        break;
                    } else {
                        CommonUtils.logInfo("Can NOT Open RadioChannel");
                    }
                } while (true);

                // For HLS the playlist is cleared and reloaded, so the new extractor starts at the
                // first entry of the fresh playlist and not at the original stream URL.
                String url = trackData.location.path;
                if (playlist != null) {
                    playlist.clear();
                    playlist.load();
                    url = playlist.next();
                }

                extractor.release();
                extractor = new MediaExtractor();
                extractor.setDataSource(url);
                // The new extractor selects the same trackIndex. For HLS a new prefetch is also
                // queued, so pendingExtractors is filled again.
                extractor.selectTrack(trackIndex);
                if (streamTask != null) {
                    streamTask.execute(openExtractorJob, false);
                }
                return;
            } catch (Exception e) {
                // Any failure during the reopen is logged, and the whole wait-and-probe cycle
                // starts again.
                CommonUtils.logError(e, "AA");
            }
        } while (true);
    }

    boolean isRecording() {
        if (ffmpeg.isOpened()) {
            return ffmpeg.isRecording();
        } else {
            // On the Lame path this is true only after encodeWorker's onStart has set encoderId.
            return encoderId > 0;
        }
    }

    /**
     * Creates a MediaStore audio row under a unique name, then starts recording through FFMPEG or
     * through the Lame worker. Returns null on success, or the exception that describes the
     * failure.
     */
    Exception startRecording(final Context context) {
        ContentValues values;
        Uri uriOpenedFile;
        String[] names = createFileNames();
        String name = names[0];
        fileName = names[1];
        String mime = names[2];

        values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.TITLE, name);
        values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, mime);
        values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, name);

        // Below API 30 the row stores an absolute DATA path and the folder is created. From API 30
        // on, the row uses RELATIVE_PATH and stays IS_PENDING until stopRecording clears the flag.
        if (Build.VERSION.SDK_INT < 30) {
            values.put(MediaStore.Audio.AudioColumns.DATA, outputDir + File.separator + fileName);
            new File(outputDir).mkdirs();
        } else {
            values.put(MediaStore.Audio.AudioColumns.ALBUM, context.getString(Strings.appName));
            values.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + context.getString(Strings.appName));
            values.put(MediaStore.Audio.AudioColumns.IS_PENDING, true);
        }

        contentResolver = context.getContentResolver();
        uriOpenedFile = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uriOpenedFile == null) {
            return new Exception("Can't Create File:" + outputDir + File.separator + fileName);
        } else {
            String audioId = uriOpenedFile.getLastPathSegment();
            if (audioId != null) {
                mediaId = Long.parseLong(audioId);
            } else {
                AppUtils.log.error(new Exception("Can't insert into TableRecordedFiles, uriNewFile.getLastPathSegment() is null!"));
            }
        }

        String bitrVal = (String) Preferences.get(context, CommonApplication.selectedBitrate);
        // The bitrate and quality come from the stored preference strings through the enums'
        // valueOf, so the stored values must match enum constant names.
        final int bitrate = Bitrate.valueOf(bitrVal).bitrate;

        String qual = (String) Preferences.get(context, CommonApplication.selectedEncodingQuality);
        final int quality = SoundQuality.valueOf(qual).level;

        Exception result;
        if (ffmpeg.isOpened()) {
            // FFMPEG writes directly to the outputDir path, and the started notification is sent
            // only when it returns no error.
            result = ffmpeg.startRecording(outputDir + File.separator + fileName, trackData.sampleRateHz, bitrate, quality);
            if (result == null) {
                recordListener.onRecordingStarted(this, outputDir, fileName);
            }
        } else {
            // A nonzero encoderId means a Lame session is already running, so a second one is
            // refused.
            if (encoderId != 0) {
                return new Exception("EncoderID is NULL!");
            }
            try {
                outputStream = context.getContentResolver().openOutputStream(uriOpenedFile);
                encodedDurationMs = 0;
                encodeWorker = new TaskContext("", new TaskCallback() {
                    @Override
                    public void onStart(TaskContext task) {
                        // The checks on encoderId make onStart and onStop each act at most once
                        // per session. The millisecond timestamp serves as the Lame handle and is
                        // never zero.
                        if (encoderId != 0) return;
                        long id = System.currentTimeMillis();
                        Lame.initEncoder(id, trackData.channelCount, trackData.sampleRateHz, bitrate, quality);
                        encoderId = id;
                        recordListener.onRecordingStarted(InternetRadioDecoder.this, outputDir, fileName);
                    }

                    @Override
                    public void onStop(TaskContext task) {
                        if (encoderId == 0) return;

                        try {
                            // Any remaining MP3 bytes held by Lame are written before the encoder
                            // is destroyed and the stream is closed.
                            byte[] data = Lame.flushStream(encoderId);
                            if (data != null) {
                                outputStream.write(data);
                            }
                        } catch (Exception e) {
                            AppUtils.log.error(e);
                        }
                        Lame.destroyEncoder(encoderId);
                        encoderId = 0;
                        CommonUtils.closeQuietly(outputStream);
                        recordListener.onRecordingStopped(InternetRadioDecoder.this, outputDir, fileName);
                    }
                });
                encodeWorker.start();
                result = null;
            } catch (Exception e) {
                // If the output stream or the worker could not be set up, the stream is closed and
                // the exception is returned as the result.
                CommonUtils.closeQuietly(outputStream);
                AppUtils.log.error(e);
                result = e;
            }
        }

        return result;
    }

    /**
     * The FFMPEG path stops recording and notifies the listener here. The Lame path only cancels
     * encodeWorker, whose onStop does the flush and the stopped notification. Both paths return
     * early when nothing is recording.
     */
    void stopRecording() {
        if (ffmpeg.isOpened()) {
            if (ffmpeg.isRecording()) {
                ffmpeg.stopRecording();
                recordListener.onRecordingStopped(this, outputDir, fileName);
            } else {
                return;
            }
        } else {
            if (encoderId == 0) {
                return;
            }
            encodeWorker.cancel();
        }

        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // Matches the row by _ID, for example "_id == 42", and sets its duration and
                // clears IS_PENDING so the file becomes visible.
                String whereClause = String.format(Locale.US, "%s == %d", MediaStore.Audio.AudioColumns._ID, mediaId);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.AudioColumns.DURATION, encodedDurationMs);
                values.put(MediaStore.Audio.AudioColumns.IS_PENDING, false);
                contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, whereClause, null);
            }
        } catch (Exception e) {
            AppUtils.log.error(e);
        } finally {
            contentResolver = null;
        }
    }

    // Prepares the extractor for the next playlist entry in the background.
    private BackgroundTask openExtractorJob = new BackgroundTask() {
        @Override
        public Object run(TaskContext task, Object... args) {

            // The playlist is reloaded before each entry is taken. A null entry ends the prefetch
            // chain without adding an extractor.
            playlist.load();
            try {
                String url = playlist.next();
                if (url == null) return null;
                if (!probeStream(url)) {
                    throw new Exception("Error RadioChannel Stream : " + url);
                }

                MediaExtractor ex = new MediaExtractor();
                ex.setDataSource(url);
                ex.selectTrack(trackIndex);

                synchronized (pendingExtractors) {
                    // New extractors are appended while decode takes them from index 0, so
                    // segments play in the order the playlist gave them.
                    pendingExtractors.add(ex);
                    CommonUtils.logFormat("MediaExtractor ++++  %d", pendingExtractors.size());
                }
            } catch (Exception e) {
                AppUtils.log.error(e);
                // When an entry fails, the job requeues itself while the playlist has more
                // entries, which skips the failing one.
                if (playlist.hasNext()) {
                    streamTask.execute(openExtractorJob, false);
                }
            }
            return null;
        }

        @Override
        public void onError(TaskContext task, Exception ex, Object... args) {
        }
    };

    /**
     * Runs on encodeWorker, once for each PCM array that decode queues, and appends the Lame
     * output to outputStream.
     */
    private BackgroundTask encodeJob = new BackgroundTask() {
        @Override
        public Object run(TaskContext task, Object... args) {
            if (encoderId == 0) return null;
            short[] data = (short[]) args[0];
            if (data == null) return null;
            byte[] buffer = Lame.encodeStream(encoderId, data, data.length);
            // Interleaved samples are divided by the channel count to get frames, then by the
            // sample rate. For example, 2048 shorts with 2 channels at 44100 Hz give 1024 frames,
            // about 23.2 ms, truncated to 23.
            encodedDurationMs += (long) ((double) (data.length / trackData.channelCount) / ((double) trackData.sampleRateHz) * 1000.0d);
            if (buffer != null) {
                try {
                    outputStream.write(buffer);
                } catch (Exception e) {
                    // A failed write stops the recording, which finalizes the MediaStore row with
                    // the duration encoded so far.
                    stopRecording();
                    AppUtils.log.error(e);
                }
            }
            return null;
        }

        @Override
        public void onError(TaskContext task, Exception e, Object... args) {
            AppUtils.log.error(e);
        }
    };
}
