/*
 * TrackPlayer plays one track by streaming decoded PCM into an Android AudioTrack through two
 * background loops that share a list of chunks. The decode task drives the SeekController, passes
 * each buffer through the DSP manager, appends it to chunks and adds to availableFrames; the write
 * task copies the head chunk into the track and subtracts what was written. Two NamedLocks pace
 * the loops: the decoder parks on decoderQueue once the minimum buffer is reached, and the writer
 * parks on playerQueue when it has nothing to write or is paused. requestedCommand steers the
 * decoder and command steers the writer; start, pauseWithFade, seek and stop set these fields and
 * signal the locks. For local files a prefetch task decodes the file a second time to build
 * waveform peaks and stores them in the track record.
 */
package com.priribex.commonmobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import app.support.AppUtils;
import app.support.BackgroundTask;
import app.support.NamedLock;
import app.support.Preferences;
import app.support.ResultCallback;
import support.Scheduler;
import app.support.TaskContext;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the application context, so preferences, system services and the track database are
 * reached through this object.
 */
public class TrackPlayer extends ContextWrapper {

	/**
	 * Replaced by initAudioTrack whenever the decoder reports a new output format.
	 */
	private AudioTrack track;
	/**
	 * Rebuilt together with each new track, at that track's sample rate.
	 */
	private DSPManager dspManager;
	private PlayerState state = PlayerState.Uninitialised;
	/**
	 * fadeRequested is set by start and by the first half-filled buffer; the writer clears it and
	 * posts a fade-in.
	 */
	private boolean stopRequested = false, seekPending = false, fadeRequested = false;
	/**
	 * Holds the last value returned by setTrackVolume; the fade-in listener starts playback only
	 * when it is 0.
	 */
	private float volume = 0;
	/**
	 * Head position captured after a seek; getPlaybackPosition measures elapsed frames from here.
	 */
	private int playbackHeadStart = 0;
	private final NamedLock decoderQueue = new NamedLock("MonitorDecoder");
	/**
	 * PAUSE keeps the decoder parked in canAdvance, and any value other than NOTHING makes
	 * canAdvance return false.
	 */
	private PendingCommand requestedCommand = PendingCommand.NOTHING;

	private final NamedLock playerQueue = new NamedLock("MonitorPlayer");
	/**
	 * Read by the writer loop: EXIT ends it and PAUSE makes it wait on playerQueue.
	 */
	private PendingCommand command = PendingCommand.NOTHING;

	/**
	 * Runs the prefetch task; stop cancels it.
	 */
	private TaskContext pendingTask = null;
	/**
	 * Waveform JSON under construction, guarded by locking this object; set back to null once
	 * saved to the record.
	 */
	private JSONObject waveform = null;

	/**
	 * FIFO of decoded buffers, guarded by its own monitor: the decoder appends and the writer
	 * consumes from index 0.
	 */
	private final ArrayList<PcmChunk> chunks = new ArrayList<PcmChunk>();
	/**
	 * A value of 0 or less means unset; the decode task then applies 1.5 seconds.
	 */
	private int minBufferFrames = 0;
	private int availableFrames = 0;
	/**
	 * silentPasses counts consecutive writes of zero samples while the track is not playing.
	 */
	private int lastWriteCount = 0, silentPasses = 0;

