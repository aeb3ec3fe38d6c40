package net.welnebex.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Images of one list or screen, by URL. Downloads run in the background; the listener hears on
 * the main thread which rows (indexes) waited for an image once it is in the cache. Use from the
 * main thread.
 */
public class ImageCache {

	public interface ImageDownloadCompletedListener {
		void imageDownloaded(String url, List<Long> indexes, Bitmap image);
	}

	private ImageDownloadCompletedListener listener;
	private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	private final Map<String, List<Long>> pending = new HashMap<String, List<Long>>();
	/** URLs that failed are not tried again, as rows ask on every bind. */
	private final Set<String> failed = new HashSet<String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public ImageCache(ImageDownloadCompletedListener listener) {
		this.listener = listener;
		executor.allowCoreThreadTimeOut(true);
	}

	/** Downloads url for row index; a URL already on its way only gets the index added. */
	public void startDownload(final String url, long index) {
		if (listener == null || url == null || url.length() == 0 || images.containsKey(url) || failed.contains(url)) {
			return;
		}
		List<Long> indexes = pending.get(url);
		if (indexes != null) {
			if (!indexes.contains(index)) {
				indexes.add(index);
			}
			return;
		}
		indexes = new ArrayList<Long>();
		indexes.add(index);
		pending.put(url, indexes);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageCacheGeneral.getInstance(WelneBexApplication.getContext()).getBitmap(url, 0, 0);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						List<Long> waiting = pending.remove(url);
						if (listener == null) {
							return;
						}
						if (bitmap == null) {
							failed.add(url);
							return;
						}
						images.put(url, bitmap);
						listener.imageDownloaded(url, waiting, bitmap);
					}
				});
			}
		});
	}

	/** The downloaded image, or null. */
	public Bitmap getImageForUrl(String url) {
		return images.get(url);
	}

	/** Stops pending downloads; the listener is not called any more. */
	public void cancelDownloads() {
		listener = null;
		executor.shutdownNow();
		pending.clear();
	}
}
