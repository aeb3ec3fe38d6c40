package net.welnebex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

/**
 * Html.ImageGetter for texts with images: gives an empty drawable at once, loads the image in the
 * background, then puts it in and lays the TextView out again.
 */
public class URLImageParser implements Html.ImageGetter {

	private final TextView view;
	private final Context context;
	/** Images are shown at this multiple of their pixel size, but never wider than the view. */
	private final int scale;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public URLImageParser(TextView view, Context context, int scale) {
		this.view = view;
		this.context = context;
		this.scale = scale;
	}

	@Override
	public Drawable getDrawable(final String source) {
		final URLDrawable holder = new URLDrawable();
		if (source == null || source.length() == 0) {
			return holder;
		}
		final ImageCacheGeneral cache = ImageCacheGeneral.getInstance(context);
		cache.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = cache.getBitmap(source, 0, 0);
				if (bitmap == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						int w = bitmap.getWidth() * Math.max(scale, 1);
						int h = bitmap.getHeight() * Math.max(scale, 1);
						int max = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
						if (max > 0 && w > max) {
							h = h * max / w;
							w = max;
						}
						Drawable d = new BitmapDrawable(context.getResources(), bitmap);
						d.setBounds(0, 0, w, h);
						holder.inner = d;
						holder.setBounds(0, 0, w, h);
						// New bounds need a new text layout.
						view.setText(view.getText());
					}
				});
			}
		});
		return holder;
	}

	/** Stands in for the image until it has loaded. */
	private static class URLDrawable extends Drawable {
		Drawable inner;

		@Override
		public void draw(Canvas canvas) {
			if (inner != null) {
				inner.draw(canvas);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