	/**
	 * Decoder loop; decode blocks this thread until the stream ends or canAdvance returns false.
	 */
	private BackgroundTask decodeTask = new BackgroundTask() {

		@Override
		public Object run(TaskContext context, Object... args) {
			android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			state = PlayerState.Working;
			// For example, 1.5 s at 44100 Hz gives 66150 frames.
			if(minBufferFrames <= 0)
				setMinBufferSeconds(1.5f);
			boolean success = decoder.decode(dspManager.getIndex(), new PlaybackListener() {

				@Override
				public Exception onOutputFormatChanged(SeekController decoder) {
					
					// The old track and DSP are released before initAudioTrack builds both again
					// at the new sample rate.
					releaseTrack();
					try {
						AppUtils.logFormat("onOutputFormatChanged %s", decoder.track.title);
						initAudioTrack(nativeMonitor);
					} catch (Exception e) {
						// Returning the exception hands the failure back to the decoder instead of
						// throwing it.
						return e;
					}
					listener.onFormatChanged(TrackPlayer.this);
					return null;
				}

				@Override
				public boolean canAdvance(SeekController decoder) {
					Exception e = null;
					if(e != null)
						return false;
					// Loops so the decoder stays parked for as long as PAUSE holds; NOTHING lets
					// decoding continue and any other command stops it.
					while (requestedCommand == PendingCommand.PAUSE)
						decoderQueue.await("");
					return requestedCommand == PendingCommand.NOTHING;
				}

				@Override
				public void onBuffer(SeekController decoder, short[] samples, boolean processed, long timestamp) {
					try {
						// Buffers the decoder already processed skip the DSP chain.
						if(!processed)
							samples = dspManager.process(samples, 0, samples.length, getStreamInfo().channelCount);
						synchronized (chunks) {
							chunks.add(new PcmChunk(samples, 0, timestamp));
							// Frames are samples per channel, e.g. 4096 shorts in stereo add 2048
							// frames. The writer subtracts under the same lock.
							availableFrames += samples.length / decoder.track.channelCount;
						}
						listener.onEngineMessage(new EngineMessage(EngineMessage.EventCode.OBJECT_PASS, String.format(Locale.US, "availableFrameCount=%d", availableFrames)));
						// With a full buffer the writer is woken and the decoder parks until the
						// writer drains below a quarter or a command changes; with 66150 frames
						// that is below 16537.
						if (availableFrames >= minBufferFrames) {
							playerQueue.signal("");
							if(requestedCommand == PendingCommand.NOTHING)
								decoderQueue.await("");
						} else if (decoder.request.startPlay && (availableFrames >= (minBufferFrames / 2))) {
							decoder.request.startPlay = false;
							fadeRequested = true;
							playerQueue.signal("");
						}
						else if (chunks.size() >= 1)
							playerQueue.signal("");
					} catch(Exception ex) {
						PlayerUtils.log.error(ex);
					}
				}

				@Override
				public void onBufferingChanged(SeekController decoder, boolean buffering) {
					listener.onBufferingChanged(TrackPlayer.this, buffering);
				}

				@Override
				public void onSeekCompleted(SeekController decoder) {
					// Queued audio belongs to the old position, so it is discarded along with its
					// frame count.
					synchronized (chunks) {
						availableFrames = 0;
						chunks.clear();
					}
					// Flushing drops audio still inside the track, and the head position read next
					// becomes the new zero for getPlaybackPosition.
					track.flush();
					playbackHeadStart = track.getPlaybackHeadPosition();
					setPlaybackListener(true);
				}

			});
			// A successful decode means the stream ended, which is reported to the listener.
			if(success)
				listener.onPlayerEnded(TrackPlayer.this);
			
			return null;
		}

		@Override
		public void onError(TaskContext context, Exception ex, Object... args) {
			ex.printStackTrace();
		}

	};

