/*
 * Opens a local audio file for playback and decodes it to PCM for a PlaybackListener. The
 * constructor fills track from the media store and, optionally, from file metadata, then tries
 * FFMPEG. If FFMPEG cannot open the file, it falls back to a MediaExtractor that feeds a
 * MediaCodec. seekToFraction and decode use ffmpeg.isOpened() to tell the two paths apart: FFMPEG
 * seeks and decodes on its own, while the codec path picks up targetPosition inside its own decode
 * loop. release waits for FFMPEG to terminate before freeing the extractor and codec.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import support.FileUtils;
import app.support.NamedLock;
import support.Utils;

import java.io.File;
import java.nio.ByteBuffer;

public class AudioDecoder extends SeekController {
	private final NamedLock nativeMonitor;
	private String mime = "";
	/**
	 * Set only on the fallback path; stays null when FFMPEG opened the file.
	 */
	private MediaExtractor extractor;
	private MediaCodec codec;
	private MediaFormat format = null;
	private FFMPEG ffmpeg = null;

	AudioDecoder(Context context, OpenRequest request, NamedLock nativeMonitor,
		boolean readMetaData) throws Exception
	{
		try {
			this.nativeMonitor = nativeMonitor;

			this.request = request;

			String filePath = request.location.path;
			File file = new File(filePath);

			if (!file.exists()) throw new Exception("File [" + filePath + "] NOT found!");

			// The first row this query returns supplies the initial track data. With no row, a
			// bare LOCAL_DISK track is built from the path.
			Cursor cursor = MediaQuery.queryTracksInFolder(context, request.location.path);
			if (cursor != null && cursor.moveToFirst()) track = TrackData.fromCursor(cursor, false);

			Utils.closeQuietly(cursor);

			if (track == null) track = new TrackData(TrackSource.LOCAL_DISK, filePath);

			if (readMetaData) {
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(filePath);

					String val = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
					// The retriever reports bits per second, so "320000" becomes 320; a missing
					// value gives 0. The FFMPEG path overwrites this field later.
					track.bitrateKbps = ((val == null)? 0: Integer.parseInt(val) / 1000);

					// Each tag fills a field only when that field is null or empty, so values from
					// the media store win.
					if ((track.title == null) || (track.title.length() == 0))
						track.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

					if ((track.album == null) || (track.album.length() == 0))
						track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

					if ((track.artist == null) || (track.artist.length() == 0))
						track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

					if ((track.composer == null) || (track.composer.length() == 0))
						track.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);

					if ((track.year == null) || (track.year.length() == 0))
						track.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				}
				catch(Exception error) {
					// A metadata failure is logged, and the fallbacks below still run.
					AppUtils.log.error(error);
				}

				if ((track.title == null) || (track.title.length() == 0)) track.title = FileUtils.getBaseName(file);

				if ((track.album == null) || (track.album.length() == 0)) {
					// Album falls back to the parent folder name: "/music/Blue/one.mp3" splits
					// into "", "music", "Blue" and "one.mp3", giving "Blue".
					String[] parts = filePath.split("/");
					if (parts.length >= 2) track.album = parts[parts.length - 2];
				}

				track.artist = AppUtils.valueOrQuestionMarks(track.artist);
			}

			ffmpeg = new FFMPEG(context, nativeMonitor, this);

			// On success, FFMPEG's stream values replace the sample rate, channel count, bitrate
			// and duration gathered above.
			if (ffmpeg.openFile(filePath)) {
				track.sampleRateHz = ffmpeg.sampleRate;
				track.channelCount = ffmpeg.channelCount;
				track.bitrateKbps = ffmpeg.bitsPerSec;
				track.durationMilli = ffmpeg.durationMilli;
			}
			else {
				// ffmpeg stays assigned after this release, so later code tells the paths apart
				// with isOpened().
				ffmpeg.release();

				extractor = new MediaExtractor();
				extractor.setDataSource(filePath);

				// A given index selects that track. Otherwise the first "audio/" track is used,
				// and its index is written back to request.index.
				if (request.index > -1) {
					format = extractor.getTrackFormat(request.index);
					mime = format.getString(MediaFormat.KEY_MIME);
					extractor.selectTrack(request.index);
				}
				else {
					for (int i = 0; i < extractor.getTrackCount(); i++) {
						MediaFormat curFormat = extractor.getTrackFormat(i);
						String curMime = curFormat.getString(MediaFormat.KEY_MIME);

						if (curMime.startsWith("audio/")) {
							request.index = i;

							format = curFormat;
							mime = curMime;

							extractor.selectTrack(i);

							break;
						}
					}
				}

				// This check catches a file with no audio track, where the search leaves format
				// null.
				if (format == null) throw new Exception("MediaFormat Not Found!");

				if ((mime == null) || (mime.length() == 0)) throw new Exception("mime Not Found!");

				track.sampleRateHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				track.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				// KEY_DURATION is in microseconds, so 180000000 becomes 180000 ms.
				track.durationMilli = format.getLong(MediaFormat.KEY_DURATION) / 1000;

				codec = MediaCodec.createDecoderByType(mime);
				// Configured with no surface, for raw audio output; the codec is started in
				// decode.
				codec.configure(format, null, null, 0);
			}

			savedTime = 0;
		}
		catch (Exception error) {
			// ffmpeg, and the fallback's extractor and codec, are released before rethrowing so a
			// failed open holds none of them.
			if (ffmpeg != null) ffmpeg.release();
			if (extractor != null) extractor.release();
			if (codec != null) codec.release();

			throw error;
		}
	}

	@Override
	void release() {
		if (ffmpeg != null) {

			if (ffmpeg.isOpened()) {
				// Polls every 100 ms, with no timeout, until the native decoder reports
				// terminated, so this call blocks until then. Interrupts are swallowed.
				while (!ffmpeg.isTerminated()) {
					try {
						Thread.sleep(100);
					}
					catch (Exception error) {}
				}
			}

			ffmpeg.release();
			ffmpeg = null;
		}

		try {
			// Extractor and codec are released in separate try blocks, so a failure in one still
			// releases the other.
			if (extractor != null) extractor.release();
		}
		catch (Exception error) { AppUtils.log.error(error); }

		try {
			if (codec != null) codec.release();
		}
		catch (Exception error) { AppUtils.log.error(error); }
	}

	@Override
	boolean seekToFraction(float fraction, boolean debounce) {
		// super decides whether the seek proceeds and sets targetPosition.
		boolean out = super.seekToFraction(fraction, debounce);
		if (!out) return false;

		if (ffmpeg.isOpened()) {
			// FFMPEG seeks at once and targetPosition is cleared. On the codec path it stays set,
			// and decode's loop performs the seek.
			ffmpeg.seek(targetPosition);
			out = true;

			targetPosition = -1;
		}

		return out;
	}

	@Override
	boolean decode(int dspIndex, PlaybackListener listener) {
		boolean out = false;

		// The FFMPEG path returns false here; only the codec path reports completion.
		if (ffmpeg.isOpened()) ffmpeg.startDecoding(dspIndex, listener);
		else {

			boolean run = listener.canAdvance(this);

			MediaCodec.BufferInfo info = null;
			boolean decodingEnded = false;
			boolean outputDone = false;
			int emptyCount = 0;

			int inputChunk = 0;
			int outputChunk = 0;

			codec.start();
			codec.getInputBuffers();
			codec.getOutputBuffers();
			info = new MediaCodec.BufferInfo();

			do {
				if (targetPosition > -1) {

					try {
						// targetPosition is in ms, while the extractor takes microseconds. The
						// extractor lands on the nearest sync sample, so savedTime takes the
						// actual sample time: a 61500 ms target that lands at 61000000 us gives
						// 61000.
						extractor.seekTo(targetPosition * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						// Pending buffers are dequeued and dropped before the flush.
						// targetPosition is cleared in finally, so a failed seek is not repeated
						// on the next pass.
						while (codec.dequeueInputBuffer(1000) >= 0) {}

						MediaCodec.BufferInfo curInfo = new MediaCodec.BufferInfo();
						while (codec.dequeueOutputBuffer(curInfo, 1000) >= 0) {}

						codec.flush();

						codec.getInputBuffers();
						codec.getOutputBuffers();

						savedTime = (extractor.getSampleTime() / 1000);

						listener.onSeekCompleted(this);
					}
					catch (Exception error) {
						AppUtils.log.error(error);
					}
					finally {
						targetPosition = -1;
					}
				}

				inputChunk = 0;
				// Feeds input until the codec has no free buffer (dequeue returns -1,
				// INFO_TRY_AGAIN_LATER), the extractor is exhausted, or the listener stops the
				// run.
				while (inputChunk != -1 && !decodingEnded && run) {
					inputChunk = codec.dequeueInputBuffer(1000);

					if (inputChunk >= 0) {
						ByteBuffer buffer = codec.getInputBuffer(inputChunk);
						int sampleSize = extractor.readSampleData(buffer, 0);
						long presentationTimeUs = 0;

						// A negative size means no more samples: an empty buffer is queued with
						// flag 4, MediaCodec.BUFFER_FLAG_END_OF_STREAM.
						if (sampleSize < 0) {
							decodingEnded = true;
							sampleSize = 0;
						}
						else presentationTimeUs = extractor.getSampleTime();

						codec.queueInputBuffer(inputChunk, 0, sampleSize,
							presentationTimeUs, ((decodingEnded)? 4: 0));

						// advance returning false also ends input, so end-of-stream goes out with
						// the next free buffer.
						if (!decodingEnded) decodingEnded = !extractor.advance();
					}

					run = listener.canAdvance(this);
				}

				outputChunk = 0;
				// Drains output until nothing is ready, the stream ends, the run stops, or a seek
				// is pending. A pending seek sends control back to the top of the outer loop.
				while (outputChunk != -1 && !outputDone && run && targetPosition <= -1) {
					outputChunk = codec.dequeueOutputBuffer(info, 1000);

					if (outputChunk >= 0) {
						ByteBuffer buffer = codec.getOutputBuffer(outputChunk);

						if (info.size == 0) {
							// an empty buffer, such as a final end-of-stream one, hands on no PCM but is
							// released, and its flag ends the output
							codec.releaseOutputBuffer(outputChunk, false);
							if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
								outputDone = true;
							emptyCount = 0;
						}
						else {
							// Timestamps are passed in ms, rounded: 1234567 us becomes 1235.
							listener.onBuffer(this, DSPManager.toShortArray(buffer, info.size),
								false, Math.round(info.presentationTimeUs / 1000.0));

							codec.releaseOutputBuffer(outputChunk, false);

							if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
								outputDone = true;

							emptyCount = 0;
						}
					}
					else if (outputChunk == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						codec.getOutputBuffers();
					}
					else if (outputChunk == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// A format change updates the track's sample rate and channel count before
						// the listener is told.
						format = codec.getOutputFormat();
						track.sampleRateHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
						track.channelCount = codec.getOutputFormat().getInteger(
							MediaFormat.KEY_CHANNEL_COUNT);

						listener.onOutputFormatChanged(this);
					}
					else if (outputChunk == MediaCodec.INFO_TRY_AGAIN_LATER) emptyCount++;

					// More than 100 empty polls without a buffer in between end the run; any
					// dequeued buffer resets the count.
					run = listener.canAdvance(this) && (emptyCount <= 100);
				}
			}
			while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && run);

			// True only when the codec's end-of-stream output was reached. A stop from the
			// listener or from the empty-poll limit returns false.
			out = outputDone;
		}

		return out;
	}
}
