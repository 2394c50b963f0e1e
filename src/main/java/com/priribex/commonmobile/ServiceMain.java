/*
 * Runs a media browser service that serves a home list, disk folders, radio genres and channels,
 * favourites and the play queue to clients in pages, and drives a PlaybackEngine from session
 * commands, media buttons and start intents. The options form of onLoadChildren builds one cursor
 * per library type, caches it in the cursors map under the type's name until a refresh is
 * requested, and cuts a page from it through the build*Items helpers. Later, MESSAGE_TRACK_OPEN_1
 * hands that same cached cursor and a row position to the engine. Engine events return through
 * playbackListener, which updates the session metadata, playback state, notification and local
 * broadcasts. onCreate must build the session, builders and engine before any receiver or callback
 * runs, and onDestroy closes the cached cursors and releases the engine.
 */
package com.priribex.commonmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AppUtils;
import support.BackgroundJob;
import support.BackgroundTask;
import app.support.BundleBuilder;
import support.FileUtils;
import app.support.Preferences;
import support.UiRunner;

import static com.priribex.commonmobile.AppLog.log;
import static java.lang.Math.min;
import static app.support.AppUtils.indexOf;
import static app.support.AppUtils.showLongToast;

public class ServiceMain extends MediaBrowserServiceCompat {

	/**
	 * Created in onCreate and dereferenced without checks by every receiver, session callback and
	 * listener, so none of them may run before onCreate.
	 */
	private PlaybackEngine playback = null;
	/**
	 * Maps a LibraryType name to the open Cursor last built for it, one per type; it is a raw map,
	 * so reads cast to Cursor or Closeable, and onDestroy closes every value.
	 */
	private Map cursors = new HashMap();
	private MediaSessionCompat mediaSession;
	private PlaybackStateCompat.Builder playbackStateBuilder;
	/**
	 * Reused across tracks: keys set for one track stay until overwritten, which lets
	 * onFormatChanged change only the display description and republish the rest.
	 */
	private MediaMetadataCompat.Builder metadataBuilder;
	private PlaybackNotification notification;
	/**
	 * Set on API 26 and later each time focus is requested, and left null on older releases.
	 */
	private AudioFocusRequest audioFocusRequest;

