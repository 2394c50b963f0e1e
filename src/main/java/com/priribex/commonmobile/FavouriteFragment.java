/*
 * Shows the favourite tracks in a paged RecyclerView and handles two kinds of tap on a row: the
 * flag icon toggles that track's favourite state, and the rest of the row asks the media session
 * to open the track. The paged list comes from the activity-scoped AppViewModel and reaches the
 * adapter through favouriteObserver. A local broadcast receiver reloads the list when another
 * screen announces a favourite change, and it skips broadcasts that this fragment sent itself.
 * When the view is destroyed, the receiver and observer are detached and the first visible row is
 * saved in a JSON preference.
 */
package com.priribex.commonmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.BackHandlingFragment;
import app.support.BundleBuilder;
import app.support.Preferences;
import app.support.SupportUtils;

import com.priribex.support_library.XImageView;

import org.json.JSONObject;

public class FavouriteFragment extends BackHandlingFragment {

    private AppViewModel viewModel;
    private FavouriteAdapter adapter;
    private RecyclerView recyclerView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.log.info("FragmentFavourite onCreateView");
        // Scoped to the activity, so other fragments of the same activity share this view model.
        this.viewModel = new ViewModelProvider(getActivity()).get(AppViewModel.class);
        return inflater.inflate(Layouts.fragmentFavourite, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregistered first, so no reload can arrive while the view is being torn down.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favouriteReceiver);
        try {
            // The saved JSON object is read and updated in place, so entries stored under other
            // library types are kept.
            String json = (String) Preferences.get(getContext(), CommonApplication.topVisibleItemIndex);
            JSONObject jsonObject = new JSONObject(json);

            // RecyclerView returns NO_POSITION, which is -1, when no row is visible, and that
            // value is stored as is.
            int topVisibleItemIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            Preferences.put(getContext(), CommonApplication.topVisibleItemIndex, jsonObject.put(LibraryType.Favourite.name(), topVisibleItemIndex).toString());
        } catch (Exception ex) {
            // A failure here, such as unparsable JSON, is printed and the rest of the teardown
            // still runs.
            ex.printStackTrace();
        }
        viewModel.getPagedLiveData(LibraryType.Favourite).removeObserver(favouriteObserver);
        super.onDestroyView();
    }

    private BroadcastReceiver favouriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts sent by this fragment itself carry its queue type and are ignored.
            if (intent.hasExtra("0") && LibraryType.valueOf(intent.getStringExtra("0")) == LibraryType.Favourite) {
                return;
            }
            if ("BROADCAST_FAVOURITE_CHANGED".equals(intent.getAction())) {
                // Clearing the adapter first drops the old pages before the newly requested paged
                // list arrives.
                adapter.submitList(null);
                // Requests with the last argument false; the reload in onClick passes true
                // instead.
                viewModel.getPagedList(LibraryType.Favourite, "", "", "FavouriteMilli", false).observe(getViewLifecycleOwner(), favouriteObserver);
            }
        }
    };

    /**
     * Hands each new PagedList to the adapter, which diffs old and new rows with
     * MediaItemDiffCallback.
     */
    private Observer<PagedList> favouriteObserver = new Observer<PagedList>() {
        @Override
        public void onChanged(PagedList pagedList) {
            adapter.submitList(pagedList);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adapter = new FavouriteAdapter(new MediaItemDiffCallback());
        recyclerView = view.findViewById(Ids.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);

        // Observed with the view's lifecycle owner, so delivery stops once the view is destroyed.
        viewModel.getPagedList(LibraryType.Favourite, "", "", "FavouriteMilli", false).observe(getViewLifecycleOwner(), favouriteObserver);

        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(favouriteReceiver, new IntentFilter("BROADCAST_FAVOURITE_CHANGED"));
    }

    /**
     * Each row stores its adapter position in tags, which is how onClick maps a tap back to its
     * media item.
     */
    private class FavouriteAdapter extends PagedListAdapter implements View.OnClickListener {
        /**
         * Pixel sizes are worked out once per adapter from dp values: row height 60, border 1,
         * padding 5, error-image padding 25.
         */
        int itemHeight = SupportUtils.dpToPx(60);
        int borderWidth = SupportUtils.dpToPx(1);
        int padding = SupportUtils.dpToPx(5);
        int imagePadding = SupportUtils.dpToPx(25);

        protected FavouriteAdapter(DiffUtil.ItemCallback diffCallback) {
            super(diffCallback);
        }

        public void bindItem(ChannelViewHolder holder, int position) {

            MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) getItem(position);

            // PagedList gives null for a row whose page is not loaded yet; the holder then keeps
            // whatever it showed before.
            if (item == null) {
                return;
            }

            // The row tag drives playback clicks, and the flag icon's secondary tag drives
            // favourite toggles.
            holder.itemView.setTag(position);

            holder.flagImage.setTagSecondary(position);

            // Reset on every bind because onError may have left the larger error padding on a
            // recycled holder.
            holder.logoImage.setPadding(padding, padding, padding, padding);

            try {

                TrackData channel = new TrackData(item);

                // The title goes into genreView; titleView is hidden in onCreateViewHolder.
                holder.genreView.setText(channel.title);

                TrackSource source = channel.location.source;
                // Internet radio rows show their genres, or "?" when there are none; local disk
                // rows hide the second line. A row from any other source skips both branches and
                // keeps the visibility and tint from the holder's previous binding.
                if (source == TrackSource.INTERNET_RADIO) {
                    String genres = channel.getGenresText();
                    if (genres == null || genres.length() == 0) {
                        genres = "?";
                    }
                    holder.countryView.setVisibility(View.VISIBLE);
                    holder.countryView.setText(genres);
                    holder.logoImage.setColorReplaceWith(0);
                } else if (source == TrackSource.LOCAL_DISK) {
                    holder.countryView.setVisibility(View.GONE);
                    holder.logoImage.setColorReplaceWith(0);
                }

                ImageLoader.display(channel.location,
                        holder.logoImage,
                        new ImageLoader.LoadCallback() {
                            @Override
                            public void onError(MediaLocation location, XImageView imageView, Exception e) {
                                imageView.setColorReplaceWith(Color.GREEN);
                                imageView.setImageGlide(Integer.valueOf(Drawables.defaultLogo));
                                imageView.setBackgroundColor(Color.parseColor("#50000000"));
                                imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                            }
                        });
                AppUtils.highlightRow(holder.itemView, position, -1);
            } catch (Exception ex) {
                AppUtils.log.error(ex);
            }
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder this adapter creates is a ChannelViewHolder, which makes the cast in
            // onBindViewHolder valid.
            ChannelViewHolder holder = ChannelViewHolder.create(parent, false, null);

            holder.logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The flag icon is set up once per holder, tinted gray, and its taps come back to this
            // adapter's onClick.
            holder.flagImage.setImageGlide(Integer.valueOf(Drawables.favourite));
            holder.flagImage.setColorReplaceWith(Color.GRAY);
            holder.flagImage.setVisibility(View.VISIBLE);
            holder.flagImage.setOnClickListener(this);

            holder.titleView.setVisibility(View.GONE);
            holder.urlView.setVisibility(View.GONE);
            holder.rankView.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(this);
            // Every row gets the same fixed height of 60 dp.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            holder.logoImage.setPadding(padding, padding, padding, padding);
            return holder;
        }

        @Override
        public void onClick(View v) {
            // A tap on a view with the favouriteButton id toggles favourite state; any other tap,
            // such as on the row itself, opens the track.
            if (v.getId() == Ids.favouriteButton) {
                try {
                    XImageView flagImage = (XImageView) v;
                    int position = (Integer) flagImage.getTagSecondary();

                    MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) getItem(position);

                    TrackData channel = new TrackData(item);

                    boolean isFavourite = TrackRecord.isFavourite(getContext(), channel.location);

                    // Stores the opposite of the current favourite state for that track's
                    // location.
                    TrackRecord.setFavourite(getContext(), channel.location, !isFavourite);

                    adapter.submitList(null);

                    // The observer is detached from the stored Favourite LiveData before it is
                    // observed again, so it is not left attached to the old list.
                    if (viewModel.getPagedLiveData(LibraryType.Favourite).hasObservers()) {
                        viewModel.getPagedLiveData(LibraryType.Favourite).removeObserver(favouriteObserver);
                    }

                    viewModel.getPagedList(LibraryType.Favourite, "", "", "FavouriteMilli", true).observe(getViewLifecycleOwner(), favouriteObserver);

                    // Tagged with Favourite so this fragment's own receiver ignores it, while
                    // other receivers of the action reload.
                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent("BROADCAST_FAVOURITE_CHANGED").putExtra("0", LibraryType.Favourite.name()));
                } catch (Exception ex) {
                    AppUtils.log.error(ex);
                }
            } else {
                MediaControllerCompat mediaController = MediaActivity.getMediaController(getActivity());
                // With no media controller connected, a row tap does nothing.
                if (mediaController == null) {
                    return;
                }

                try {
                    int position = (Integer) v.getTag();

                    MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) getItem(position);

                    TrackData channel = new TrackData(item);

                    BundleBuilder builder = new BundleBuilder();

                    // Bundle keys "0" to "3" carry the library type, the row position, TRUE and
                    // the title, and go with the MESSAGE_TRACK_OPEN_1 custom action.
                    builder.putValue("0", LibraryType.Favourite.name());
                    builder.putValue("1", position);
                    builder.putValue("2", Boolean.TRUE);
                    builder.putValue("3", channel.title);

                    mediaController.getTransportControls().sendCustomAction("MESSAGE_TRACK_OPEN_1", builder.getBundle());
                } catch (Exception ex) {
                    AppUtils.log.error(ex);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ChannelViewHolder) holder, position);
        }
    }
}
