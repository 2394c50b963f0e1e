/*
 * Builds and posts the media-style playback notification. The constructor creates the channel and
 * a builder whose previous, play/pause, next and close buttons broadcast control messages.
 * updateMetadata then sets the text for a track and starts an asynchronous artwork load, through
 * ImageLoader for local-disk tracks or Glide for internet-radio image URLs, with a placeholder or
 * app-icon fallback on failure. Every path ends in updateArtwork, the only place the notification
 * is posted.
 */
package com.priribex.commonmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.priribex.support_library.XImageView;

import java.util.Locale;

public class PlaybackNotification {
    /**
     * Both are set once by the constructor; updateMetadata returns early while builder is null.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder builder = null;

    /**
     * Keeps the play-icon action added to the builder; the icon for the live state is swapped in
     * on each posted notification instead.
     */
    private NotificationCompat.Action playPauseAction;

    /**
     * Builds an explicit broadcast to BroadcastReceiverNotificationButton with the control message
     * as its action. Every call uses request code 0, so the differing action strings are what keep
     * the four pending intents apart instead of one replacing another.
     */
    private static PendingIntent buildPendingIntent(Context context, String controlMessage) {
        Intent intent = new Intent(context, BroadcastReceiverNotificationButton.class);
        intent.setAction(controlMessage);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    PlaybackNotification(Context context, MediaSessionCompat mediaSession) {
        // The package name doubles as the channel id; the builder below passes the same value, so
        // the two must stay in step.
        String notificationChannelID = context.getPackageName();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are required from API 26; low importance with vibration, lights and badge off
        // keeps the playback notice quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Playback";
            NotificationChannel channel = new NotificationChannel(notificationChannelID, name, NotificationManager.IMPORTANCE_LOW);

            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }

        playPauseAction = new NotificationCompat.Action(DrawableIds.play, "Play", buildPendingIntent(context, "MESSAGE_PLAY_PAUSE_TRACK"));

        // Compact view shows actions 0 to 2, which by the order of the addAction calls below are
        // previous, play/pause and next; close appears only when expanded. The cancel button sends
        // ACTION_STOP through the media button receiver.
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(mediaSession.getSessionToken()).setShowCancelButton(true).setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));

        // Action order fixes the indices other code relies on: 0 previous, 1 play/pause, 2 next, 3
        // close. Tapping the notification body opens the activity class that App.log reports as
        // the main one.
        builder = new NotificationCompat.Builder(context, context.getPackageName())
                // Show controls on lock screen even when user hides sensitive content.
                .setSmallIcon(DrawableIds.appIcon).setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, App.log.getMainActivityClass()), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0)).setVisibility(Notification.VISIBILITY_PUBLIC).addAction(DrawableIds.previous, "Previous", buildPendingIntent(context, "MESSAGE_PREVIOUS_TRACK")).addAction(playPauseAction).addAction(DrawableIds.next, "Next", buildPendingIntent(context, "MESSAGE_NEXT_TRACK")).addAction(DrawableIds.close, "Close", buildPendingIntent(context, "MESSAGE_CLOSE_APP"))
                // Apply the media style template.
                .setStyle(style);
    }

    /**
     * Only exact BitmapDrawable and GifDrawable instances set the large icon; any other drawable leaves
     * the previous icon in place. The notification is posted only from here, under a fixed id, so
     * each call replaces the shown one.
     */
    private void updateArtwork(Context context, Drawable drawable, boolean isPlaying) {
        if (drawable.getClass().equals(BitmapDrawable.class))
            builder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());

        else if (drawable.getClass().equals(GifDrawable.class))
            builder.setLargeIcon(((GifDrawable) drawable).getFirstFrame());

        // Each post builds a fresh notification, so the button swap below never touches the
        // builder's own play action.
        Notification notification = builder.build();

        // Pause icon while playing, play icon otherwise; the intent is the same play/pause message
        // the builder's action sends.
        Notification.Action action = new Notification.Action(isPlaying ? DrawableIds.pause : DrawableIds.play, "PlayPause", buildPendingIntent(context, "MESSAGE_PLAY_PAUSE_TRACK"));

        // Index 1 holds the play/pause action
        notification.actions[1] = action;
        notificationManager.notify(3831001, notification);
    }

    /**
     * Receives local-disk artwork from ImageLoader. A loaded bitmap is applied directly; on error
     * the placeholder is loaded through Glide as a bitmap and applied by ArtworkGlideListener, so
     * the notification is still posted.
     */
    class ArtworkCallback extends ImageLoader.LoadCallback {
        final Context context;
        final boolean isPlaying;

        @Override
        public void onLoaded(MediaLocation source, XImageView imageView, Bitmap bitmap) {
            // Without a context there are no resources to wrap the bitmap, so the update is
            // dropped and nothing is posted.
            if (context == null)
                return;

            applyArtwork(PlaybackNotification.this, context, new BitmapDrawable(context.getResources(), bitmap), isPlaying);
        }

        @Override
        public void onError(MediaLocation source, XImageView imageView, Exception exception) {
            GlideAccess.getGlideRequests(context.getApplicationContext()).asBitmap().load(DrawableIds.artworkPlaceholder).addListener(new ArtworkGlideListener(this)).submit();
        }

        ArtworkCallback(Context context, boolean isPlaying) {
            this.context = context;
            this.isPlaying = isPlaying;
        }

        /**
         * Applies the placeholder bitmap. Returning true from the ready callback tells Glide the
         * resource was handled here, so the submitted target is not notified.
         */
        class ArtworkGlideListener implements RequestListener {
            final ArtworkCallback callback;

            public boolean onArtworkLoaded(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                if (callback.context == null)
                    return true;

                applyArtwork(PlaybackNotification.this, callback.context, new BitmapDrawable(callback.context.getResources(), resource), callback.isPlaying);
                return true;
            }

            ArtworkGlideListener(ArtworkCallback callback) {
                this.callback = callback;
            }

            @Override
            public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
                // If the placeholder also fails, nothing is applied and this path posts no
                // notification.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return onArtworkLoaded((Bitmap) resource, model, target, dataSource, isFirstResource);
            }
        }
    }

    /**
     * Handles an internet-radio image URL as a drawable. On failure it loads the app icon instead;
     * if that icon is not exactly a BitmapDrawable or GifDrawable, updateArtwork still posts but
     * keeps the previous large icon.
     */
    class DrawableGlideListener implements RequestListener {
        final Context context;
        final boolean isPlaying;

        @Override
        public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
            // Returning false leaves Glide's normal failure handling in place; the fallback
            // request runs on its own.
            GlideAccess.getGlideRequests(context.getApplicationContext()).load(DrawableIds.appIcon).addListener(new FallbackGlideListener(this)).submit();

            return false;
        }

        DrawableGlideListener(Context context, boolean isPlaying) {
            this.context = context;
            this.isPlaying = isPlaying;
        }

        class FallbackGlideListener implements RequestListener {
            final DrawableGlideListener listener;

            public boolean onFallbackDrawableReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                applyArtwork(PlaybackNotification.this, listener.context, resource, listener.isPlaying);
                return false;
            }

            FallbackGlideListener(DrawableGlideListener listener) {
                this.listener = listener;
            }

            @Override
            public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return onFallbackDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
            }
        }

        public boolean onDrawableReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            applyArtwork(PlaybackNotification.this, context, resource, isPlaying);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
        }
    }

    /**
     * Sets the title to the track title and the text to album and artist joined by a dot, e.g.
     * album Blue and artist Joni give Blue.Joni. Nothing is posted here: the notification appears
     * or refreshes only when an artwork callback fires, and a track from any other source only
     * changes the builder.
     */
    void updateMetadata(Context context, TrackData track, boolean isPlaying) {
        if (builder == null)
            return;

        if (track == null)
            return;

        builder.setContentTitle(track.title).setContentText(String.format(Locale.US, "%s.%s", track.album, track.artist));

        if (track.location.source == TrackSource.LOCAL_DISK)
            ImageLoader.display(track.location, null, new ArtworkCallback(context, isPlaying));

        else if (track.location.source == TrackSource.INTERNET_RADIO)
            GlideAccess.getGlideRequests(context.getApplicationContext()).load(track.imageUrl).addListener(new DrawableGlideListener(context, isPlaying)).submit();
    }

    /**
     * Entry point the listener classes call; it only forwards to updateArtwork.
     */
    static void applyArtwork(PlaybackNotification notification, Context context, Drawable drawable, boolean isPlaying) {
        notification.updateArtwork(context, drawable, isPlaying);
    }

    /**
     * Builds without posting, so its play/pause button always carries the play icon set in the
     * constructor.
     */
    Notification getNotification() {
        return builder.build();
    }
}
