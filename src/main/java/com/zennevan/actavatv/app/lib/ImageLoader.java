/*
 * DisplayImage tags the view with its URL and shows a cached bitmap at once. Otherwise it clears
 * the view and downloads on the thread pool, caching the result and showing it only if the view's
 * tag still holds that URL. The cache is static and synchronized, shared by every instance and
 * thread, and the Context argument is unused.
 */
package com.zennevan.actavatv.app.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads channel icons from their URLs in the background, once each, and shows them in an
 * ImageView.
 */
public class ImageLoader
{
	private static final String LOG_TAG = "ImageLoader";
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public ImageLoader(Context context) {}

	public void DisplayImage(final String url, final ImageView imageView)
	{
		imageView.setTag(url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clearing keeps a recycled view from showing its previous image while this one loads.
		imageView.setImageDrawable(null);
		// executeOnExecutor with the thread pool lets several icons load at once rather than
		// queueing on AsyncTask's serial executor.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					Bitmap b = BitmapFactory.decodeStream(in);
					in.close();
					// Failures are not cached, so a later call for the same URL tries again.
					if (b != null) cache.put(url, b);
					return b;
				} catch (Exception e) {
					Log.i(LOG_TAG, "no image " + url);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap b) {
				// The view may have been recycled for another channel meanwhile.
				if (b != null && url.equals(imageView.getTag())) imageView.setImageBitmap(b);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