	/**
	 * Every caller gets the root id "Home" with no extras; the package name and uid are not
	 * checked.
	 */
	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		return new BrowserRoot("Home", null);
	}

	/**
	 * The paging listing lives in the overload that takes options; this form answers with an empty
	 * list.
	 */
	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
	}

	/**
	 * Returns a cursor of two string columns. An empty path reads the JSON array stored under
	 * homeFolderItems, one row per object from its "0" and "1" strings, and a parse failure is
	 * logged, keeping the rows added before it. Any other path lists that directory: sorted
	 * folders first, then sorted audio files, with an empty second column.
	 */
	public static MatrixCursor listFolder(Context context, String path) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"0", "1"});
		if (path.length() == 0) {
			try {
				JSONArray json = new JSONArray((String) Preferences.get(context, PrefKeys.homeFolderItems));
				for (int i = 0; i < json.length(); ++i) {
					JSONObject object = json.getJSONObject(i);
					cursor.addRow(new Object[]{object.getString("0"), object.getString("1")});
				}
			} catch (Exception e) {
				log.logException(e);
			}
		} else {
			File root = new File(path);
			// A missing directory yields an empty cursor rather than an error.
			if (!root.exists())
				return cursor;
			final String[] extensions = new String[] {"mp3", "m4a", "aac", "wav", "ogg", "flac", "wma"};
			final ArrayList<String> folderNames = new ArrayList<String>();
			final ArrayList<String> trackNames = new ArrayList<String>();
			// The filter only visits entries: it returns false each time, so the array from list
			// is dropped and results are gathered into the two lists as a side effect. Hidden
			// entries are skipped, directories are all kept, and files are kept only when their
			// extension is in the list above.
			root.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					if (file.isHidden() || file.getAbsolutePath().startsWith(".")) {
						return false;
					} else if (file.isDirectory()) {
						folderNames.add(filename);
					} else if (indexOf(extensions, FileUtils.getExtension(file, false)) >= 0) {
						trackNames.add(filename);
					}
					return false;
				}
			});
			// Compares upper-cased copies, so "beta" sorts before "Zeta"; plain compareTo would
			// put "Zeta" first, because 'Z' (90) is below 'b' (98).
			Comparator<String> comparator = new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.toUpperCase().compareTo(rhs.toUpperCase());
				}
			};
            Collections.sort(folderNames, comparator);
            Collections.sort(trackNames, comparator);
			for (int i = 0; i < folderNames.size(); ++i) {
				cursor.addRow(new Object[] {folderNames.get(i), ""});
			}
			for (int i = 0; i < trackNames.size(); ++i) {
				cursor.addRow(new Object[] {trackNames.get(i), ""});
			}
		}
		return cursor;
	}

	/**
	 * Walks rows from startIndex until size rows are read or moveToPosition fails past the end.
	 * Radio rows get their id, title and genres from the channel found by stream URL, and disk
	 * rows are titled with the file's base name; rows of any other source give no item. Example:
	 * 50 rows, startIndex 40, size 20 reads rows 40 to 49 and returns at most 10 items.
	 */
	static List<MediaBrowserCompat.MediaItem> buildTrackItems(Context context, Cursor items, int startIndex, int size) {
		List mediaItems = new ArrayList();
		if (items != null && !items.isClosed()) {
			int added = 0;
			while (items.moveToPosition(startIndex ++)) {
				TrackRecord record = new TrackRecord(items);
				final TrackData track = new TrackData(record.trackKey.source, record.trackKey.path);
				if (track.location.source == TrackSource.INTERNET_RADIO) {
					RadioChannel channel = RadioChannel.findByStreamUrl(context, track.location.path);
					track.databaseId = channel.channelId;
					track.title = channel.title;
					track.genres = channel.getGenres();
					mediaItems.add(track.toMediaItem());
				} else if (track.location.source == TrackSource.LOCAL_DISK) {
					String path = track.location.path;
					File file = new File(path);
                    track.title = FileUtils.getBaseName(file);
					mediaItems.add(track.toMediaItem());
				}
				// every row read counts towards the page size
				++ added;
				if (added >= size)
					break;
			}
		}
		return mediaItems;
	}
	
	/**
	 * A root row's name is used as a path on its own; other names are resolved inside
	 * initialFolder. The media id is the absolute path, and the browsable or playable flag comes
	 * from isDirectory at the time the item is built.
	 */
	private static List<MediaBrowserCompat.MediaItem> buildFolderItems(String initialFolder, Cursor items, int i, int size) {
		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
		if (items != null && !items.isClosed()) {
			boolean root = initialFolder.length() == 0;
			int added = 0;
			while (items.moveToPosition(i ++)) {
				String name = items.getString(0);
				File file = root ? new File(name) : new File(initialFolder, name);
				MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder().setMediaId(file.getAbsolutePath()).setTitle(name);
				// root entries carry their description in the second column
				if (root)
					description.setDescription(items.getString(1));
				else
					description.setDescription(file.isDirectory() ? "" : String.format(Locale.US, "%d", file.length()));
				mediaItems.add(new MediaBrowserCompat.MediaItem(description.build(), file.isDirectory() ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
				++ added;
				if (added >= size)
					break;
			}
		}
		return mediaItems;
	}
	
	/**
	 * Genre cursors have rows of (genre name, channel count) and become browsable items; all other
	 * radio cursors hold channel rows read through RadioChannel and become playable items. Only
	 * the channel branch catches exceptions: it logs them and returns the items built so far.
	 */
	private static List<MediaBrowserCompat.MediaItem> buildRadioItems(Context context, LibraryType id, Cursor items, int i, int size) {
		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
		if (items != null && !items.isClosed()) {
			if (id == LibraryType.RadioAllGenres) {
				int added = 0;
				while (items.moveToPosition(i ++)) {
					// The count goes first, with the singular string when the count is 0 or 1, so
					// 1 gives "1 " plus channelSingular and 7 gives "7 " plus channelPlural.
					MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(items.getString(0)).setTitle(items.getString(0)).setSubtitle(String.format(Locale.US, "%d %s", items.getInt(1), context.getString(items.getInt(1) <= 1 ? StringIds.channelSingular : StringIds.channelPlural))).build();
					mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
					++ added;
					if (added >= size)
						break;
				}
			} else {
				try {
					int added = 0;
					while (items.moveToPosition(i ++)) {
						RadioChannel channel = new RadioChannel(items);
						TrackData track = new TrackData();
						// The stream URL is the track's location, and the channel id is stored as
						// its database id.
						track.location = new MediaLocation(TrackSource.INTERNET_RADIO, channel.streamUrl);
						track.databaseId = channel.channelId;
						track.imageUrl = channel.logoUrl;
						track.title = channel.title;
						track.genres = channel.getGenres();
						mediaItems.add(track.toMediaItem());
						++ added;
						if (added >= size)
							break;
					}
				} catch (Exception e) {
					log.logException(e);
				}
			}
		}
		return mediaItems;
	}

	/**
	 * Order matters: the state and metadata builders and the session exist before
	 * PlaybackNotification, which takes the session, and before PlaybackEngine, whose listener
	 * writes to all three. The service goes foreground with the notification at the end.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		log.logInfo("ServiceMain created");

		BillingManager.start(this);
		playbackStateBuilder = new PlaybackStateCompat.Builder()
        .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        metadataBuilder = new MediaMetadataCompat.Builder();
        
        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, AppUtils.getTag(this));
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // sessionCallback handles callbacks from a media controller
        mediaSession.setCallback(sessionCallback);

        // Set the session's token so that client activities can communicate with it.
        this.setSessionToken(mediaSession.getSessionToken());
        notification = new PlaybackNotification(this, mediaSession);
		playback = new PlaybackEngine(this, playbackListener);
		
		// The two system receivers and the local queueReceiver registered here are unregistered in
		// onDestroy.
		registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// One receiver serves both local actions and tells them apart by action in onReceive.
		LocalBroadcastManager.getInstance(this).registerReceiver(queueReceiver, new IntentFilter("BROADCAST_REQUEST_QUEUE_STATUS"));
		LocalBroadcastManager.getInstance(this).registerReceiver(queueReceiver, new IntentFilter("BROADCAST_ACTIVITY_BACK_PRESSED"));
		if (!log.isLoggingEnabled()) {
			log.executeWithCallback((String) Preferences.get(this, PrefKeys.gmailId), null);
		}
		// API 34 and later require the media playback service type in startForeground; both
		// branches use the same notification id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(3831001, notification.getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		else
			startForeground(3831001, notification.getNotification());

		log.logInfo("ServiceMain created....");
    }

	/**
	 * Undoes onCreate: it leaves the foreground, closes every cached cursor, releases the engine,
	 * unregisters the three receivers and closes the database before super.onDestroy runs.
	 */
	@Override
	public void onDestroy() {
		AppUtils.debugLog("ServiceMain onDestroy");
		log.logInfo("ServiceMain onDestroy");
		stopForeground(true);
		for (Object key : cursors.keySet()) {
			AppUtils.closeQuietly((Closeable) cursors.get(key));
		}
		if (playback != null)
			playback.release();
		unregisterReceiver(headsetReceiver);
		unregisterReceiver(noisyReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(queueReceiver);
		AppDbHelper.closeDatabase();
		log.logInfo("ServiceMain onDestroy....");
		super.onDestroy();
	}

	/**
	 * Builds fast-scroll labels and row positions for a cached, non-empty cursor and broadcasts
	 * them. Channels sorted by Title are indexed by first letter of that column, channels under
	 * any other sorting get numbered entries, genres and folders use column 0, and other types
	 * keep -2, which broadcasts two empty lists.
	 */
	private void buildFastScrollIndex(LibraryType id) {
		Cursor cursor = (Cursor) cursors.get(id.name());
		if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
			ArrayList<Object> indexes = new ArrayList<Object>();
			ArrayList<Object> positions = new ArrayList<Object>();
			String sorting = (String) Preferences.get(this, PrefKeys.channelSorting);
			int columnIndex = -2;
			if (id == LibraryType.RadioAllChannels || id == LibraryType.RadioChannelsInGenre) {
				if (sorting.equals("Title"))
					columnIndex = cursor.getColumnIndex("Title");
				else
					columnIndex = -1;
			} else if (id == LibraryType.RadioAllGenres || id == LibraryType.Folder) {
				columnIndex = 0;
			}
			if (columnIndex >= 0) {
				for (int i = 0; i < cursor.getCount(); ++i) {
					cursor.moveToPosition(i);
					String title = cursor.getString(columnIndex);
					// Each letter is recorded only at its first row, so titles "apple", "Avocado",
					// "banana" give labels A and B at positions 0 and 2.
					String firstChar = title.substring(0, 1).toUpperCase();
					if (!indexes.contains(firstChar)) {
						indexes.add(firstChar);
						positions.add(i);
		        	}
		        }
		    } else if (columnIndex == -1) {
		    	// at most 20 evenly spaced numbered entries
		    	int size = min(cursor.getCount(), 20);
		    	// Rounded up, so 21 to 39 rows take a step of 2 and there are never more than 20.
		    	int factor = (cursor.getCount() + size - 1) / size;
		    	// Example: 50 rows give size 20 and factor (50 + 19) / 20 = 3, so positions 0, 3,
		    	// ..., 48 are labelled "1" to "17".
		    	for (int i = 0; i < cursor.getCount(); i += factor) {
		    		positions.add(i);
		    		indexes.add(Integer.toString(indexes.size() + 1));
		    	}
		    }
		    // Extras are "0" the type name, "1" the labels and "2" the matching row positions.
		    Intent intent = new Intent("BROADCAST_FAST_SCROLL_DATA");
		    intent.putExtra("0", id.name());
		    intent.putExtra("1", indexes);
		    intent.putExtra("2", positions);
		    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
    }

    /**
     * A status request is answered with the current queue index and count. A back press stops the
     * service only while the engine is not playing.
     */
    private BroadcastReceiver queueReceiver = new BroadcastReceiver() {
 		@Override
		public void onReceive(Context context, Intent intent) {
 			if ("BROADCAST_REQUEST_QUEUE_STATUS".equals(intent.getAction())) {
 				broadcastQueueChange();
			} else if ("BROADCAST_ACTIVITY_BACK_PRESSED".equals(intent.getAction())) {
                if (!playback.isPlaying())
                    shutDownService();
            }
		}
 	};

	/**
	 * parentId must be a LibraryType constant name, because valueOf throws for any other id, and
	 * the call sits outside the try below. Option keys: "1" folder or genre, "2" refresh, "3"
	 * first row, "4" page size, "5" search text, "6" sort column, "7" ascending; "8" is written
	 * back with the total count.
	 */
	@Override
	public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result, Bundle options) {
		final LibraryType id = LibraryType.valueOf(parentId);
		if (id == LibraryType.Queue) {
			// The total is written before detach, and the page is produced on a background task
			// that sends the result later.
			options.putInt("8", playback.getQueueCount());
			result.detach();
			new BackgroundTask(new BackgroundJob() {
				@Override
				public Object run(Object... args) {
					Result<List<MediaBrowserCompat.MediaItem>> result = (Result<List<MediaBrowserCompat.MediaItem>>) args[0];
					Bundle options = (Bundle) args[1];
					int firstIndex = options.getInt("3");
					int itemsPerPage = options.getInt("4");

					result.sendResult(playback.getQueueItems(firstIndex, itemsPerPage));
					return null;
				}
			}).execute(result, options);
		} else {
			try {
				String initialFolder = options.getString("1", "");
				boolean refresh = options.getBoolean("2", false);
				String searchQuery = options.getString("5", "");
				String sortColumn = options.getString("6", "");
				boolean sortAscending = options.getBoolean("7", true);

				int firstIndex = options.getInt("3");
				int itemsPerPage = options.getInt("4");
				// A cached cursor is reused even when the folder, search or sort options change,
				// so the client has to set "2" to get a fresh one. On refresh the old cursor is
				// closed and removed, which makes the next test true so a new one is built.
				if (cursors.get(id.name()) == null || refresh) {
					AppUtils.closeQuietly((Closeable) cursors.remove(id.name()));
				}
				if (cursors.get(id.name()) == null || refresh) {
					if (id == LibraryType.Folder) {
						cursors.put(id.name(), listFolder(this, initialFolder));
					} else if (id == LibraryType.RadioAllChannels) {
						cursors.put(id.name(), RadioChannel.queryChannels(this, searchQuery, sortColumn, sortAscending));
					} else if (id == LibraryType.RadioAllGenres) {
						cursors.put(id.name(), RadioChannel.getGenreCounts(this, searchQuery));
					} else if (id == LibraryType.RadioChannelsInGenre) {
						cursors.put(id.name(), RadioChannel.queryChannelsByGenre(this, initialFolder, searchQuery, sortColumn, sortAscending));
					} else if (id == LibraryType.Favourite) {
						cursors.put(id.name(), TrackRecord.queryTracks(this, "FavouriteMilli", AppDbHelper.SortOrder.ASC, TrackSource.INTERNET_RADIO, TrackSource.LOCAL_DISK));
					}
					// The fast-scroll index is rebuilt only when a cursor is built, not for every
					// page.
					buildFastScrollIndex(id);
				}
				Cursor cursor = (Cursor) cursors.get(id.name());
				if (cursor != null && !cursor.isClosed()) {
					// "8" carries the full row count, so the client can page with "3" and "4".
					options.putInt("8", cursor.getCount());
					if (id == LibraryType.Folder) {
						result.sendResult(buildFolderItems(initialFolder, cursor, firstIndex, itemsPerPage));
					} else if (id.isRadio()) {
						result.sendResult(buildRadioItems(this, id, cursor, firstIndex, itemsPerPage));
					} else {
						result.sendResult(buildTrackItems(this, cursor, firstIndex, itemsPerPage));
					}
				} else {
					result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
				}
			} catch (Exception e) {
				// A failure is logged and answered with an empty page, so the client's result is
				// still sent.
				log.logException(e);
				result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
			}
		}
    }

	/**
	 * Audio becoming noisy, such as headphones being unplugged, pauses playback.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			playback.pause();
		}
	};

	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getIntExtra("state", -1);
		}
	};
	
    /**
     * Clients are told to close through a session event before the service leaves the foreground
     * and stops itself.
     */
    private void shutDownService() {
    	mediaSession.sendSessionEvent("MESSAGE_CLOSE_ACTIVITY", null);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Before API 26 the engine is registered as focus listener on the music stream. From API 26 a
     * request for media music is built that accepts no delayed gain and does not pause when
     * ducked. The result code is returned, and the caller in onPlayStateChanged ignores it.
     */
    private int requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	        return audioManager.requestAudioFocus(playback, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		} else {
			AudioAttributes playbackAttributes = new AudioAttributes.Builder()
	        .setUsage(AudioAttributes.USAGE_MEDIA)
	        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	        .build();
	        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(playbackAttributes)
	        .setAcceptsDelayedFocusGain(false)
	        .setWillPauseWhenDucked(false)
	        .setOnAudioFocusChangeListener(playback)
	        .build();
	
	        return audioManager.requestAudioFocus(audioFocusRequest);
		}
    }

    /**
     * Handles commands from media controllers. The track-open commands need the cursor that
     * onLoadChildren cached for the same type, and the positions they pass are rows of that
     * cursor.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
		@Override
        public void onCustomAction(String command, Bundle extras) {
            if (command.equals("MESSAGE_TRACK_OPEN_1")) {
            	LibraryType id = LibraryType.valueOf(extras.getString("0"));
            	// Folder requests use "1" folder, "2" position and "3" auto resume; every other
            	// type uses "1" position, "2" auto resume and "3" now-playing URL.
            	if (id == LibraryType.Folder) {
            		String initialFolder = extras.getString("1");
            		int position = extras.getInt("2");
            		boolean autoResume = extras.getBoolean("3");
            		playback.openFolderTrack(initialFolder, (Cursor) cursors.get(id.name()), position, autoResume);
            	} else {
            		int position = extras.getInt("1");
            		boolean autoResume = extras.getBoolean("2");
            		String nowPlayingUrl = extras.getString("3");
            		playback.openTrackFromLibrary(id, (Cursor) cursors.get(id.name()), position, autoResume, nowPlayingUrl);
            	}
            } else if (command.equals("MESSAGE_TRACK_OPEN_2")) {
            	// Opens entry "0" of the engine's queue.
            	int index = extras.getInt("0");
        		boolean autoResume = extras.getBoolean("1");
        		String nowPlayingUrl = extras.getString("2");
            	playback.openTrack(index, autoResume, nowPlayingUrl);
            } else if (command.equals("MESSAGE_TRACK_OPEN_3")) {
            	// "0" picks forward or backward and "1" whether playback starts.
            	boolean next = extras.getBoolean("0");
            	boolean startPlay = extras.getBoolean("1");
            	playback.openNextTrack(next, true, startPlay);
            } else if (command.equals("MESSAGE_RELOAD_LIBRARY")) {
            	return;
            } else if (command.equals("MESSAGE_PLAY_PAUSE_TRACK")) {
            	playback.togglePlayPause();
            } else if (command.equals("MESSAGE_NEXT_TRACK")) {
            	playback.openNextTrack(true, true, playback.isPlaying());
            } else if (command.equals("MESSAGE_PREVIOUS_TRACK")) {
            	playback.openNextTrack(false, true, playback.isPlaying());
            } else if (command.equals("MESSAGE_DSP_SET_PRESET_IN_ENGINE")) {
            	// The three DSP commands do nothing while the engine has no DSPManager.
            	DSPManager dsp = playback.getDspManager();
        		if (dsp == null)
        			return;
            	
            	dsp.applyPreset(extras.getString("0"), false);
            } else if (command.equals("MESSAGE_DSP_SET_ENABLE_IN_ENGINE")) {
            	DSPManager dsp = playback.getDspManager();
        		if (dsp == null)
        			return;
        		
        		dsp.setEffectEnabled(extras.getInt("0"), extras.getBoolean("1"));
            } else if (command.equals("MESSAGE_DSP_SET_GAIN_IN_ENGINE")) {
            	DSPManager dsp = playback.getDspManager();
        		if (dsp == null)
        			return;
        		dsp.setEffectGain(extras.getInt("0"), extras.getFloat("1"));
            } else if (command.equals("MESSAGE_RECORDING_TOGGLE")) {
            	playback.setRecording(!playback.isRecording());
            } else if (command.equals("MESSAGE_RECORDING_GET")) {
            	// Replies with the recording flag under "0" as a session event.
            	mediaSession.sendSessionEvent("MESSAGE_RECORDING_SET", new BundleBuilder().putValue("0", playback.isRecording()).getBundle());
            } else if (command.equals("MESSAGE_SLEEP_TIMER")) {
            	// sleepTimerMilli is an absolute wall-clock time, so the delay is that time minus
            	// now: a target 1800000 ms ahead fires in 1800000 ms. Any pending timer is removed
            	// first, so a value of 0 cancels it.
            	sleepHandler.removeMessages(0);
            	if (PrefKeys.sleepTimerMilli > 0)
            		sleepHandler.sendEmptyMessageDelayed(0, PrefKeys.sleepTimerMilli - System.currentTimeMillis());
            } else if (command.equals("MESSAGE_SEEK_TO")) {
            	playback.seek(extras.getFloat("0"), extras.getBoolean("1"));
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            // Events that are not handled here, including other keys and up events, fall through
            // to the superclass.
            KeyEvent key = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN events are handled, so the matching up event does not act a second
            // time. The keys handled here return true, so the superclass does not skip again.
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
            	if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            		playback.togglePlayPause();
            		return true;
            	} else if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
            		playback.openNextTrack(true, true, playback.isPlaying());
            		return true;
            	} else if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            		playback.openNextTrack(false, true, playback.isPlaying());
            		return true;
            	}
            }
            return super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onPlay() {
        	// Play resumes the engine, while the skip callbacks below pass true as the start flag.
        	playback.resume();
        }

        @Override
        public void onSkipToNext() {
        	playback.openNextTrack(true, true, true);
        }

        @Override
        public void onSkipToPrevious() {
        	playback.openNextTrack(false, true, true);
        }

        @Override
        public void onPause() {
        	ServiceMain.this.stopSelf();
        	playback.pause();
        }
    };

	/**
	 * Handles actions from start intents: alarm radio start, play/pause, next, previous and close.
	 * A null intent is ignored, and START_NOT_STICKY keeps the system from restarting the service
	 * after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.logInfo("onStartCommand");
		if (intent != null) {
			if ("MESSAGE_ACTION_START_RADIO_ON_ALARM".equals(intent.getAction())) {
				log.logInfo("onStartCommand MESSAGE_ACTION_START_RADIO_ON_ALARM");
				try {
					// "0" names the day whose DaySchedule is read from the alarmRequestedData
					// JSON. The first channel whose stream URL equals the schedule's note is
					// opened with auto resume, and the music volume is set to weight times the
					// maximum, so weight 0.5 with maximum 15 gives (int) 7.5 = 7.
					String dayName = intent.getStringExtra("0");
					JSONObject json = new JSONObject((String) Preferences.get(this.getApplicationContext(), PrefKeys.alarmRequestedData));
					DaySchedule schedule = new DaySchedule(json.getString(dayName));
					// All channels are scanned, with no search text, in the current channel
					// sorting and ascending.
					Cursor cursor = RadioChannel.queryChannels(this, null, (String) Preferences.get(this, PrefKeys.channelSorting), true);
					while (cursor.moveToNext()) {
						RadioChannel channel = new RadioChannel(cursor);
						if (!channel.streamUrl.equals(schedule.note))
							continue;
						playback.openTrackFromLibrary(LibraryType.RadioAllChannels, cursor, cursor.getPosition(), true, channel.title);
						AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
						int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(schedule.weight * maxVolume), 0); 
						break;
					}
				} catch (Exception e) {
					log.logException(e);
				}
		    } else if ("MESSAGE_PLAY_PAUSE_TRACK".equals(intent.getAction())) {
		    	log.logInfo("onStartCommand MESSAGE_PLAY_PAUSE_TRACK");
				// The extras are null, which works because the play/pause branch reads no extras.
				sessionCallback.onCustomAction(intent.getAction(), null);
		    } else if ("MESSAGE_NEXT_TRACK".equals(intent.getAction())) {
		    	log.logInfo("onStartCommand MESSAGE_NEXT_TRACK");
		    	sessionCallback.onSkipToNext();
		    } else if ("MESSAGE_PREVIOUS_TRACK".equals(intent.getAction())) {
		    	log.logInfo("onStartCommand MESSAGE_PREVIOUS_TRACK");
		    	sessionCallback.onSkipToPrevious();
		    } else if ("MESSAGE_CLOSE_APP".equals(intent.getAction())) {
		    	log.logInfo("onStartCommand MESSAGE_CLOSE_APP");
		    	shutDownService();
		    }
	    }
		log.logInfo("onStartCommand....");
        return START_NOT_STICKY;
	}

	/**
	 * A Handler built from a callback is bound to the looper of the constructing thread, here the
	 * thread creating the service. Message 0 is the only one it sends or removes. The handler
	 * clears sleepTimerMilli first so the timer reads as off, then pauses if playing or shuts the
	 * service down if not.
	 */
	private Handler sleepHandler = new Handler(new Handler.Callback() {
		@Override
        public boolean handleMessage(Message msg) {
			PrefKeys.sleepTimerMilli = 0;
			if (playback.isPlaying()) {
				playback.pause();
				// While playing, the handler pauses. If sleepTimerClosesApp is set, it checks again one
				// second later, and that second run finds playback stopped and shuts the service
				// down.
				if (PrefKeys.sleepTimerClosesApp) {
					sleepHandler.sendEmptyMessageDelayed(0, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				shutDownService();
			}
			return false;
		}
	});

	private void broadcastQueueChange() {
    	// Extras are "0" the engine's queue index and "1" its queue count.
    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("BROADCAST_QUEUE_CHANGED").putExtra("0", playback.getQueueIndex()).putExtra("1", playback.getQueueCount()));
	}

	// The engine reports from several threads; the session's state is set by one at a time.
	private synchronized void setPlaybackState(int state, long position) {
		mediaSession.setPlaybackState(playbackStateBuilder.setState(state, position, 1f).build());
	}

    /**
     * Receives engine events and mirrors them into the session, the notification and local
     * broadcasts.
     */
    private PlaybackListener2 playbackListener = new PlaybackListener2() {
		@Override
		public void onPrepared(TrackData track) {
			// Starting itself makes this a started service, so it keeps running after clients
			// unbind, until stopSelf is called.
			startService(new Intent(getApplicationContext(), ServiceMain.class));
			broadcastQueueChange();
			mediaSession.setActive(true);
			// The media id is the location's JSON; for radio the album slot holds the genres text.
			// The track and count come from the engine's queue, and the custom key carries the
			// whole track as JSON.
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.location.toJson());
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title);
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.location.source == TrackSource.INTERNET_RADIO ? track.getGenresText() : track.album);
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist);
			metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.durationMilli);
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, track.formatInfo());
			metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playback.getQueueIndex());
			metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playback.getQueueCount());
			metadataBuilder.putString("com.example.commonmobile.track_data", track.toJson());

			mediaSession.setMetadata(metadataBuilder.build());
			// A freshly prepared track is reported at position 0, as playing only if it already
			// started: its start may come before it became the engine's current player, which drops it.
			setPlaybackState(playback.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0);

            notification.updateMetadata(ServiceMain.this.getApplicationContext(), track, playback.isPlaying());
		}

		@Override
		public void onSourceOpened(TrackData track) {

		}

		@Override
		public void onTrackChanged(MediaLocation location) {
			if (location.source == TrackSource.INTERNET_RADIO) {
				// The notice is shown on the UI thread, and only for radio tracks.
				UiRunner.post(0, new UiRunner.Task() {
					@Override
					public void run(Object... params) {
						Toast.makeText(getApplicationContext(), StringIds.radioNotice, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onQueueChanged() {
			// The broadcast is posted to the UI thread.
			UiRunner.post(0, new UiRunner.Task() {
				@Override
				public void run(Object... params) {
					broadcastQueueChange();
				}
			});
		}
		
		@Override
		public void onFormatChanged(TrackData track) {
			// Only the description changes; the builder keeps the other fields from the last
			// onPrepared.
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, track.formatInfo());
			mediaSession.setMetadata(metadataBuilder.build());
		}
		
		@Override
		public void onProgress(TrackData track, long progress, long duration) {
			// Only non-radio tracks report progress, each report setting playing at that position;
			// radio keeps its last state.
			if (track.location.source != TrackSource.INTERNET_RADIO) {
				setPlaybackState(PlaybackStateCompat.STATE_PLAYING, progress);
			}
		}
		
		@Override
		public void onWaveformChanged(TrackData track, short binIndex, short[] peaks, short binCount) {

		}
		
		@Override
		public void onBufferingChanged(TrackData track, boolean buffering) {
			// Both buffering states are reported at position 0.
			setPlaybackState(buffering ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING, 0);
		}
		
		@Override
		public void onTrackEnded(TrackData track) {

		}

		@Override
		public void onDestroyed() {
			AppUtils.debugLog("Engine Released..");
		}
		
		@Override
		public void onPlayStateChanged(TrackData track, boolean playing, long position) {
			// The session state and position follow the engine, and the notification is refreshed
			// with the same playing flag.
			setPlaybackState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, position);
			// Audio focus is requested only when the new state is playing.
			if (playing)
				requestAudioFocus();
            notification.updateMetadata(ServiceMain.this.getApplicationContext(), track, playing);
		}

		@Override
		public void onVirtual3DChanged(TrackData track, boolean enabled, boolean isSpeaker) {
			// Sends the 3D flag under "0" and the speaker flag under "1".
			mediaSession.sendSessionEvent("MESSAGE_DSP_3D_ON_OFF", new BundleBuilder().putValue("0", enabled).putValue("1", isSpeaker).getBundle());
		}

		@Override
		public void onPresetChanged(TrackData track, String presetName) {
			// The preset change reaches clients only while the engine has a DSPManager.
			DSPManager dsp = playback.getDspManager();
    		if (dsp == null)
    			return;
    		mediaSession.sendSessionEvent("MESSAGE_DSP_CHANGED_BY_ENGINE", new BundleBuilder().putValue("0", presetName).getBundle());
		}

		@Override
		public void onError(EngineMessage error) {
			// For TRACK_NOT_OPENED, args hold the exception at 0, the link at 1 and more text at
			// 2. The link reaches the UI-thread toast as params[0]. DEVICE_OFF_LINE becomes a
			// session event, and other codes are logged only when their first argument is an
			// exception.
			if (error.type == EngineMessage.EventCode.TRACK_NOT_OPENED) {
				final String link = (String) error.args[1];
				UiRunner.post(0, new UiRunner.Task() {
					@Override
					public void run(Object... params) {
						String name = (String) params[0];
						String message = String.format(Locale.US, "%s\n%s", getString(StringIds.trackNotOpened), name);
						showLongToast(ServiceMain.this, message, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					}
				}, link);
				log.logInfo("TRACK_NOT_OPENED (%s)%s", (String) error.args[1], (String) error.args[2]);
				log.logException((Exception) error.args[0]);
			} else if (error.type == EngineMessage.EventCode.DEVICE_OFF_LINE) {
				mediaSession.sendSessionEvent("MESSAGE_DEVICE_OFFLINE", null);
			} else {
				if (error.args != null && error.args.length > 0) {
					if (error.args[0] instanceof Exception)
						log.logWarning((Exception) error.args[0], error.type.name());
				}
			}
		}

		@Override
		public void onRecordingStarted(TrackData track, String folder, String fileName) {
			// Clients receive the recording folder under "0" and the file name under "1", in both
			// the start and stop events.
			mediaSession.sendSessionEvent("MESSAGE_RECORDING_ON", new BundleBuilder().putValue("0", folder).putValue("1", fileName).getBundle());
		}

		@Override
		public void onRecordingStopped(TrackData track, String folder, String fileName) {
			mediaSession.sendSessionEvent("MESSAGE_RECORDING_OFF", new BundleBuilder().putValue("0", folder).putValue("1", fileName).getBundle());
		}
	};

}
