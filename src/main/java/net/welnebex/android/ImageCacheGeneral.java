package net.welnebex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * App-wide image loader: downloads into a disk cache, decodes scaled to the requested size into a
 * memory cache and shows the result in an ImageView (none = prefetch only). Callable from any
 * thread.
 */
public class ImageCacheGeneral {

	private static final String TAG = "ImageCacheGeneral";
	/** Longest side of an image decoded without a requested size. */
	private static final int MAX_SIDE = 1024;
	private static ImageCacheGeneral instance;

	private final File diskDir;
	private final LruCache<String, Bitmap> memory;
	/** The URL each ImageView should show now; recycled rows ask again with another URL. */
	private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService executor;
	private volatile int generation = 0;

	private ImageCacheGeneral(Context context) {
		diskDir = new File(context.getCacheDir(), "images");
		diskDir.mkdirs();
		memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized ImageCacheGeneral getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new ImageCacheGeneral(app != null ? app : context);
		}
		return instance;
	}

	/** Loads url scaled to about width x height and shows it in view (if not null). */
	public void startDownload(final String url, final ImageView view, final int width, final int height) {
		if (view != null) {
			wanted.put(view, url);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap cached = memory.get(key(url, width, height));
		if (cached != null) {
			if (view != null) {
				show(view, url, cached, generation);
			}
			return;
		}
		final int gen = generation;
		execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getBitmap(url, width, height);
				if (bitmap != null && view != null) {
					show(view, url, bitmap, gen);
				}
			}
		});
	}

	/** Stops all pending loads; later calls start new ones. */
	public synchronized void cancelDownloads() {
		generation++;
		wanted.clear();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	synchronized void execute(Runnable task) {
		if (executor == null) {
			ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			pool.allowCoreThreadTimeOut(true);
			executor = pool;
		}
		executor.execute(task);
	}

	private void show(final ImageView view, final String url, final Bitmap bitmap, final int gen) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (gen == generation && url.equals(wanted.get(view))) {
					view.setImageBitmap(bitmap);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	private static String key(String url, int width, int height) {
		return url + "#" + width + "x" + height;
	}

	/**
	 * The image at url decoded to about width x height (0 = up to MAX_SIDE), from memory, disk or
	 * network; null when it cannot be had. Blocks, so not for the main thread.
	 */
	Bitmap getBitmap(String url, int width, int height) {
		String key = key(url, width, height);
		Bitmap bitmap = memory.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			File file = new File(diskDir, new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16));
			if (!file.exists()) {
				download(url, file);
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opts);
			int w = width > 0 ? width : MAX_SIDE;
			int h = height > 0 ? height : MAX_SIDE;
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
			if (bitmap == null) {
				file.delete();
			} else {
				memory.put(key, bitmap);
			}
		} catch (Exception e) {
			Utils.printLog(TAG, "Cannot load " + url + ": " + e, 'w');
		}
		return bitmap;
	}

	private static void download(String url, File file) throws Exception {
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			part.renameTo(file);
		} finally {
			part.delete();
			conn.disconnect();
		}
	}
}
