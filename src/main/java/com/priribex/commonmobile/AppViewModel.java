/*
 * Holds the app's connection to the media service and the per-category paged and fast-scroll
 * LiveData that the UI observes. Construction starts a channel import. When its listener reports
 * onError with a null error, sound assets are copied and a MediaBrowserCompat connection is
 * posted; a non-null error or a failed copy posts a not-loading UiState to status instead.
 * Fast-scroll data arrives by local broadcast and is posted into the LiveData for its category.
 * onCleared disconnects the browser, unregisters the receiver and cancels image loads.
 */
package com.priribex.commonmobile;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import support.DelayedTask;
import support.Utils;

/**
 * Each callback outcome posts a UiState: onConnected posts loading with code 0 and no exception,
 * onConnectionFailed and onConnectionSuspended post not-loading with a string-table code.
 */
public class AppViewModel extends AndroidViewModel {
	private MediaBrowserCompat browser;
	public MutableLiveData<UiState> status = new MutableLiveData<>();
	ArrayList items = new ArrayList<>();
	/**
	 * Latest paged list per category; each getPagedList call replaces that category's entry.
	 */
	private HashMap pagedLists = new HashMap<LibraryType, LiveData>();
	/**
	 * Holds one MutableLiveData per LibraryType value, all created in the constructor, so the
	 * receiver and getFastScrollLiveData find an entry for any category.
	 */
	private HashMap fastScrollData = new HashMap<>();
	private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
		@Override
		public void onConnected() {
			status.setValue(new UiState(true, 0, null));
		}

		@Override
		public void onConnectionFailed() {
			status.setValue(new UiState(false, Strings.connectionLost, null));
		}

		@Override
		public void onConnectionSuspended() {
			status.setValue(new UiState(false, Strings.connectionFailed, null));
		}
	};
	private BroadcastReceiver scrollReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("BROADCAST_FAST_SCROLL_DATA".equals(intent.getAction())) {
				// Extras are keyed by position: "0" names the category as a LibraryType constant
				// name, "1" holds the display names and "2" the counts, which travel on together
				// as a Pair. valueOf throws for a name that matches no constant.
				LibraryType category = LibraryType.valueOf(intent.getStringExtra("0"));
				ArrayList displayNames = intent.getStringArrayListExtra("1");
				ArrayList counts = intent.getIntegerArrayListExtra("2");
				((MutableLiveData)fastScrollData.get(category)).postValue(new Pair(displayNames, counts));
			}
		}
	};

	public AppViewModel(Application app) {
		super(app);

		LibraryType[] categories = LibraryType.values();
		// A single Pair of empty lists is the starting value shared by every category until a
		// broadcast replaces it.
		Pair data = new Pair(new ArrayList(), new ArrayList());
		for (int i = 0; i < categories.length; i++) {
			fastScrollData.put(categories[i], new MutableLiveData(data));
		}

		// Registered here and unregistered in onCleared, which ties the receiver to this
		// ViewModel's lifetime.
		LocalBroadcastManager.getInstance(app)
			.registerReceiver(scrollReceiver, new IntentFilter("BROADCAST_FAST_SCROLL_DATA"));

		ChannelImporter.importChannels(false, new ChannelImporter.ImportListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(Exception error) {
				// A null error takes the connect path. The asset copy reports failure by returning
				// an Exception, not by throwing.
				if (error == null) {
					error = EffectStore.copyAssetSounds(getContext(), false);
					if (error == null) {
						// The browser is created only inside this task, so until it runs
						// getSessionToken returns null and isConnected returns false.
						DelayedTask.post(0, new DelayedTask.Task() {
							@Override
							public void run(Object... params) {
								browser = new MediaBrowserCompat(getApplication(),
									new ComponentName(getApplication(), ServiceMain.class),
									connectionCallback, null);

								browser.connect();
							}
						});
					}
					else {
						// postValue can be called from any thread, unlike the setValue used in the
						// connection callbacks.
						status.postValue(new UiState(false, Strings.assetCopyFailed, error));
					}
				}
				else {
					status.postValue(new UiState(false, Strings.databaseUpdateFailed, error));
				}
			}

			@Override
			public void onFinished(int insertCount, ArrayList errors) {
				Utils.logFormat("DatabaseUpdated insertCount=%d", insertCount);
				// Per-item import errors are only logged; they do not change status.
				for (int i = 0; i < errors.size(); i++) {
					Utils.logError((Exception) errors.get(i), "DatabaseUpdated");
				}
			}

			@Override
			public void onProgress(double progress) {
				// Progress is relayed as a local broadcast, with the double stored under extra
				// "0".
				LocalBroadcastManager.getInstance(getApplication())
					.sendBroadcast(new Intent("BROADCAST_DATABASE_UPDATE_PROGRESS").putExtra("0", progress));
			}

			@Override
			public Context getContext() {
				return getApplication();
			}
		});
	}

	@Override
	protected void onCleared() {
		// browser is still null if the import or asset copy failed, or if the posted connect has
		// not run yet.
		if (browser != null) browser.disconnect();
		LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(scrollReceiver);
		// Stops the shared ImageLoader runner; the next display call creates a new one.
		ImageLoader.cancelAll();

		super.onCleared();
	}

	LiveData getPagedList(LibraryType category, String contentId,
		String searchQuery, String sortColumn, boolean sortAscending)
	{
		// The query arguments are fixed at this call, but browser is read from the field each time
		// create runs, and every create builds a new MediaChildrenLoader.
		DataSource.Factory datasource = new DataSource.Factory() {
			@Override
			public DataSource create() {
				return new MediaChildrenLoader(browser, category, contentId, searchQuery, sortColumn, sortAscending);
			}
		};
		// Each page holds 20 items.
		LivePagedListBuilder pagedListBuilder = new LivePagedListBuilder(datasource, 20);
		pagedLists.put(category, pagedListBuilder.build());

		return (LiveData) pagedLists.get(category);
	}

	LiveData getFastScrollLiveData(LibraryType category) {
		return (LiveData) fastScrollData.get(category);
	}

	/**
	 * Returns null for a category whose getPagedList has not been called yet.
	 */
	LiveData getPagedLiveData(LibraryType category) {
		return (LiveData) pagedLists.get(category);
	}

	public MediaSessionCompat.Token getSessionToken() {
		return (browser == null)? null: browser.getSessionToken();
	}

	public boolean isConnected() {
		return (browser == null)? false: browser.isConnected();
	}

	/**
	 * The snapshot posted through status. errorCode is 0 on a connect and otherwise one of the
	 * Strings codes; error holds the cause when there is one.
	 */
	public static class UiState {
		public boolean loading;
		public int errorCode;
		public Exception error;
		UiState(boolean loading, int errorCode, Exception error) {
			this.loading = loading;
			this.errorCode = errorCode;
			this.error = error;
		}
	}
}
