package com.priribex.commonmobile;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.paging.PositionalDataSource;

import app.support.BundleBuilder;

import java.util.HashMap;
import java.util.List;

/**
 * Loads children and search results through MediaBrowserCompat subscriptions. Paging, sort and
 * filter values travel in a bundle with numeric-string keys.
 */
public class MediaChildrenLoader extends PositionalDataSource {

    private final MediaBrowserCompat mediaBrowser;
    private final LibraryType category;
    private final String contentId;
    private final String searchQuery;
    private final String sortColumn;
    private final boolean sortAscending;

    // pending callbacks keyed by the request id sent in "12"; ids are never reused, in this loader
    // or another, so a reply never finds another request's callback
    private static int lastRequestId;
    private HashMap pendingChildCallbacks =new HashMap<>();
    private HashMap pendingRangeCallbacks =new HashMap<>();

    MediaChildrenLoader(
            final MediaBrowserCompat mediaBrowser,
            final LibraryType category,
            final String contentId,
            final String searchQuery,
            final String sortColumn,
            final boolean sortAscending
    ) {
        this.mediaBrowser=mediaBrowser;
        this.category=category;
        this.contentId=contentId;
        this.searchQuery=searchQuery;
        this.sortColumn=sortColumn;
        this.sortAscending=sortAscending;
    }

    @Override
    public void loadInitial(final LoadInitialParams options, final LoadInitialCallback callback) {
        // Without a browser, the callback is never invoked.
        if (mediaBrowser==null) return;

        synchronized (mediaBrowser) {
            // The id is sent as "12" and comes back in the reply options, which is how the reply
            // finds its callback.
            int requestId= ++lastRequestId;
            pendingChildCallbacks.put(requestId, callback);

            Bundle optionsBundle=new BundleBuilder()
                    .putValue("1", contentId)
                    .putValue("2", Boolean.TRUE)
                    .putValue("3", options.requestedStartPosition)
                    .putValue("4", options.requestedLoadSize)
                    .putValue("5", searchQuery)
                    .putValue("6", sortColumn)
                    .putValue("7", sortAscending)
                    .putValue("12", requestId)
                    .getBundle();

            mediaBrowser.subscribe(category.name(), optionsBundle, new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children, Bundle options) {
                    // An empty result is passed on too, so the load completes with no items.
                    int requestId = options.getInt("12");
                    LoadInitialCallback requestCallback = (LoadInitialCallback) pendingChildCallbacks.remove(requestId);
                    // Its own reply ends the subscription. The browser keeps one callback per parent
                    // for these options, so a later request's callback may hear an earlier reply.
                    if (requestCallback == callback) mediaBrowser.unsubscribe(id, this);
                    if (requestCallback != null) {
                        // "3" is a value sent with the request. "8" is never sent and is read only
                        // from the reply.
                        requestCallback.onResult(children, options.getInt("3"), options.getInt("8"));
                    }
                }
            });
        }
    }

    @Override
    public void loadRange(LoadRangeParams options, LoadRangeCallback callback) {
        if (mediaBrowser==null) return;

        synchronized (mediaBrowser) {
            int requestId= ++lastRequestId;
            pendingRangeCallbacks.put(requestId, callback);

            Bundle optionsBundle=new BundleBuilder()
                    .putValue("1", contentId)
                    .putValue("3", options.startPosition)
                    .putValue("4", options.loadSize)
                    .putValue("12", requestId)
                    .getBundle();

            mediaBrowser.subscribe(category.name(), optionsBundle, new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children, Bundle options) {
                    // Uses its own map; a reply to another request finds nothing in it.
                    LoadRangeCallback requestCallback = (LoadRangeCallback) pendingRangeCallbacks.remove(options.getInt("12"));
                    if (requestCallback == callback) mediaBrowser.unsubscribe(id, this);
                    if (children.size()>0 && requestCallback!=null) {
                        requestCallback.onResult(children);
                    }
                }
            });
        }
    }
}
