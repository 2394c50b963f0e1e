/*
 * Shows a paged list of radio channels or genres in a RecyclerView, with the content chosen by
 * listType and, for a genre list, by genre. The activity's AppViewModel supplies paged LiveData to
 * channelsObserver, which submits each page to ChannelListAdapter, and a second LiveData feeds
 * fastScrollObserver with the fast scroller's points. Search changes and local broadcasts about
 * country, sorting or favourites all go through reloadChannels, which observes a fresh
 * getPagedList result on the view lifecycle. Tapping a genre row stacks a child fragment of this
 * class for that genre, tapping a channel sends a custom media action, and tapping the star flips
 * the favourite and broadcasts the change. listType is set only by withListType, withGenre or a
 * saved state, and most callbacks read it, so one of these must run first.
 */
package com.priribex.commonmobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppUtils;
import app.support.BackHandlingFragment;
import app.support.BackgroundTask;
import app.support.BundleBuilder;
import app.support.Preferences;
import app.support.TaskContext;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priribex.support_library.XImageView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class RadioChannelListFragment extends BackHandlingFragment {
	/**
	 * Decides how rows are built and bound: genre rows for RadioAllGenres, channel rows otherwise.
	 * It is also the key for the view model's cached LiveData and for the saved scroll position.
	 */
	private LibraryType listType;
	/**
	 * Passed to getPagedList and shown in genreHeader for RadioChannelsInGenre; withListType
	 * resets it to an empty string.
	 */
	private String genre;
	private RecyclerView recyclerView = null;
	private TextView genreHeader = null;
	private ChannelListAdapter adapter;
	private EditText searchView;
	private SearchController searchController;
	private FastScrollerView fastScroller;
	/**
	 * Applied to the root view in onViewCreated; withGenre sets dark grey, otherwise it stays
	 * zero, which Android treats as transparent.
	 */
	private int backgroundColor = 0;
	/**
	 * Runs favouriteLookup tasks; a new one is created and started in each onCreateView and
	 * cancelled in onDestroyView.
	 */
	private TaskContext loader;
	private AppViewModel viewModel;

	/**
	 * When a genre child is stacked, its search box is toggled instead of this one, so the list on
	 * top responds. A genre child never adds children of its own, so the forwarding goes at most
	 * one level deep.
	 */
	void toggleSearch() {
		RadioChannelListFragment fragment = ((RadioChannelListFragment)
				getChildFragmentManager().findFragmentByTag(LibraryType.RadioChannelsInGenre.name()));
		if (fragment == null) {
			searchController.toggle();
		} else {
			fragment.toggleSearch();
		}
	}

	/**
	 * Lets SearchController read the current EditText and trigger a reload once the debounced
	 * query has changed.
	 */
	private SearchController.SearchHost searchHost = new SearchController.SearchHost() {
		@Override
		public void onSearchChanged(SearchController controller) {
			reloadChannels();
		}

		@Override
		public EditText getSearchView() {
			return searchView;
		}
	};
	/**
	 * Registered in onViewCreated for one to three actions depending on listType, and unregistered
	 * in onDestroyView.
	 */
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignore broadcasts sent by a list of the same type
			if (intent.hasExtra("0")
					&& LibraryType.valueOf(intent.getStringExtra("0")) == listType) {
				// The sending adapter has already redrawn the changed row itself with
				// notifyItemChanged.
				return;
			}

			// Clears the fast-scroll marks before reloading; fastScrollObserver later supplies
			// fresh points.
			if ("BROADCAST_COUNTRY_CHANGED".equals(intent.getAction())
					|| "BROADCAST_CHANNEL_SORTING_CHANGED".equals(intent.getAction())
					|| "BROADCAST_FAVOURITE_CHANGED".equals(intent.getAction())) {
				try {
					fastScroller.setPoints(new ArrayList<>(), new ArrayList<>());
				} catch (Exception ignored) {
				}
				reloadChannels();
			}
		}
	};

	/**
	 * Channel rows tag their position and loaded genre rows tag the item itself; onClick casts the
	 * tag to match.
	 */
	private class ChannelListAdapter extends PagedListAdapter implements View.OnClickListener {
		/**
		 * Row height of 80 dp in pixels; itemPadding is the padding applied on every side of the
		 * logo.
		 */
		int itemHeight = AppUtils.dpToPx(80);
		int itemPadding = AppUtils.dpToPx(5);

		protected ChannelListAdapter(DiffUtil.ItemCallback diffCallback) {
			super(diffCallback);
		}

		@Override
		public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Genre lists show the numbered titleView and hide the logo and star, while channel
			// lists do the reverse. The logo is INVISIBLE rather than GONE, so it keeps its space.
			// Both the overlay and the star send taps to onClick.
			ChannelViewHolder holder = ChannelViewHolder.create(parent, false, null);
			holder.logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.logoImage.setVisibility(listType == LibraryType.RadioAllGenres ? View.INVISIBLE : View.VISIBLE);
			holder.logoImage.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			holder.flagImage.setImageGlide(DrawableIds.ic_favourite_off);
			holder.titleView.setVisibility(listType == LibraryType.RadioAllGenres ? View.VISIBLE : View.GONE);
			holder.urlView.setVisibility(View.GONE);
			holder.rankView.setVisibility(View.GONE);
			holder.overlay.setOnClickListener(this);

			// Full width, and the row height is itemHeight (80 dp).
			holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			holder.flagImage.setVisibility(listType == LibraryType.RadioAllGenres ? View.GONE : View.VISIBLE);
			holder.flagImage.setOnClickListener(this);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
			bindItem((ChannelViewHolder) viewholder, i);
		}

		public void bindItem(ChannelViewHolder holder, int i) {
			// getItem returns null for a position whose page has not loaded yet. That row shows
			// placeholders but still stores its position, and it is bound again once the page
			// arrives.
			MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) getItem(i);
			if (item == null) {
				holder.overlay.setTag(i);
				// Updating the secondary tag here makes any favouriteLookup still running for the
				// previous position discard its result.
				holder.flagImage.setTagSecondary(i);
				holder.genreView.setText("...");
				holder.countryView.setText("...");
				holder.logoImage.clearImage();
				holder.flagImage.setImageGlide(DrawableIds.ic_favourite_off);
			} else {
				try {
					if (listType == LibraryType.RadioAllGenres) {
						// Numbering starts at 1, so position 0 shows "1."; Locale.US keeps the
						// digits ASCII.
						holder.titleView.setText(String.format(Locale.US, "%d.", i + 1));
						holder.genreView.setText(item.getDescription().getTitle());
						holder.countryView.setText(item.getDescription().getSubtitle());
						// The loaded item itself is the tag, so onClick can read the genre title
						// straight from the view.
						holder.overlay.setTag(item);
					} else {
						TrackData trackData = new TrackData(item);
						holder.overlay.setTag(i);

						String genres = trackData.getGenresText();
						if (genres == null || genres.length() == 0) {
							// In channel rows, countryView shows the genres, or "?" when there are
							// none, and genreView shows the title.
							genres = "?";
						}
						holder.genreView.setText(trackData.title);
						holder.countryView.setText(genres);

						holder.logoImage.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
						// Replaces the CENTER_CROP scale type set in onCreateViewHolder with
						// FIT_CENTER for channel logos.
						holder.logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
						ImageLoader.load(holder.logoImage.getContext(), trackData.imageUrl, holder.logoImage, true);

						// The star is reset to off and tagged with the position. favouriteLookup
						// receives the same position and compares the two both before and after
						// its work, so a result for a recycled row is dropped.
						holder.flagImage.setTagSecondary(i);
						holder.flagImage.setImageGlide(DrawableIds.ic_favourite_off);
						// favouriteLookup reads its arguments in this order: objects[0] is the
						// star, objects[1] the position and objects[2] the channel path.
						loader.execute(favouriteLookup, true, holder.flagImage, i, trackData.location.path);
					}
				} catch (Exception e) {
					CommonUtils.log.logException(e);
				}
			}
			CommonUtils.highlightRow(holder.itemView, i, -1);
		}

		@Override
		public void onClick(View v) {
			// Taps that arrive after the fragment has left its activity are ignored, because both
			// the context and the media controller come from the activity.
			if (getActivity() == null) {
				return;
			}
			if (v.getId() == ViewIds.favourite_button) {
				try {
					// This is the adapter position that bindItem stored as the star's secondary
					// tag.
					int index = (int) ((XImageView) v).getTagSecondary();
					MediaBrowserCompat.MediaItem mediaItem = (MediaBrowserCompat.MediaItem) getItem(index);
					TrackData trackData = new TrackData(mediaItem);
					boolean isFavourite = TrackRecord.isFavourite(getContext(), trackData.location);
					// Flips the stored favourite, then redraws only this row; the rebind starts a
					// new favouriteLookup to show the new state. The broadcast carries listType as
					// extra "0", so lists of the same type ignore it.
					TrackRecord.setFavourite(getContext(), trackData.location, !isFavourite);
					adapter.notifyItemChanged(index);
					LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent("BROADCAST_FAVOURITE_CHANGED").putExtra("0", listType.name()));
				} catch (Exception e) {
					CommonUtils.log.logException(e);
				}
			} else {
				final MediaControllerCompat controller = MediaActivity.getMediaController(getActivity());
				// With no media controller there is nothing to send the open request to, so the
				// tap is dropped.
				if (controller == null) {
					return;
				}

				if (listType == LibraryType.RadioAllGenres) {
					// A row whose page has not loaded yet carries its position, not the item.
					if (!(v.getTag() instanceof MediaBrowserCompat.MediaItem)) return;
					String genre = ((MediaBrowserCompat.MediaItem) v.getTag()).getDescription().getTitle().toString();

					// The child is added to fragment_container, not swapped in, under the tag that
					// toggleSearch looks up. Because it is on the child back stack, onBackPressed
					// can pop it.
					getChildFragmentManager().beginTransaction()
							.add(ViewIds.fragment_container, new RadioChannelListFragment().withGenre(genre),
									LibraryType.RadioChannelsInGenre.name())
							.addToBackStack("").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.commit();
				} else {
					// bindItem tags channel rows with their Integer position.
					int index = (int) v.getTag();
					String title = "";
					try {
						// If the item cannot be read, for example because its page has not loaded,
						// the title stays empty and the open request is still sent.
						title = new TrackData((MediaBrowserCompat.MediaItem) getItem(index)).title;
					} catch (Exception ignored) {
					}
					// Keys "0" to "3" carry the list type, the position, a true flag and the
					// title; whatever handles MESSAGE_TRACK_OPEN_1 reads these same keys.
					BundleBuilder bundle = new BundleBuilder()
							.putValue("0", listType.name())
							.putValue("1", index)
							.putValue("2", Boolean.TRUE)
							.putValue("3", title);

					controller.getTransportControls().sendCustomAction("MESSAGE_TRACK_OPEN_1", bundle.getBundle());
				}
			}
		}
	}

	/**
	 * Each new PagedList goes to the adapter, which diffs it against the current list using
	 * MediaItemDiffCallback.
	 */
	private Observer channelsObserver = new Observer() {
		@Override
		public void onChanged(Object mediaItems) {
			update((PagedList) mediaItems);
		}

		public void update(PagedList mediaItems) {
			adapter.submitList(mediaItems);
		}
	};

	/**
	 * Receives a Pair whose two ArrayLists go to setPoints; if that fails, both lists are logged
	 * with the exception.
	 */
	private Observer fastScrollObserver = new Observer() {
		@Override
		public void onChanged(Object pairs) {
			update((Pair) pairs);
		}

		public void update(Pair pair) {
			try {
				fastScroller.setPoints((ArrayList) pair.first, (ArrayList) pair.second);
			} catch (Exception e) {
				CommonUtils.log.logDetails(e, (ArrayList) pair.first, (ArrayList) pair.second);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// These are the keys "0" to "2" written by onSaveInstanceState, so a recreated
			// fragment keeps the type, genre and colour set by withListType or withGenre.
			listType = LibraryType.valueOf(savedInstanceState.getString("0"));
			genre = savedInstanceState.getString("1");
			backgroundColor = savedInstanceState.getInt("2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		CommonUtils.log.logDebug("FragmentRadioChannelList onCreateView");
		// Scoped to the activity, so every list fragment in it shares one AppViewModel and its
		// LiveData cached per listType.
		viewModel = new ViewModelProvider(getActivity()).get(AppViewModel.class);
		// A fresh loader is needed for every view, because onDestroyView cancels the previous one.
		this.loader = new TaskContext("", null);
		this.loader.start();
		return inflater.inflate(LayoutIds.fragment_radio_channel_list, parent, false);
	}

	@Override
	public void onDestroyView() {
		// Saves visibility and text into the controller, which outlives the view and restores them
		// in attach.
		searchController.saveState();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
		loader.cancel();
		try {
			// The preference holds a JSON object that maps list type names to the first visible
			// position, for example {"RadioAllChannels":12}. Only this list's entry is replaced. A
			// missing or malformed value throws, and the exception is just logged.
			JSONObject json = new JSONObject((String) Preferences.get(getContext(), CommonApplication.topVisibleItemIndex));
			int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			Preferences.put(getContext(), CommonApplication.topVisibleItemIndex,
					json.put(listType.name(), firstVisibleItemPosition).toString());
		} catch (Exception e) {
			CommonUtils.log.logException(e);
		}

		// Both observers were added with the view lifecycle owner, so LiveData also removes them
		// when the view is destroyed; genre lists rely on that alone.
		if (listType != LibraryType.RadioChannelsInGenre) {
			viewModel.getPagedLiveData(listType).removeObserver(channelsObserver);
			viewModel.getFastScrollLiveData(listType).removeObserver(fastScrollObserver);
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateHeader();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// searchView is null when the state is saved before onViewCreated has run, so only the
		// first three keys are written in that case.
		outState.putString("0", listType.name());
		outState.putString("1", genre);
		outState.putInt("2", backgroundColor);
		if (searchView != null) {
			outState.putInt("3", searchView.getVisibility());
			outState.putString("4", searchView.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (!AppUtils.isNetworkConnected(view.getContext())) {
			// The warning does not stop the view from being set up, and the list still tries to
			// load.
			new AlertDialog.Builder(view.getContext())
					.setTitle(Strings.no_internet_title)
					.setMessage(Strings.no_internet_message)
					.setPositiveButton(Strings.ok, null)
					.create().show();
		}

		view.setBackgroundColor(backgroundColor);

		genreHeader = view.findViewById(ViewIds.genre_header);
		searchView = view.findViewById(ViewIds.search_text);

		// The controller is kept while the fragment survives without its view, as on a back stack,
		// so a recreated view is attached to it. A new controller starts hidden and takes
		// visibility and text from the saved bundle instead.
		if (searchController == null) {
			searchController = new SearchController(searchView, searchHost);
			if (savedInstanceState != null) {
				searchView.setVisibility(savedInstanceState.getInt("3"));
				searchView.setText(savedInstanceState.getString("4"));
			}
		} else {
			searchController.attach(searchView, searchHost);
		}

		if (listType == LibraryType.RadioChannelsInGenre) {
			genreHeader.setVisibility(View.VISIBLE);
			genreHeader.setBackgroundResource(DrawableIds.genre_header_background);
			genreHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		} else {
			genreHeader.setVisibility(View.GONE);
		}

		// Each view gets its own adapter, because the RecyclerView it belongs to is recreated with
		// the view.
		adapter = new ChannelListAdapter(new MediaItemDiffCallback());

		recyclerView = view.findViewById(ViewIds.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		recyclerView.setAdapter(adapter);

		String channelSorting = (String) Preferences.get(view.getContext(), CommonApplication.channelSorting);

		fastScroller = view.findViewById(ViewIds.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);
		fastScroller.setTextColor(Color.parseColor("#50ffffff"));
		fastScroller.setPopupTextColor(Color.WHITE);

		LiveData pagedLiveData = viewModel.getPagedLiveData(listType);
		// The cached LiveData is reused only when restoring from saved state. A fresh start, or an
		// empty cache, builds a new paged list from the current query and sorting.
		if (savedInstanceState == null || pagedLiveData == null) {
			pagedLiveData = viewModel.getPagedList(listType, genre, searchController.getQuery(), channelSorting, true);
		}
		pagedLiveData.observe(getViewLifecycleOwner(), channelsObserver);

		viewModel.getFastScrollLiveData(listType).observe(getViewLifecycleOwner(), fastScrollObserver);

		// Country changes reload all three radio list types, while sorting and favourite changes
		// reload only the two channel lists; genre rows hide the star anyway.
		if (listType == LibraryType.RadioAllChannels || listType == LibraryType.RadioAllGenres || listType == LibraryType.RadioChannelsInGenre) {
			LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(reloadReceiver, new IntentFilter("BROADCAST_COUNTRY_CHANGED"));
		}

		if (listType == LibraryType.RadioAllChannels || listType == LibraryType.RadioChannelsInGenre) {
			LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(reloadReceiver, new IntentFilter("BROADCAST_CHANNEL_SORTING_CHANGED"));
			LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(reloadReceiver, new IntentFilter("BROADCAST_FAVOURITE_CHANGED"));
		}
		CommonUtils.log.logDebug("FRAGMENT_OPEN_FragmentRadioChannelList");

	}

	@Override
	public boolean onBackPressed() {
		// While the activity's own back stack has entries, back goes down the default path.
		// Otherwise an open search box is closed first, then a stacked genre child is popped.
		if (getActivity() == null || getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
			return super.onBackPressed();
		}

		if (searchController.isShown()) {
			searchController.toggle();
			return true;
		}

		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		}

		return super.onBackPressed();
	}

	private void reloadChannels() {
		// Without a view, getViewLifecycleOwner would throw, so a broadcast or search change that
		// arrives after the view is destroyed does nothing.
		if (getView() == null || getContext() == null) {
			return;
		}
		// Empties the visible list at once, so stale rows are not shown while the new query loads.
		adapter.submitList(null);
		// Detaching the old LiveData stops its later pages from overwriting the new list.
		if (viewModel.getPagedLiveData(listType) != null) {
			viewModel.getPagedLiveData(listType).removeObserver(channelsObserver);
		}
		String channelSorting = (String) Preferences.get(getContext(), CommonApplication.channelSorting);
		viewModel.getPagedList(listType, genre, searchController.getQuery(), channelSorting, true).observe(getViewLifecycleOwner(), channelsObserver);
	}

	private void updateHeader() {
		if (listType == LibraryType.RadioChannelsInGenre) {
			genreHeader.setText(genre);
		}
	}

	/**
	 * Sets the list type before the fragment is added; the genre becomes an empty string.
	 */
	RadioChannelListFragment withListType(LibraryType listType) {
		this.listType = listType;
		this.genre = "";
		return this;
	}

	/**
	 * Always produces a RadioChannelsInGenre list with a dark grey background; onClick uses it to
	 * stack a list for the tapped genre.
	 */
	RadioChannelListFragment withGenre(String genre) {
		this.listType = LibraryType.RadioChannelsInGenre;
		this.genre = genre;
		this.backgroundColor = Color.DKGRAY;

		return this;
	}

	/**
	 * run looks up the track record for the channel path and returns its favouriteMilli.
	 * onPostExecute shows the star on when that value is above zero and off at zero or below.
	 */
	private BackgroundTask favouriteLookup = new BackgroundTask() {
		@Override
		public Object run(TaskContext context, Object... objects) {
			// If the row was rebound before the task started, the database read is skipped.
			if (!isCurrent(objects)) {
				return null;
			}
			String path = (String) objects[2];
			return TrackRecord.findTrack(RadioChannelListFragment.this.getContext(), new MediaLocation(TrackSource.INTERNET_RADIO, path)).favouriteMilli;
		}

		@Override
		public void onPostExecute(TaskContext context, Object taskResult, Object... objects) {
			// The check is repeated because the row can be rebound while run is working; a null
			// result leaves the star off as bindItem set it.
			if (!isCurrent(objects) || taskResult == null) {
				return;
			}
			long favouriteMilli = (long) taskResult;
			final XImageView flagView = (XImageView) objects[0];
			flagView.setImageGlide(favouriteMilli <= 0 ? DrawableIds.ic_favourite_off : DrawableIds.ic_favourite_on);
		}

		// Checks that the view has not been rebound to another position meanwhile
		boolean isCurrent(Object... objects) {
			final XImageView flagView = (XImageView) objects[0];
			int newTag = (int) objects[1];
			// Both values are Integer positions from bindItem, and the casts unbox them, so values
			// are compared rather than references.
			int oldTag = (int) flagView.getTagSecondary();
			return newTag == oldTag;
		}
	};
}