	/**
	 * Writer loop; runs until command becomes EXIT.
	 */
	private BackgroundTask writeTask = new BackgroundTask() {

		@Override
		public Object run(TaskContext context, Object... args) {
			android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			state = PlayerState.Working;
			while (command != PendingCommand.EXIT) {
				try {
					synchronized (playerQueue) {
						// command is reset to NOTHING before waiting, so a later signal resumes
						// writing unless stop sets EXIT first.
						if (availableFrames == 0 || command == PendingCommand.PAUSE) {
							command = PendingCommand.NOTHING;
							playerQueue.awaitLocked("");
						}
					}
					if (command == PendingCommand.EXIT)
						return null;
					PcmChunk chunk = null;
					// The head chunk is read but left in place, so a partial write can update its
					// offset.
					synchronized (chunks) {
						if (chunks.size() > 0)
							chunk = chunks.get(0);
					}
					if(chunk == null) 
						continue;
					// chunk.offset is the first unwritten sample, so size is what
					// remains.
					int size = chunk.samples.length - chunk.offset;
					// AudioTrack.write returns the number of shorts written, 0 when the track
					// buffer is full, or a negative error code.
					lastWriteCount = track.write(chunk.samples, chunk.offset, size);
					CommonApplication.sampleBuffer.setSamples(chunk.samples);
					// A negative result leaves the chunk in place and the loop tries again.
					if(lastWriteCount < 0)
						continue;
					
					// Nothing written while not playing: pause after 100 attempts
					if(lastWriteCount == 0 && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						silentPasses++;
						if (silentPasses == 100) {
							command = PendingCommand.PAUSE;
							silentPasses = 0;
						} else {
							try {
								// 100 passes of 10 ms give about one second before the writer
								// pauses itself.
								Thread.sleep(10);
							} catch (Exception ex) {
							}
						}
					}
					if (lastWriteCount > 0) {
						silentPasses = 0;
						synchronized (chunks) {
							if (chunks.size() > 0) {
								// A partial write keeps the chunk with its offset advanced, e.g.
								// 1024 of 4096 written leaves offset 1024.
								if (lastWriteCount == size)
									chunks.remove(0);
								else

									chunks.set(0, new PcmChunk(chunk.samples, chunk.offset + lastWriteCount, chunk.timestamp));
								// Shorts become frames by dividing by the channel count, e.g. 4096
								// stereo shorts are 2048 frames.
								availableFrames -= lastWriteCount / decoder.track.channelCount;
								// Dropping below a quarter of the minimum buffer wakes the parked
								// decoder to refill.
								if (availableFrames < minBufferFrames / 4)
									decoderQueue.signal("");
							}
						}
					}
					if (fadeRequested) {
						fadeRequested = false;
						// Posted to the scheduler so the ValueAnimator runs there and not on this
						// audio thread.
						Scheduler.post(0, new Scheduler.Task() {
							
							@Override
							public void run(Object... arg0) {
								// Ramps volume from 0 to 1 over 500 ms.
								ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(500);
								animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									
									@Override
									public void onAnimationUpdate(ValueAnimator anim) {
										// Updates that arrive after stop must not touch the
										// released track.
										if(state == PlayerState.Terminated)
											return;
											
										volume = PlayerUtils.setTrackVolume(track, (float) anim.getAnimatedValue());
									
										// Only the first update, at volume 0, starts a stopped
										// track; playback requires billing access or a network
										// connection, otherwise an offline message is sent.
										if(volume == 0 && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
											if(BillingManager.hasAccess(getApplicationContext()) || AppUtils.isNetworkConnected(TrackPlayer.this)) {
												track.play();
												listener.onPlayStateChanged(TrackPlayer.this, track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING, getPlaybackPosition());
											}
											else
												listener.onEngineMessage(new EngineMessage(EngineMessage.EventCode.DEVICE_OFF_LINE));
										}	
									}
								});
								animator.start();
							}

						});
					}
				} catch (Exception ex) {
					PlayerUtils.log.error(ex);
				}
			}
			return null;
		}

		@Override
		public void onError(TaskContext context, Exception ex, Object... args) {
			ex.printStackTrace();
		}

	};

	private BackgroundTask prefetchTask = new PrefetchTask(this);

	/**
	 * Forwards DSP events to the player callback, adding whether output goes to the speaker.
	 */
	private DSPManager.DSPCallback dspCallback = new DSPManager.DSPCallback() {

		@Override
		public void onVirtual3DChanged(boolean enabled) {
			boolean isSpeaker = true;
			// Before API 24 the route is inferred from AudioManager; from 24 the track's routed
			// device is read, and a null device leaves isSpeaker true.
			if(Build.VERSION.SDK_INT < 24) {
				AudioManager amanager = (AudioManager) getSystemService(AUDIO_SERVICE);
				isSpeaker = !amanager.isBluetoothA2dpOn() && !amanager.isWiredHeadsetOn();
			}
			else {
				AudioDeviceInfo deviceInfo = track.getRoutedDevice();
				if(deviceInfo != null)
					isSpeaker = deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
			}
			listener.onVirtual3DChanged(TrackPlayer.this, enabled, isSpeaker);
		}

		@Override
		public void onPresetChanged(String preset) {
			listener.onPresetChanged(TrackPlayer.this, preset);
		}


	};

	/**
	 * Fires every notification period, half a second of frames as set by setPlaybackListener.
	 */
	private AudioTrack.OnPlaybackPositionUpdateListener positionListener = new AudioTrack.OnPlaybackPositionUpdateListener() {

		@Override
		public void onPeriodicNotification(AudioTrack track) {
			try {
				playbackPosition = getPlaybackPosition();
				// Progress is reported only while decoder.targetPosition is -1.
				if (decoder.targetPosition == -1) {
					// Position updates to the listener are limited to one per 500 ms.
					if ((System.currentTimeMillis() - lastNotifyMilli) >= 500) {
						lastNotifyMilli = System.currentTimeMillis();
						listener.onPositionChanged(TrackPlayer.this, playbackPosition, decoder.track.durationMilli);
					}
					// Every 5 seconds access is checked again, and without billing access or
					// network the player pauses at once.
					if (System.currentTimeMillis() - lastCheckMilli > 5000) {
						lastCheckMilli = System.currentTimeMillis();
						if (!BillingManager.hasAccess(TrackPlayer.this) && !AppUtils.isNetworkConnected(TrackPlayer.this)) {
							listener.onEngineMessage(new EngineMessage(EngineMessage.EventCode.DEVICE_OFF_LINE));
							pauseWithFade(0, null);
						}
					} 
				}
			} catch (Exception ex) {
				PlayerUtils.log.error(ex);
			}
		}

		@Override
		public void onMarkerReached(AudioTrack track) {
		}

		// State of this listener: last computed position and the times of the last notify and the
		// last check.
		long playbackPosition = 0;
		long lastNotifyMilli = 0;
		long lastCheckMilli = 0;

	};

	final long startTime;
	private PlayerCallback listener;
	private final NamedLock nativeMonitor;
	private SeekController decoder;

	/**
	 * Order matters: the decoder supplies the sample rate that initAudioTrack needs, and the track
	 * and DSP must exist before either task runs. On failure the decoder's release runs and the
	 * exception is rethrown.
	 */
	TrackPlayer(Context context, OpenRequest request, WorkerThread writeTaskPool, WorkerThread decodeTaskPool, NamedLock nativeMonitor, PlayerCallback listener) throws Exception {
		super(context.getApplicationContext());
			
		this.nativeMonitor = nativeMonitor;
		try {
			Thread.sleep(1);
			startTime = System.currentTimeMillis();
			this.listener = listener;

			// Local files use AudioDecoder; any other source uses InternetRadioDecoder, whose open
			// and recording events are forwarded to the player callback.
			if (request.location.source == TrackSource.LOCAL_DISK)
				decoder = new AudioDecoder(context, request, nativeMonitor, true);
			else
				decoder = new InternetRadioDecoder(this, request, nativeMonitor, new SourceListener() {

					@Override
					public void onOpening(SeekController decoder) {
						listener.onSourceOpening(TrackPlayer.this);
					}

					@Override
					public void onRecordingStopped(SeekController decoder, String folder, String fileName) {
						listener.onRecordingStopped(TrackPlayer.this, folder, fileName);

					}

					@Override
					public void onRecordingStarted(SeekController decoder, String folder, String fileName) {
						listener.onRecordingStarted(TrackPlayer.this, folder, fileName);
					}

					@Override
					public void onOpened(SeekController decoder) {
						listener.onSourceOpened(TrackPlayer.this);
					}

				});
			initAudioTrack(nativeMonitor);
			// Both loops start only after the track and DSP exist, since each reads them straight
			// away.
			decodeTaskPool.dispatch(decodeTask, false);
			writeTaskPool.dispatch(writeTask, false);
			// Only local files get a waveform prefetch.
			if (request.location.source == TrackSource.LOCAL_DISK) {
				pendingTask = new TaskContext("", null);
				pendingTask.start();
				pendingTask.execute(prefetchTask, false, request);
			}
			// A new track is inserted with a play count of 1; a known one has its count increased
			// and last play time updated.
			TrackRecord record = TrackRecord.findTrack(context, request.location);
			if (record == null)
				TrackRecord.insertTrack(this, getStreamInfo().location, false, 1, System.currentTimeMillis(), null, null);
			else
				TrackRecord.updatePlayCount(this, request.location, record.playCount + 1, System.currentTimeMillis());
		} catch (Exception ex) {
			if (decoder != null)
				decoder.release();
			throw ex;
		}
	}

	private void initAudioTrack(NamedLock nativeMonitor) throws Exception {
		// The buffer is the platform minimum for stereo 16-bit audio at the decoder's sample rate,
		// and the track is always built as stereo.
		int min = AudioTrack.getMinBufferSize(decoder.track.sampleRateHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// Below API 23 the legacy constructor is used, otherwise the builder.
		if(Build.VERSION.SDK_INT < 23)
			track = new AudioTrack(AudioManager.STREAM_MUSIC, decoder.track.sampleRateHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, min, AudioTrack.MODE_STREAM);
		else {
			NoOpHelper.doNothing();
			track = AudioTrackFactory.newBuilder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build())
					.setAudioFormat(new AudioFormat.Builder()
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setSampleRate(decoder.track.sampleRateHz)
							.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
							.build())
					.setBufferSizeInBytes(min)
					.build();
		}
		setPlaybackListener(true);
		// Each new track starts at full volume.
		volume = PlayerUtils.setTrackVolume(track, 1);
		// Internet radio makes the DSP manager the 3D master.
		boolean is3DMaster = decoder.track.location.source == TrackSource.INTERNET_RADIO;
		String presetName = (String) Preferences.get(TrackPlayer.this, PrefKeys.lastSelectedPresetName);
		dspManager = new DSPManager(TrackPlayer.this, getStreamInfo().sampleRateHz, is3DMaster, presetName, nativeMonitor, dspCallback);
	}

	private void setPlaybackListener(boolean enable) {
		if(enable) {
			// Half the sample rate in frames is half a second, e.g. 22050 frames at 44100 Hz.
			int period = decoder.track.sampleRateHz / 2;
			track.setPositionNotificationPeriod(period);
			track.setPlaybackPositionUpdateListener(positionListener);
		}
		else
			track.setPlaybackPositionUpdateListener(null);
	}

	private void releaseTrack() {
		
		try {
			// DSP is released first and its errors are logged, so the track is still released if
			// it fails.
			dspManager.release();
		} catch (Exception ex) {
			PlayerUtils.log.error(ex);
		}

		// No track means nothing further to release.
		if (this.track == null)
			return;
		try {
			if (this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				this.track.stop();
			setPlaybackListener(false);
			this.track.release();
		} catch (Exception ex) {
			PlayerUtils.log.error(ex);
		}
	}

	long getPlaybackPosition() {
		try {
			long playbackHeadPosition = this.track.getPlaybackHeadPosition();
			// Elapsed frames since the seek are converted to milliseconds and added to
			// decoder.savedTime; head 88200 at 44100 Hz adds 2000 ms.
			return decoder.savedTime + Math.round((float) (playbackHeadPosition - playbackHeadStart) / decoder.track.sampleRateHz * 1000f);
		} catch (Exception ex) {
			PlayerUtils.log.error(ex);
		}
		// Any failure, such as a released track, reports 0.
		return 0;
	}

	DSPManager getDspManager() {
		return dspManager;
	}
	
	boolean isRecording() {
		// Only internet radio can record.
		return decoder.track.location.source != TrackSource.INTERNET_RADIO ? false : ((InternetRadioDecoder)decoder).isRecording();
	}

	TrackData getStreamInfo() {
		return decoder.track;
	}

	boolean isPlaying() {
		return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	/**
	 * When not Working the callback runs at once. With fadeMilli 0 the track is muted, the writer
	 * told to pause and the track paused; otherwise a FadeOutTask ramps down and ends with this
	 * same zero-length call.
	 */
	void pauseWithFade(long fadeMilli, ResultCallback callback) {
		if(state != PlayerState.Working) {
			if(callback != null)
				callback.onResult(this);
			return;
		}
		if (fadeMilli == 0) {
			volume = PlayerUtils.setTrackVolume(track, 0);
			command = PendingCommand.PAUSE;
			try {
				track.pause();
			} catch (Exception ex) {
				PlayerUtils.log.error(ex);
			}
			listener.onPlayStateChanged(TrackPlayer.this, track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING, getPlaybackPosition());
			if(callback != null)
				callback.onResult(this);
		} 
		else 
			Scheduler.post(0, new FadeOutTask(this, fadeMilli, callback));
	}

	/**
	 * Fades out, then the callback stops and releases the player.
	 */
	void fadeOutAndStop(long fadeMilli) {
		pauseWithFade(fadeMilli, new ResultCallback() {

			@Override
			public void onResult(Object obj) {
				stopAfterFade((TrackPlayer)obj);
			}

			void stopAfterFade(TrackPlayer player) {
				TrackPlayer.this.stop();
			}

		});
	}

	/**
	 * Playback needs billing access or a network connection; it returns null on success and an
	 * offline message otherwise.
	 */
	EngineMessage start() {
		if(BillingManager.hasAccess(this) || AppUtils.isNetworkConnected(this)) {
			// Clearing both commands lets the writer and the parked decoder resume, and
			// fadeRequested makes the writer fade in.
			command = requestedCommand = PendingCommand.NOTHING;
			fadeRequested = true;
			decoderQueue.signal("122");
			return null;
		}
		else
			return new EngineMessage(EngineMessage.EventCode.DEVICE_OFF_LINE);
	}

	/**
	 * Runs once: the Terminated state makes further calls return early.
	 */
	void stop() {
		if(this.state == PlayerState.Terminated)
			return;
		this.state = PlayerState.Terminated;
		// Both loops get EXIT and are woken before the decoder and track are released beneath
		// them.
		this.requestedCommand = PendingCommand.EXIT;
		decoderQueue.signal("");
		this.command = PendingCommand.EXIT;
		playerQueue.signal("");
		if(pendingTask != null) {
			pendingTask.cancel();
			pendingTask = null;
		}
		if(decoder != null)
			decoder.release();
		releaseTrack();
		listener.onPlayerReleased(TrackPlayer.this);
	}

	/**
	 * Returns the decoder's seek result; the signal wakes a decoder parked on a full buffer so it
	 * can carry out the seek.
	 */
	boolean seek(float fraction, boolean debounce) {
		boolean seekPending = decoder.seekToFraction(fraction, debounce);
		decoderQueue.signal("");
		return seekPending;
	}

	void setVolume(float volume) {
		this.volume = PlayerUtils.setTrackVolume(track, volume);
	}

	void setMinBufferSeconds(float seconds) {
		// Seconds times sample rate, e.g. 2 s at 48000 Hz is 96000 frames.
		minBufferFrames = Math.round(seconds * decoder.track.sampleRateHz);
	}

	void setRecording(boolean record) {
		// Recording is ignored for sources other than internet radio.
		if(decoder.track.location.source != TrackSource.INTERNET_RADIO)
			return;
		
		if(record) 
			((InternetRadioDecoder)decoder).startRecording(TrackPlayer.this);
		else
			((InternetRadioDecoder)decoder).stopRecording();
	}

	/**
	 * Builds waveform peaks and stores them as JSON: "0" holds the bucket count and "1" the peaks
	 * so far. A partial array resumes from its fraction; a fraction of 1 means it is complete.
	 * Locking on owner guards waveform against the collector's puts.
	 */
	private static class PrefetchTask extends BackgroundTask {

		final TrackPlayer owner;

		@Override
		public Object run(TaskContext context, Object... args) {
			// Background priority keeps this second decode behind the audio threads.
			android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
			OpenRequest request = (OpenRequest) args[0];
			AudioDecoder decoder = null;
			try {
				TrackRecord record = TrackRecord.findTrack(owner, request.location);
				short buckets;
				JSONArray array;
				float fraction;
				synchronized (owner) {
					if (record != null && record.samples != null && record.samples.length() > 0) {
						owner.waveform = new JSONObject(record.samples);
						// The stored bucket count and peaks give the resume point, e.g. 960 of
						// 1920 peaks is 0.5.
						buckets = (short) owner.waveform.getInt("0");
						array = owner.waveform.getJSONArray("1");
						fraction = (float) array.length() / (float) buckets;
					} else {
						// A new waveform uses the largest screen dimension as its bucket count.
						buckets = (short) AppUtils.getMaxScreenDimension(owner.getApplicationContext());
						owner.waveform = new JSONObject();
						owner.waveform.put("0", buckets);
						array = new JSONArray();
						owner.waveform.put("1", array);
						fraction = 0;
					}
				}
				// A complete waveform needs no decoding.
				if (fraction == 1)
					return null;
				decoder = new AudioDecoder(owner.getApplicationContext(), request, owner.nativeMonitor, false);
				// A partial waveform resumes decoding at the fraction already covered.
				if (fraction != 0)
					decoder.seekToFraction(fraction, false);
				// Total frames from duration, e.g. 180000 ms at 44100 Hz is 7938000.
				long samples = Math.round((decoder.track.durationMilli * decoder.track.sampleRateHz) / 1000f);
				PlaybackListener observer = new WaveformCollector(this, samples, buckets, fraction, array);
				decoder.decode(-1, observer);
				// The finished or interrupted waveform is saved to the record, so the next run can
				// resume it.
				TrackRecord.updateSamples(owner.getApplicationContext(), owner.getStreamInfo().location, owner.waveform.toString());
				synchronized (owner) {
					owner.waveform = null;
				}
			} catch (Exception ex) {
				PlayerUtils.log.error(ex);
			} finally {
				if (decoder != null)
					decoder.release();
			}
			return null;
		}

		@Override
		public void onError(TaskContext context, Exception ex, Object... args) {
			PlayerUtils.log.error(ex);
		}

		/**
		 * Reads the block as interleaved stereo and returns the highest signed value of each
		 * channel; an empty block returns Short.MIN_VALUE for both.
		 */
		short[] maxPerChannel(short[] block) {
			short[] maxAmplitudes = new short[] { Short.MIN_VALUE, Short.MIN_VALUE };
			for (int i = 0; i < block.length; i += 2) {
				if (block[i] > maxAmplitudes[0])
					maxAmplitudes[0] = block[i];
				if (block[i + 1] > maxAmplitudes[1])
					maxAmplitudes[1] = block[i + 1];
			}
			return maxAmplitudes;
		}

		PrefetchTask(TrackPlayer owner) {
			super();
			this.owner = owner;
		}
	}

	/**
	 * Turns decoded buffers into one peak per bin, appending each to output and reporting it with
	 * its bin index.
	 */
	private static class WaveformCollector implements PlaybackListener {

		final PrefetchTask task;
		final long totalSamples;
		final short binCount;
		final float startFraction;
		final JSONArray output;

		final long binLength;
		long samplesInBin;
		short binMax;
		short binIndex;



		WaveformCollector(PrefetchTask task, long totalSamples, short binCount, float startFraction, JSONArray output) {
			this.task = task;
			this.totalSamples = totalSamples;
			this.binCount = binCount;
			this.startFraction = startFraction;
			this.output = output;
			// Bin length in frames, floored, e.g. 7938000 / 1920 gives 4134.
			this.binLength = (long) Math.floor(totalSamples / ((double) binCount));
			this.samplesInBin = 0;
			this.binMax = Short.MIN_VALUE;
			// Starts numbering at the resumed bin, e.g. 0.5 * 1920 gives 960.
			this.binIndex = (short) Math.round(startFraction * binCount);
		}

		@Override
		public void onBufferingChanged(SeekController decoder, boolean buffering) {
		}

		// Collects the peak of each bin of binLength frames; frames past a full bin carry over
		@Override
		public void onBuffer(SeekController decoder, short[] samples, boolean processed, long timestamp) {
			short[] maxPerChannel = this.task.maxPerChannel(samples);
			// One value per buffer: the mean of the two channel peaks.
			short avg = (short) Math.round((maxPerChannel[0] + maxPerChannel[1]) / 2f);
			// Frames assume stereo, two shorts each.
			int sampleCount = samples.length / 2;
			if ((this.samplesInBin + sampleCount) < this.binLength) {
				this.binMax = (short) Math.max(avg, this.binMax);
				this.samplesInBin += sampleCount;
			} else if ((this.samplesInBin + sampleCount) == this.binLength) {
				this.binMax = (short) Math.max(avg, this.binMax);
				this.samplesInBin += sampleCount;
				synchronized (task.owner) {
					this.output.put(this.binMax);
				}
				this.task.owner.listener.onWaveformChanged(this.task.owner, binIndex++, new short[] { this.binMax }, binCount);
				this.binMax = Short.MIN_VALUE;
				this.samplesInBin = 0;
			} else {
				this.binMax = (short) Math.max(avg, this.binMax);
				synchronized (task.owner) {
					this.output.put(this.binMax);
				}
				this.task.owner.listener.onWaveformChanged(this.task.owner, binIndex++, new short[] { this.binMax }, binCount);
				this.binMax = Short.MIN_VALUE;
				// The overflow carries into the next bin, e.g. 4000 + 2048 - 4134 leaves 1914,
				// while this buffer's peak counts only toward the bin it closed.
				this.samplesInBin = this.samplesInBin + sampleCount - this.binLength;
			}

		}

		@Override
		public Exception onOutputFormatChanged(SeekController decoder) {
			return null;
		}

		@Override
		public boolean canAdvance(SeekController decoder) {
			// Decoding stops as soon as the player is terminated.
			return this.task.owner.state != PlayerState.Terminated;
		}

		@Override
		public void onSeekCompleted(SeekController decoder) {
		}
	}

	/**
	 * Ramps the volume from 1 to 0 over durationMilli on the scheduler.
	 */
	private static class FadeOutTask implements Scheduler.Task {

		final TrackPlayer owner;
		final long durationMilli;
		final ResultCallback callback;

		@Override
		public void run(Object... arg0) {
			ValueAnimator animator = ValueAnimator.ofFloat(1, 0).setDuration(durationMilli);
			animator.addUpdateListener(new FadeOutUpdateListener(this));
			animator.start();
		}

		FadeOutTask(TrackPlayer owner, long durationMilli, ResultCallback callback) {
			this.owner = owner;
			this.durationMilli = durationMilli;
			this.callback = callback;
		}
	}

	private static class FadeOutUpdateListener implements ValueAnimator.AnimatorUpdateListener {

		final FadeOutTask task;

		@Override
		public void onAnimationUpdate(ValueAnimator animator) {
			// Reaching 0 calls pauseWithFade with no fade, which pauses the track and runs the
			// callback.
			task.owner.volume = PlayerUtils.setTrackVolume(task.owner.track, (float) animator.getAnimatedValue());
			if (task.owner.volume == 0)
				task.owner.pauseWithFade(0, task.callback);
		}

		FadeOutUpdateListener(FadeOutTask task) {
			this.task = task;
		}
	}

	/**
	 * NOTHING lets a loop run, PAUSE parks it and EXIT ends it.
	 */
	enum PendingCommand {
		NOTHING,
		PAUSE,
		EXIT
	}

	/**
	 * Working is set when either task starts and Terminated by stop.
	 */
	enum PlayerState {
		Uninitialised,
		Working,
		Terminated
	}
}
