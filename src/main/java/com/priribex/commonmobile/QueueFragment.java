/*
 * Shows the playback queue as a paged list with the current track highlighted. Rows come from the
 * activity-scoped AppViewModel's queue live data, handed to QueueAdapter by queueObserver, and
 * each row decodes a TrackData from its MediaItem. The current position and queue size arrive in a
 * local broadcast that onViewCreated requests once views and adapter exist, and tapping a row
 * sends a custom action through the media controller to open that position. onDestroyView removes
 * the receiver and observer attached in onViewCreated.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppUtils;
import app.support.BackHandlingFragment;
import app.support.BundleBuilder;

import com.priribex.support_library.XImageView;

import java.util.Locale;

public class QueueFragment extends BackHandlingFragment {
    private RecyclerView queueList;
    private ProgressBar loadingBar;
    private QueueAdapter adapter;
    private TextView queueInfoView;
    /**
     * Position of the highlighted row; -1 until the first queue-status broadcast replaces it.
     */
    private int currentIndex = -1;

    private AppViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.log.debug("FragmentQueue onCreateView");

        // Scoped to the activity, so the queue paging data outlives this fragment's view.
        this.viewModel = new ViewModelProvider(getActivity()).get(AppViewModel.class);

        return inflater.inflate(LayoutIds.fragmentQueue, container, false);
    }

    @Override
    public void onDestroyView() {
        // Undoes the receiver registration made in onViewCreated; the observer is removed
        // explicitly as well.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(queueReceiver);
        viewModel.getPagedLiveData(LibraryType.Queue).removeObserver(queueObserver);

        super.onDestroyView();
    }

    /**
     * Binds queue MediaItems to ChannelViewHolder rows and is the click listener for every row.
     */
    private class QueueAdapter extends PagedListAdapter implements View.OnClickListener {
        /**
         * Pixel sizes computed once per adapter: row height, padding around the error placeholder,
         * and padding around every logo.
         */
        int itemHeight = AppUtils.dpToPx(80);
        int itemPadding = AppUtils.dpToPx(20);
        int spacing = AppUtils.dpToPx(5);

        protected QueueAdapter(DiffUtil.ItemCallback callback) {
            super(callback);
        }

        @Override
        public void onClick(View v) {
            // If the activity yields no controller, the tap is ignored.
            MediaControllerCompat mediaController = MediaActivity.getMediaController(getActivity());
            if (mediaController == null)
                return;

            // The tag holds the adapter position set in bindItem.
            int currentIndex = (int) v.getTag();
            String title = "";

            // Title lookup is best effort: a null item or an unparsable media id leaves the title
            // empty, and the open request is still sent.
            try {
                TrackData trackData = new TrackData((MediaBrowserCompat.MediaItem) getItem(currentIndex));
                title = trackData.title;
            }
            catch (Exception ignored) {
            }

            // Extras are keyed "0" for the position, "1" for the value true and "2" for the title.
            Bundle extras = new BundleBuilder().putValue("0", currentIndex).putValue("1", true).putValue("2", title).getBundle();

            mediaController.getTransportControls().sendCustomAction("MESSAGE_TRACK_OPEN_2", extras);
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the channel row layout with the fields a queue row doesn't use hidden;
            // genreView carries the title and countryView the genres.
            ChannelViewHolder channelViewHolder = ChannelViewHolder.create(parent, false, "1:1");
            channelViewHolder.titleView.setVisibility(View.GONE);
            channelViewHolder.urlView.setVisibility(View.GONE);
            channelViewHolder.rankView.setVisibility(View.GONE);
            channelViewHolder.urlView.setVisibility(View.GONE);
            channelViewHolder.flagImage.setVisibility(View.GONE);

            channelViewHolder.itemView.setOnClickListener(this);

            channelViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

            // Creating the first holder means items have arrived, so the loading bar shown in
            // onViewCreated is hidden.
            loadingBar.setVisibility(View.GONE);

            return channelViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ChannelViewHolder) holder, position);
        }

        public void bindItem(ChannelViewHolder viewHolder, int position) {
            try {
                // Set before anything that can throw, so a row whose item fails to decode still
                // reports its position when tapped.
                viewHolder.itemView.setTag(position);

                MediaBrowserCompat.MediaItem channel = (MediaBrowserCompat.MediaItem) getItem(position);
                TrackData trackData = new TrackData(channel);

                viewHolder.itemView.setTag(position);
                viewHolder.logoImage.setPadding(spacing, spacing, spacing, spacing);
                viewHolder.genreView.setText(trackData.title);

                // Local-disk rows show no genre line and take artwork from ImageLoader; on error
                // the placeholder gets the larger padding and a white colour replacement.
                if (trackData.location.source == TrackSource.LOCAL_DISK) {
                    viewHolder.countryView.setVisibility(View.GONE);
                    viewHolder.countryView.setText("");
                    // Reset to 0 on every bind because holders are recycled and the error path
                    // below sets white.
                    viewHolder.logoImage.setColorReplaceWith(0);

                    ImageLoader.display(trackData.location, viewHolder.logoImage, new ImageLoader.LoadCallback() {
                        @Override
                        public void onError(MediaLocation entry, XImageView imageView, Exception exception) {
                            imageView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                            imageView.setImageGlide(DrawableIds.artworkPlaceholder);
                            imageView.setColorReplaceWith(Color.WHITE);
                            App.log.error(exception);
                        }
                    });
                }

                else if (trackData.location.source == TrackSource.INTERNET_RADIO) {
                    // Radio rows show the genres joined with " | " and load the logo from the
                    // image URL.
                    viewHolder.countryView.setVisibility(View.VISIBLE);
                    viewHolder.countryView.setText(trackData.getGenresText());
                    viewHolder.logoImage.setColorReplaceWith(0);

                    ImageLoader.load(viewHolder.logoImage.getContext(), trackData.imageUrl, viewHolder.logoImage, true);
                }

                App.highlightRow(viewHolder.itemView, position, currentIndex);
            }
            catch (Exception exception) {
                App.log.error(exception);
            }
        }
    }

    /**
     * Queue status arrives as extra "0", the new current position, and "1", the queue size, both 0
     * when absent.
     */
    private BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BROADCAST_QUEUE_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("0", 0);
                int queueSize = intent.getIntExtra("1", 0);

                // Marks the old and new rows for rebinding; both rebind later against the updated
                // currentIndex, so moving from 3 to 5 redraws rows 3 and 5 with 5 as current.
                adapter.notifyItemChanged(currentIndex);
                currentIndex = newIndex;
                adapter.notifyItemChanged(currentIndex);

                // Shows the queue label and size, e.g. a size of 12 gives the label followed by "
                // : 12".
                queueInfoView.setText(String.format(Locale.US, "%s : %d", getString(StringIds.queue), queueSize));
            }
        }

    };

    /**
     * Each new PagedList from the view model goes to the adapter, which diffs it with
     * MediaItemDiffCallback.
     */
    private Observer queueObserver = new Observer() {
        @Override
        public void onChanged(Object o) {
            submitList((PagedList) o);
        }

        public void submitList(PagedList pagedList) {
            adapter.submitList(pagedList);
        }

    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The receiver is registered first and the status request sent last, once adapter and
        // queueInfoView exist, because the reply's handler uses both.
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(queueReceiver, new IntentFilter("BROADCAST_QUEUE_CHANGED"));

        // Clicks that reach the root view close the queue by popping the back stack.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        queueInfoView = view.findViewById(ViewIds.queueInfo);
        adapter = new QueueAdapter(new MediaItemDiffCallback());
        queueList = view.findViewById(ViewIds.queueList);
        queueList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        queueList.setAdapter(adapter);

        // Scroll to the current track once the first items arrive
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Removes itself so only the first insert scrolls; later pages loading don't pull
                // the list back.
                adapter.unregisterAdapterDataObserver(this);
                queueList.scrollToPosition(currentIndex);
            }

        });

        loadingBar = view.findViewById(ViewIds.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);

        // A fresh start asks the view model for a new queue list with empty filters; after
        // recreation it observes the live data the view model already holds.
        if (savedInstanceState == null)
            viewModel.getPagedList(LibraryType.Queue, "", "", "", true).observe(getViewLifecycleOwner(), queueObserver);
        else
            viewModel.getPagedLiveData(LibraryType.Queue).observe(getViewLifecycleOwner(), queueObserver);

        // Requests the queue status; queueReceiver handles BROADCAST_QUEUE_CHANGED by setting
        // currentIndex and the size text.
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(new Intent("BROADCAST_REQUEST_QUEUE_STATUS"));
    }
}
