/*
 * Loads web images into ImageViews through static state shared by all instances: a three-thread
 * pool, a byte-sized LruCache and a weak map from each view to the URL it last asked for.
 * DisplayImage records the URL, shows a cached bitmap straight away or queues a download, and the
 * worker caches the bitmap and posts it to the main looper. The post only sets the bitmap when the
 * view still wants that URL, so recycled list rows keep their newest image.
 */
package com.garrelix.padelaplp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a web image in an ImageView. The download and decoding run on a shared background pool,
 * and the bitmap is set on the UI thread. Bitmaps stay in a memory cache shared by every loader,
 * since callers make a new loader for each row and each advert tick. A URL that is empty, "null",
 * relative or unreachable leaves the view as it was.
 */
public class ImageLoader {
	private static final int TIMEOUT = 15000;
	/**
	 * At most three downloads run at once; further requests wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * The budget is 8 MiB in bytes; a 1000x1000 ARGB_8888 bitmap counts 4,000,000 bytes, about
	 * half of it, and the least recently used bitmaps are evicted beyond that.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	// The last URL asked for each view, so that a late download does not overwrite a newer one
	// in a reused list row.
	private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the empty check, so an empty URL also stops a pending download from
		// landing on this view.
		views.put(imageView, url);
		// The literal "null" is treated as no image, like null and blank.
		if (url == null || url.trim().length() == 0 || url.equals("null")) {
			return;
		}
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				// Cached even if the view has since moved to another URL, so a later request for
				// this one is served from memory.
				cache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(views.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** The decoded image, or null when the URL cannot be fetched or is not an image. */
	private static Bitmap download(String url) {
		try {
			// A relative URL makes the URL constructor throw, which is caught below and leaves the
			// view unchanged.
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			InputStream in = con.getInputStream();
			try {
				// decodeStream gives null for data that is not an image, and DisplayImage then
				// does nothing.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}
}
