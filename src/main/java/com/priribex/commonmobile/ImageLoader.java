/*
 * Loads artwork for a media location on a background TaskContext and shows it with Glide. For a
 * local file, the task reads the first embedded artwork with jaudiotagger and decodes it to a
 * Bitmap. For internet radio, it looks up the channel's logo URL, which is then loaded through
 * load. display sets the view's secondary tag to the location path, and that tag is checked again
 * in the background and before showing the result, so a view reused for another path drops the
 * stale result. The runner is created on the first display and dropped by cancelAll.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.priribex.support_library.XImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import app.support.BackgroundTask;
import app.support.TaskContext;

import org.jaudiotagger.audio.AudioFileIO;

public abstract class ImageLoader {
	private static TaskContext taskRunner;
	/**
	 * Returns its outcome rather than throwing: a Bitmap, a logo URL string, an Exception, or null
	 * for a stale view or another source. onPostExecute dispatches on that type; args arrive in
	 * the order display passes them.
	 */
	private static BackgroundTask taskCallback = new BackgroundTask() {
		@Override
		public Object run(TaskContext caller, Object... args) {
			try {
				MediaLocation location = (MediaLocation) args[0];
				WeakReference reference = (WeakReference) args[1];

				// Checked before reading the file, so a reused view does not cost a decode.
				if (!isViewTagCurrent(reference, location.path)) return null;

				if (location.source == TrackSource.LOCAL_DISK) {
					File file = new File(location.path);
					if (!file.exists()) return new Exception("File Not Found!");

					if (file.exists()) {
						byte[] bmData = AudioFileIO.read(file).getTag().getFirstArtwork().getBinaryData();

						return BitmapFactory.decodeByteArray(bmData, 0, bmData.length);
					}
				}
				else if (location.source == TrackSource.INTERNET_RADIO) {
					// Needs a live view for its Context. If the view has been collected, the call
					// throws, and the catch returns that exception.
					return RadioChannel.findByStreamUrl(((XImageView)reference.get()).getContext(),
						location.path).logoUrl;
				}

				return null;
			}
			catch (Exception error) { return error; }
		}

		@Override
		public void onPostExecute(TaskContext caller, Object result, Object... args) {
			MediaLocation location = (MediaLocation) args[0];
			WeakReference reference = (WeakReference) args[1];
			LoadCallback callback = (LoadCallback) args[2];

			// Checked again because the view may have been rebound while the task ran.
			if (!isViewTagCurrent(reference, location.path)) return;

			XImageView view = ((XImageView)reference.get());

			if (result == null) return;

			if (result instanceof Exception) {
				callback.onError(location, view, (Exception) result);
			}
			else if (result.getClass().equals(Bitmap.class)) {
				Bitmap bitmap = (Bitmap) result;

				// Without a view, the bitmap goes to callback.onLoaded. With a view, it is shown
				// directly and onLoaded is not called.
				if (view == null) callback.onLoaded(location, view, bitmap);
				else {
					// Uses the same center crop and 20-pixel rounded corners that load applies to
					// artwork.
					Transformation[] transformations = new Transformation[]{new CenterCrop(), new RoundedCorners(20)};

					GlideAccess.getGlideRequests(view.getContext().getApplicationContext())
						.load(bitmap)
						.transform(transformations)
						.transition(DrawableTransitionOptions.withCrossFade(500))
						.into(view);
				}
			}
			// The logo URL needs a view to load into; without one (or once it is collected) it is dropped.
			else if (result.getClass().equals(String.class) && view != null) {
				String url = (String) result;

				load(view.getContext(), url, view, true);
			}
		}
	};

	public static void load(Context context, String url, XImageView view, boolean isArtwork) {
		Transformation[] transformations = null;
		// Artwork gets rounded corners on top of the center crop; other images are only cropped.
		// The error fallback reuses the same transformations.
		if (isArtwork) transformations = new Transformation[]{new CenterCrop(), new RoundedCorners(20)};
		else transformations = new Transformation[]{new CenterCrop()};

		GlideAccess.getGlideRequests(context.getApplicationContext())
			.load(url)
			.transition(DrawableTransitionOptions.withCrossFade(500))
			.transform(transformations)
			.placeholder(R.drawable.server_offline)
			.error(GlideAccess.getGlideRequests(context.getApplicationContext())
				.load(R.drawable.error)
				.transform(transformations)
				.transition(DrawableTransitionOptions.withCrossFade(500))
			)
			.into(view);
	}

	public static void display(MediaLocation location, XImageView view, ImageLoader.LoadCallback callback) {
		// Created lazily, so display works again after cancelAll.
		if (taskRunner == null) {
			taskRunner = new TaskContext("", null);
			taskRunner.start();
		}

		if (view != null) {
			view.clearImage();
			view.clearBackground();

			// This path is the tag that isViewTagCurrent compares against when the result arrives.
			view.setTagSecondary(location.path);
		}

		// The view is held weakly, so a queued task does not keep it alive.
		taskRunner.execute(taskCallback, true, location, new WeakReference(view), callback);
	}

	public static void cancelAll() {
		if (taskRunner == null) return;

		taskRunner.cancel();

		taskRunner = null;
	}

	private static boolean isViewTagEqual(WeakReference viewRef, String tag) {
		// A missing or collected view counts as current, so the load still runs and its result
		// reaches the callback.
		if ((viewRef == null) || (viewRef.get() == null)) return true;

		Object viewTag = ((XImageView)viewRef.get()).getTagSecondary();
		if (!viewTag.equals(tag)) return false;

		return true;
	}

	static boolean isViewTagCurrent(WeakReference viewRef, String tag) {
		return isViewTagEqual(viewRef, tag);
	}

	/**
	 * onError must be implemented. onLoaded is optional and is called only when no view was given.
	 */
	public static abstract class LoadCallback {
		abstract public void onError(MediaLocation location, XImageView view, Exception error);

		public void onLoaded(MediaLocation location, XImageView view, Bitmap bitmap) {
		}
	}
}
