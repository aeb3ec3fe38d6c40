package net.welnebex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** Shows an image from a URL in an ImageView without blocking, through the app-wide image cache. */
public class ImageLoader {

	private final ImageCacheGeneral cache;

	public ImageLoader(Context context) {
		cache = ImageCacheGeneral.getInstance(context);
	}

	/** Shows defaultImage (if not null) until the image at url has loaded. */
	public void DisplayImage(String url, ImageView imageView, Bitmap defaultImage) {
		if (defaultImage != null) {
			imageView.setImageBitmap(defaultImage);
		}
		cache.startDownload(url, imageView, 0, 0);
	}
}
